package com.cymelia.elf.kolvir.dbc.impl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Stand-in for the Falcon server's DatabaseImpl, which can't be had here: opens JDBC connections.
 */
public class DatabaseImpl {

	private DatabaseImpl() {
	}

	/**
	 * Opens a connection through the JDBC driver.
	 * @param provider SQLServer, postgresql or Oracle
	 * @param driver the JDBC driver class
	 * @param url a URL made by {@link setupDatabase#constructURL}
	 * @param db the database to open on SQL Server, whose URL holds none; null for the default
	 * @param user the user
	 * @param pwd the password
	 * @return the connection
	 */
	public static Connection getRealConnection(String provider, String driver, String url, String db, String user,
			String pwd) throws SQLException, ClassNotFoundException {
		Class.forName(driver);
		Properties info = new Properties();
		if (user != null) {
			info.setProperty("user", user);
		}
		if (pwd != null) {
			info.setProperty("password", pwd);
		}
		if (db != null && "SQLServer".equals(provider)) {
			info.setProperty("databaseName", db);
		}
		return DriverManager.getConnection(url, info);
	}
}
