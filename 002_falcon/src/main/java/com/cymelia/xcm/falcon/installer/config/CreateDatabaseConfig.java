/*
 * Standalone tool run with two arguments: it points user.dir at an installer folder and reads
 * database settings from a properties file into its fields. It then builds the matching database
 * config object and lets DatabaseProperties rewrite the database configuration file. loadData must
 * succeed before update is attempted, and each step reports failure by printing the stack trace
 * and returning false.
 */
package com.cymelia.xcm.falcon.installer.config;

import com.cymelia.xcm.falcon.installer.ui.DatabaseType;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * Writes the Falcon database configuration file from the settings
 * in a response properties file.
 */
public class CreateDatabaseConfig {

	/**
	 * Stays null when the type property names none of the three supported databases, which makes
	 * update return false.
	 */
	private DatabaseType dbType = null;
	private String dbUserName = null;
	private String dbUserPassword = null;
	private String dbName = null;
	private String dbURL = null;
	private String dbPort = null;
	private String dbSID = null;
	
	private CreateDatabaseConfig() {
		
	}
	
	/**
	 * Each branch copies only the fields its database uses. Oracle takes the SID but no name,
	 * while PostgreSQL and SQL Server take the name but no SID, and no branch sets a host.
	 */
	private boolean update() {
		boolean result = true;
		try {
			DatabaseConfig dbConfig = null;
			if ( dbType == DatabaseType.ORACLE ) {
				OracleConfig oracle = new OracleConfig();
				oracle.setDbUserName(dbUserName);
				oracle.setDbPassword(dbUserPassword);
				oracle.setDbPort(dbPort);
				oracle.setDbSID(dbSID);
				oracle.setConnectionURL(dbURL);
				dbConfig = oracle;
			} else if ( dbType == DatabaseType.POSTGRESQL ) {
					PostgreSQLConfig pgsql = new PostgreSQLConfig();
					pgsql.setDbUserName(dbUserName);
					pgsql.setDbPassword(dbUserPassword);
					pgsql.setDbName(dbName);
					pgsql.setDbPort(dbPort);
					pgsql.setConnectionURL(dbURL);
					dbConfig = pgsql;
			} else if ( dbType == DatabaseType.SQLSERVER ) {
				SQLServerConfig sqlserver = new SQLServerConfig();
				sqlserver.setDbUserName(dbUserName);
				sqlserver.setDbPassword(dbUserPassword);
				sqlserver.setDbPort(dbPort);
				sqlserver.setDbName(dbName);
				sqlserver.setConnectionURL(dbURL);
				dbConfig = sqlserver;
			}
			if (dbConfig == null) {
				result = false;
			} else {
				DatabaseProperties dbProperties = new DatabaseProperties(dbConfig);
				dbProperties.update();
			}
		} catch ( Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	
	private boolean loadData(String propsLocation) {
		boolean result = true;
		Properties props = new Properties();
		try {
			FileInputStream is = new FileInputStream(new File(propsLocation));
			props.load(is);
			// Properties.getProperty returns null for an absent key, so missing settings pass
			// through as null rather than failing here.
			dbUserName = props.getProperty("target.database.user");
			dbUserPassword = props.getProperty("target.database.password");
			dbName = props.getProperty("target.database.name");
			dbURL = props.getProperty("target.database.schema.url");
			dbPort = props.getProperty("target.database.port");
			dbSID = props.getProperty("target.database.sid");
			String dbTargetType = props.getProperty("target.database.type");
			// A missing target.database.type makes this call throw NullPointerException, which the
			// catch turns into a false result. Matching ignores case, so "postgresql" and
			// "POSTGRESQL" both select PostgreSQL.
			if ( dbTargetType.equalsIgnoreCase("PostgreSQL") ) {
				dbType = DatabaseType.POSTGRESQL;
			} else if ( dbTargetType.equalsIgnoreCase("SQLServer") ) {
				dbType = DatabaseType.SQLSERVER;
			} else if ( dbTargetType.equalsIgnoreCase("Oracle")) {
				dbType = DatabaseType.ORACLE;
			}
		} catch ( Exception e) {
			e.printStackTrace();
			result = false;
		}
		
		return result;
	}

	public static void main(String[] args) {
		//args[0]: location of falcon installer
		//args[1]: load args from this response file
		String location = args[0];
		String propsLocation = args[1];
		// Must happen before any class that builds paths from user.dir into static constants is
		// initialized, because those paths are fixed at that point.
		System.setProperty("user.dir", location);
		CreateDatabaseConfig dbConfig = new CreateDatabaseConfig();
		if (!dbConfig.loadData(propsLocation)) {
			System.err.println("Unable to load database settings from " + propsLocation);
			return;
		}
		if (!dbConfig.update()) {
			System.err.println("Unable to write the database configuration");
		}
	}

}
