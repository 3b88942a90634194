/*
 * Rewrites amber.xml in the config folder with the web server and Falcon settings gathered in the
 * installer configuration. It parses the file and replaces the text of matching direct children of
 * the root: scheme, port, host, root and defaultLocale. The document is then written back to the
 * same path, and unrecognized elements are kept unchanged.
 */
package com.cymelia.xcm.falcon.installer.config;

import com.cymelia.docushare.util.JDOMUtil;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom.Document;
import org.jdom.Element;

public class AmberProperties implements ConfigurationFile {

    private static final Logger logger = Logger
            .getLogger(AmberProperties.class.getName());
    
    private static final String NAME = "amber.xml";
    private static final String FULL_PATH = CONFIG_DIR + File.separator + NAME;
    private FalconInstallerConfig config;
    public AmberProperties(FalconInstallerConfig config) {
        this.config = config;
    }
    
    public void update() throws Exception {
        logger.log(Level.INFO, "Updating file..." + FULL_PATH);
        File propertyFile = new File(FULL_PATH);
        
        //parse the file
        Document doc = JDOMUtil.jdomParse(propertyFile);
        Element root = doc.getRootElement();  
        List <Element> nodes = JDOMUtil.getElementChildren(root);

        for(Element menuNode:nodes){
            //update each element
            if (menuNode.getName().equals("scheme")){
                // The SSL flag picks the scheme, and the enum constant's name in lower case gives
                // the text, so HTTPS becomes "https".
                URIScheme uriScheme = config.getLdapConfig().isEnableSSLForWebServer() ? URIScheme.HTTPS : URIScheme.HTTP;
                menuNode.setText(uriScheme.name().toLowerCase());
            }
            else if (menuNode.getName().equals("port"))
                menuNode.setText(config.getLdapConfig().getWebServerPort());
            else if (menuNode.getName().equals("host"))
                menuNode.setText(config.getLdapConfig().getWebServerHost());
            else if (menuNode.getName().equals("root"))
                menuNode.setText(config.getTomcatConfig().getFalconContextRoot());
            else if (menuNode.getName().equals("defaultLocale")) {
                Locale locale = config.getTomcatConfig().getDefaultLocale().getLocale();
                // toLanguageTag uses hyphens, so English as used in the United States is written
                // as "en-US" rather than "en_US".
                menuNode.setText(locale.toLanguageTag());
            }
        }

        //write the file
        JDOMUtil.jdomToFile(doc, propertyFile.getPath(), true);
    }
}
