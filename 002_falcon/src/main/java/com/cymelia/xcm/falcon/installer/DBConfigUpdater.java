/*
 * Produces the database configuration file for a chosen provider. A provider-specific template is
 * copied over the config file under the working directory, and the copy is then rewritten with the
 * connection settings held in this object. Fields start with defaults (localhost, port 0, database
 * trunk, empty instance and credentials). They can be changed through the setters before
 * createConfigFile reads them.
 */
package com.cymelia.xcm.falcon.installer;

import com.cymelia.docushare.impl.server.encodeUtility;
import com.cymelia.docushare.util.JDOMUtil;
import com.cymelia.elf.kolvir.dbc.impl.setupDatabase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.logging.Logger;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

public class DBConfigUpdater {

    private static final Logger logger = Logger.getLogger(DBConfigUpdater.class.getName());
	
    
    //templates
	public static final String DATABASE_CONFIG_FILE_NAME = "DatabaseProperties.xml";
	public static final String DATABASE_CONFIG_SQL = "DatabaseProperties_sqlserver.xml";
	public static final String DATABASE_CONFIG_POSTGRES = "DatabaseProperties_postgres.xml";
	public static final String DATABASE_CONFIG_ORACLE = "DatabaseProperties_oracle.xml";
	
	/**
	 * Compared case-sensitively against the three provider names in getTemplateFileName, and
	 * passed unchanged to the URL builder.
	 */
	private final String databaseProvider;
	private String host = "localhost";
	private int port = 0;
	private String databaseName = "trunk";
	private String instanceName = "";
	private String username = "";
	private String password = "";

	public DBConfigUpdater(String databaseProvider) {
		this.databaseProvider = databaseProvider;
	}
	
	public DBConfigUpdater(String databaseProvider, String host, int port, String instance, String dbName, String user, String pass) {
		this.databaseProvider = databaseProvider;
		this.host = host;
		this.port = port;
		this.databaseName = dbName;
		this.instanceName = instance;
		this.username = user;
		this.password = pass;
	}
	
	/**
	 * Matching is exact, so "sqlserver" or "Postgresql" fall through to the default and return
	 * null. A null provider makes the string switch throw NullPointerException.
	 */
	public String getTemplateFileName() {
		switch(this.databaseProvider) {
			case("SQLServer"):
				return DATABASE_CONFIG_SQL;
			case("postgresql"):
				return DATABASE_CONFIG_POSTGRES;
			case("Oracle"):
				return DATABASE_CONFIG_ORACLE;
			default:
				return null;
		}
	}

    /**
     * The destination is the config folder under the current user.dir, which must already exist.
     * REPLACE_EXISTING overwrites any previous configuration file with a fresh copy of the
     * template.
     */
    private File createConfigFromTemplate(File configTemplate) throws IOException {
    	String configFilePath = String.format("%s/config/%s", System.getProperty("user.dir"), DATABASE_CONFIG_FILE_NAME);
    	File destDBConfig = new File(configFilePath);
        Files.copy(configTemplate.toPath(), destDBConfig.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return destDBConfig;
    }

	public void createConfigFile(File configTemplate) throws IOException, JDOMException {
    	File configFile = createConfigFromTemplate(configTemplate);
        //convert DB config password into an encrypted format
    	String url = setupDatabase.constructURL(this.databaseProvider, this.host, this.port, this.username, this.password, this.databaseName, this.instanceName, true);
        String encodedPass = new encodeUtility().encodeThis(this.password);
    	updateConfig(configFile, this.username, encodedPass, this.databaseName, url);
	}
	
 

 	/**
 	 * Only direct children of the root are examined. Under properties, the user, password, url and
 	 * database elements get new text. Under startupDatabaseCommands, every child has each
 	 * ##database## placeholder replaced by the database name, so "USE ##database##" becomes "USE
 	 * trunk" with the default name. Elements with other names are left as they are, and the
 	 * document is written back to the same file.
 	 */
 	private void updateConfig(File configFile, String user, String password, String databaseName, String url) throws JDOMException, IOException {
 		Document document = JDOMUtil.jdomParse(configFile);
 		Element root = document.getRootElement();
        List <Element> nodes = JDOMUtil.getElementChildren(root);
 		for (Element node : nodes) {
 		 	if (node.getName().equals("properties")) {
 	        	List <Element> children = JDOMUtil.getElementChildren(node);
 	        	for (Element childNode : children) {
 	            	if (childNode.getName().equals("user"))
 	                    childNode.setText(user);
 		        	if (childNode.getName().equals("password"))
 	                    childNode.setText(password);
 	                if (childNode.getName().equals("url"))
 	                    childNode.setText(url);
 	            	if (childNode.getName().equals("database"))
 	                    childNode.setText(databaseName);
 	            }
 		 	}
 			if (node.getName().equals("startupDatabaseCommands")) {
                List <Element> children = JDOMUtil.getElementChildren(node);
                for (Element childNode : children) {
                    childNode.setText(childNode.getText().replaceAll("##database##", databaseName));
                    }
 			}
 		}

 		JDOMUtil.jdomToFile(document, configFile.getPath(), true);
 	}
	
	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	public String getInstanceName() {
		return instanceName;
	}

	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

}
