/*
 * Generates DatabaseProperties.xml from the template for the configured database type and fills it
 * from a DatabaseConfig. The template is copied into the config folder and its connection
 * properties and placeholders are replaced. The result then passes through
 * FalconInstallerUtil.encryptElements, and the returned document is written over the copied file.
 */
package com.cymelia.xcm.falcon.installer.config;

import com.cymelia.docushare.util.JDOMUtil;
import com.cymelia.xcm.falcon.installer.ui.DatabaseType;
import com.cymelia.xcm.falcon.installer.util.DatabaseConnectionUtil;
import com.cymelia.xcm.falcon.installer.util.FalconInstallerUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom.Document;
import org.jdom.Element;

public class DatabaseProperties implements ConfigurationFile {
	private static final Logger logger = Logger
			.getLogger(DatabaseProperties.class.getName());
	public static final String DATABASE_CONFIG_FILE_NAME = "DatabaseProperties.xml";
	private static final String DATABASE_CONFIG_FILE_PATH = CONFIG_DIR + File.separator + DATABASE_CONFIG_FILE_NAME;

	private DatabaseConfig dbConfig;
	
	public DatabaseProperties(DatabaseConfig dbConfig) {
		this.dbConfig = dbConfig;
	}
	
	public void update() throws Exception {
		logger.log(Level.INFO, "Updating file..." + DATABASE_CONFIG_FILE_PATH);
		
		File configFile = FalconInstallerUtil.createFileFromTemplate(DatabaseConnectionUtil.getDBConfigTemplateFilePath(dbConfig.getDatabaseType()), DATABASE_CONFIG_FILE_PATH);
		
		Document document = JDOMUtil.jdomParse(configFile);
		Element root = document.getRootElement();

		// properties
		Element properties = root.getChild("properties");
		properties.getChild("user").setText(dbConfig.getDbUserName());
		properties.getChild("password").setText(dbConfig.getDbPassword());
		properties.getChild("url").setText(dbConfig.getConnectionURL());
		String dbName = DatabaseType.ORACLE.equals(dbConfig.getDatabaseType())? dbConfig.getDbSID() : dbConfig.getDbName();		
		properties.getChild("database").setText(dbName);
		Element tablespace = properties.getChild("tablespace");
		if (tablespace != null) {
			tablespace.setText(dbConfig.getTablespace());
		}
		Element indexTablespace = properties.getChild("indexTablespace");
		if (indexTablespace != null) {
			indexTablespace.setText(dbConfig.getIndexTablespace());
		}

		// startupDatabaseCommands
		for (Element childNode : JDOMUtil.getElementChildren(root.getChild("startupDatabaseCommands"))) {
			// The placeholder uses getDbName even for Oracle, whose database element holds the
			// SID. replaceAll treats $ and backslash in the replacement text specially.
			childNode.setText(childNode.getText().replaceAll("##database##", dbConfig.getDbName()));
		}

		// overflow tablespace
		for (Element childNode : JDOMUtil.getElementChildren(root.getChild("tableSuffixes"))) {
			// replaceAll rejects a null replacement, and the interface default for
			// getOverflowTablespace returns null. Any tableSuffixes child therefore needs an
			// implementation that returns a value.
			childNode.setText(childNode.getText().replaceAll("##overflow tablespace name##", dbConfig.getOverflowTablespace()));
		}

		document = FalconInstallerUtil.encryptElements(document);
		JDOMUtil.jdomToFile(document, configFile.getPath(), true);
	}
}
