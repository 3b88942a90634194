/*
 * Points the content store configuration at a chosen folder and prepares that folder on disk.
 * update rewrites the path inside contentStoreProperties.xml, and the static helper makes sure the
 * folder exists and is writable.
 */
package com.cymelia.xcm.falcon.installer.config;

import com.cymelia.docushare.util.JDOMUtil;
import com.cymelia.xcm.falcon.installer.util.FalconInstallException;

import java.io.File;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom.Document;
import org.jdom.Element;

public class ContentStoreProperties implements ConfigurationFile {
	private static final Logger logger = Logger
			.getLogger(ContentStoreProperties.class.getName());
	private static final String NAME = "contentStoreProperties.xml";
	private static final String FULL_PATH = CONFIG_DIR + File.separator + NAME;

	private String contentStorePath;
	
	public ContentStoreProperties(String contentStorePath) {
		this.contentStorePath = contentStorePath;
	}
	
	public void update() throws Exception {
		logger.log(Level.INFO, "Updating file..." + FULL_PATH);
		File propertyFile = new File(FULL_PATH);
		Document document = JDOMUtil.jdomParse(propertyFile);
		Element root = document.getRootElement();
		List<Element> nodes = JDOMUtil.getElementChildren(root);

		for (Element menuNode : nodes) {
			if (menuNode.getName().equals("rootDirectories")) {
				// getChild returns the first matching child or null. Only the first
				// rootDirectory's path is changed, and a file lacking rootDirectory or path makes
				// this step throw NullPointerException.
				menuNode = menuNode.getChild("rootDirectory");
				menuNode = menuNode.getChild("path");
				menuNode.setText(contentStorePath);
			}
				
		}
		JDOMUtil.jdomToFile(document, propertyFile.getPath(), true);

	}
	
    public static void createContentStorePath(String contentStorePath) throws FalconInstallException{
    	
    	File file = new File(contentStorePath);
		if (!file.exists()) {
			// mkdir creates only the last path segment. When a parent is missing nothing is
			// created, canWrite then returns false, and the exception below is thrown.
			file.mkdir();
		}
		
		if (!file.canWrite()) { 
			throw new FalconInstallException("user doesn't have write permission on this folder");
		}
 
    }

}
