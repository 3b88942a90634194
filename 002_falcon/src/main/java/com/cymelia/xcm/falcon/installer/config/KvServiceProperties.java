/*
 * Makes sure kvService.xml in the config directory registers the index server and search server
 * services. It parses the file, notes which of the two service names are already present, appends
 * a service element for each one missing, and writes the document back to the same path.
 */
package com.cymelia.xcm.falcon.installer.config;

import com.cymelia.docushare.util.JDOMUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom.Document;
import org.jdom.Element;

public class KvServiceProperties implements ConfigurationFile {

    private static final Logger logger = Logger.getLogger(KvServiceProperties.class.getName());
    private static final String NAME = "kvService.xml";
    private static final String FULL_PATH = CONFIG_DIR + File.separator + NAME;
    private static final String SERVICE_NAME1 = "com.cymelia.docushare.elf.index.server.IndexServerImpl";
    private static final String SERVICE_NAME2 = "com.cymelia.docushare.elf.search.server.SearchServerImpl";

    @Override
    public void update() throws Exception {

        logger.log(Level.INFO, "Updating file..." + FULL_PATH);
        boolean name1Exist = false;
        boolean name2Exist = false;

        File propertyFile = new File(FULL_PATH);
        Document doc = JDOMUtil.jdomParse(propertyFile);
        Element root = doc.getRootElement();
        // Only direct children named service are checked, and names are compared ignoring case; a
        // service element with no name attribute makes getAttributeValue return null and throws
        // NullPointerException.
        for (Element menuNode : JDOMUtil.getElementChildren(root)) {
            if (!menuNode.getName().equals("service")) {
                continue;
            }
            if (menuNode.getAttributeValue("name").equalsIgnoreCase(SERVICE_NAME1)) {
                name1Exist = true;
            } else if (menuNode.getAttributeValue("name").equalsIgnoreCase(SERVICE_NAME2)) {
                name2Exist = true;
            }
        }
        // Missing entries are appended at the end of the root, so a second run finds both and adds
        // nothing.
        if (!name1Exist) {
            Element ele = new Element("service");
            ele.setAttribute("name", SERVICE_NAME1);
            root.addContent(ele);
        }
        if (!name2Exist) {
            Element ele = new Element("service");
            ele.setAttribute("name", SERVICE_NAME2);
            root.addContent(ele);
        }
        // The document is written back even when neither service had to be added.
        JDOMUtil.jdomToFile(doc, propertyFile.getPath(), true);
    }

}
