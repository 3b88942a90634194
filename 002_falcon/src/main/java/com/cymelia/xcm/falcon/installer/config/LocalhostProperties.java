/*
 * Writes localhost.properties in the install directory from the database settings, the Tomcat
 * settings and the chosen search server. The constructor reads every needed value from the configs
 * once. update then derives the database label, the creation URL and the schema script for the
 * chosen DatabaseType, and picks the search server path and port. It loads any existing file so
 * that keys it does not manage survive, sets the listed keys plus Oracle-only extras, and stores
 * the result.
 */
package com.cymelia.xcm.falcon.installer.config;

import com.cymelia.xcm.falcon.installer.ui.DatabaseType;
import com.cymelia.xcm.falcon.installer.util.FalconInstallerUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LocalhostProperties implements ConfigurationFile {
   private static final Logger        logger                     = Logger.getLogger(LocalhostProperties.class.getName());
   private static final String        NAME                       = "localhost.properties";
   private static final String        FULL_PATH                  = INSTALL_DIR + File.separator + NAME;
   private static final String        KEY_ORACLE_SID             = "target.database.sid";
   private static final String        KEY_ORACLE_DROP_SCHEMA     = "target.database.drop.schema";
   // Order of the KEYS and the values must match
   private static final String KEYS[] = { 
    "docushare.host",
    "falcon.install.url",
    "search.server.dir",
    "search.server.port",
    "target.database.type",
    "target.database.name",
    "target.database.host",
    "target.database.port",
    "target.database.user",
    "target.database.password",
    "target.database.create.url",
    "target.database.schema.url",
    "target.database.schema.two",
    "target.database.class",
    "target.tomcat.port" };
   
   private DatabaseType               databaseType;
   private String                     databaseHost;
   private String                     databasePort;
   private String                     databaseName;
   private String                     databaseUser;
   private String                     databasePwd;
   private String                     falconInstallURL;
   private String                     docushareHost;
   private String                     tomcatPort;
   private String                     databaseClass;
   private String                     schemaUrl;
   private String                     databseSID;
   private SearchServer               searchServer; 

   /**
    * Values are read from the configs only here, so later changes to dbConfig or tomcatConfig
    * reach the file only through a new instance.
    */
   public LocalhostProperties(DatabaseConfig dbConfig, TomcatConfig tomcatConfig, SearchServer searchServer) {
      this.databaseType = dbConfig.getDatabaseType();
      this.databaseHost = dbConfig.getDbHostName();
      this.databasePort = dbConfig.getDbPort();
      this.databaseName = dbConfig.getDbName();
      this.databaseUser = dbConfig.getDbUserName();
      this.databasePwd = dbConfig.getDbPassword();
      this.databaseClass = dbConfig.getJDBCDriver();
      this.falconInstallURL = getFalconInstallURL(tomcatConfig);
      this.docushareHost = tomcatConfig.getHostName();
      this.tomcatPort = tomcatConfig.getPort();

      // Extra values from either database or tomcat configurations, or unused but required by the
      // localhost.properties file
      this.schemaUrl = dbConfig.getConnectionURL();
      this.databseSID = dbConfig.getDbSID();
      this.searchServer = searchServer;
   }

   @Override
   public void update() throws IOException {
      logger.log(Level.INFO, "Updating file..." + FULL_PATH);
      String dbType = "";
      String createUrl;
      String schemaTwo;
      // Switching on a null databaseType throws NullPointerException, so a database type must
      // already be set.
      switch (databaseType) {
         case POSTGRESQL:
            dbType = "PostgreSQL";
            createUrl = "jdbc:postgresql://" + databaseHost + ":" + databasePort
                  + "/" + databaseUser;
            schemaTwo = "postgres.sql";
            break;
         case SQLSERVER:
            dbType = "SQLServer";
            createUrl = "jdbc:sqlserver://" + databaseHost + ":" + databasePort
                  + ";Database=master";
            // The creation URL points at master while the schema URL is given the chosen database
            // name.
            schemaUrl = schemaUrl + ";Database=" + databaseName;
            schemaTwo = "sqlserver.sql";
            break;
         case SQLEXPRESS: // SQL Server Express uses the named instance in the host part
            dbType = "SQLServer";
            createUrl = "jdbc:sqlserver://" + databaseHost + "\\"
                  + DatabaseType.SQLEXPRESS.name() + ":" 
                  + databasePort
                  + ";Database=master";
            schemaUrl = schemaUrl + ";Database=" + databaseName;
            schemaTwo = "sqlserver.sql";
            break;
         case ORACLE:
            dbType = "Oracle";
            // Oracle uses the same connection URL for creation and for the schema.
            createUrl = schemaUrl;
            schemaTwo = "oracle.sql";
            break;
         // Matches the SQL Server branch except that schemaUrl gets no database suffix.
         default:// defaults to SQL Server
            dbType = "SQLServer";
            createUrl = "jdbc:sqlserver://" + databaseHost + ":" + databasePort
                  + ";Database=master";
            schemaTwo = "sqlserver.sql";
            break;
      }
      // Any value other than SOLR, including null, selects the IDOL path and port 9000, because
      // SOLR.equals(null) is false.
      String searchServerDir = SearchServer.SOLR.equals(searchServer) ? FalconInstallerUtil.getSolrServerPath() : FalconInstallerUtil.getIDOLServerPath();
      String searchServerPort = SearchServer.SOLR.equals(searchServer) ? "8983" : "9000"; //Default port
      File file = new File(FULL_PATH);
      Properties prop = new Properties();
      // The existing file must be read before the FileOutputStream below opens it, since opening
      // it truncates the file.
      if (file.exists()) {
         try (InputStream input = new FileInputStream(file)) {
            prop.load(input);
         }
      }
      try (OutputStream fos = new FileOutputStream(file)) {
         // Each value sits at the same index as its key in KEYS; for example, index 9 pairs the
         // password with target.database.password.
         String currentPropertiesValue[] = { 
          docushareHost,
          falconInstallURL,
          searchServerDir,
          searchServerPort,
          dbType,
          databaseName,
          databaseHost,
          databasePort,
          databaseUser,
          databasePwd,
          createUrl,
          schemaUrl,
          schemaTwo,
          databaseClass,
          tomcatPort };
         for (int i = 0; i < KEYS.length; i++) {
            // The password is masked only in the log; the real value is what gets written.
            String loggedValue = "target.database.password".equals(KEYS[i]) ? "****" : currentPropertiesValue[i];
            logger.log(Level.INFO, "i: " + i + " KEYS[i] " + KEYS[i] + " currentPropertiesValue[i] " + loggedValue);
            // Properties rejects null values, so nulls become empty strings; the log line above
            // still shows them as null.
            if(currentPropertiesValue[i]== null) {
               currentPropertiesValue[i] = "";
            }
            prop.setProperty(KEYS[i], currentPropertiesValue[i]);
         }
         // databseSID is passed without the empty-string substitution that the loop applies.
         if (DatabaseType.ORACLE.equals(databaseType)) {
            prop.setProperty(KEY_ORACLE_SID, databseSID);
            prop.setProperty(KEY_ORACLE_DROP_SCHEMA, "OracleDropTables.sql");
         }
         prop.store(fos, null);
      }
   }

   /**
    * This builds falcon install URL based on the user input for the web services url, falcon host,
    * falcon port and path name.
    * 
    */
   private String getFalconInstallURL(TomcatConfig config) {
      StringBuilder falconURL = new StringBuilder(config.getScheme().name().toLowerCase() + "://" + config.getHostName());
      falconURL.append(":" + config.getPort());
      String falconContextRoot = config.getFalconContextRoot();
      if (falconContextRoot != null && !falconContextRoot.isEmpty()) {
         falconURL.append("/" + falconContextRoot);
      }
      falconURL.append("/spyglass/falcon/install");
      return falconURL.toString();
   }

}
