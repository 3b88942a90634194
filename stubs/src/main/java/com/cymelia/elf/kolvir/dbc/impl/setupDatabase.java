package com.cymelia.elf.kolvir.dbc.impl;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stand-in for the Falcon server's setupDatabase, which can't be had here: builds JDBC URLs and
 * checks a database through a real connection.
 */
public class setupDatabase {

	private setupDatabase() {
	}

	/**
	 * Builds the JDBC URL; it never holds the user or the password. A SQL Server URL holds no
	 * database and an Oracle one names it with SID=.
	 * @param provider SQLServer, postgresql or Oracle
	 * @param host the host, for SQL Server possibly host\instance
	 * @param port the port
	 * @param user the user, not put in the URL
	 * @param pwd the password, not put in the URL
	 * @param db the database (Oracle: the SID or service name)
	 * @param instance the SQL Server instance, or null or empty
	 * @param flag not used here
	 * @return the URL
	 */
	public static String constructURL(String provider, String host, int port, String user, String pwd, String db,
			String instance, boolean flag) {
		switch (provider) {
			case "SQLServer":
				return "jdbc:sqlserver://" + host + ":" + port
						+ (instance == null || instance.isEmpty() ? "" : ";instanceName=" + instance);
			case "postgresql":
				return "jdbc:postgresql://" + host + ":" + port + "/" + db;
			case "Oracle":
				return "jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=" + host + ")(PORT=" + port
						+ "))(CONNECT_DATA=(SID=" + db + ")))";
			default:
				throw new IllegalArgumentException("Unknown database provider: " + provider);
		}
	}

	/**
	 * Connects to the database; a database that does not exist fails with the driver's SQLException.
	 * @return true if the connection is usable
	 */
	public static boolean testConnection(String provider, String driver, String url, String db, String user,
			String pwd) throws SQLException, ClassNotFoundException {
		try (Connection connection = DatabaseImpl.getRealConnection(provider, driver, url, db, user, pwd)) {
			return connection.isValid(0);
		}
	}

	/**
	 * @return true if the database (on Oracle, the user's schema) already holds tables
	 */
	public static boolean haveTables(String provider, String driver, String url, String db, String user, String pwd)
			throws SQLException, ClassNotFoundException {
		String schema = "Oracle".equals(provider) ? user.toUpperCase() : null;
		try (Connection connection = DatabaseImpl.getRealConnection(provider, driver, url, db, user, pwd);
				ResultSet tables = connection.getMetaData().getTables(null, schema, "%", new String[] { "TABLE" })) {
			return tables.next();
		}
	}
}
