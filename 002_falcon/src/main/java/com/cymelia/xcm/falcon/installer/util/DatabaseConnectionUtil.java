/*
 * Derives JDBC connection URLs, provider names and driver classes for the installer's database
 * types from a DatabaseConfig, checks whether a database is reachable and already holds tables,
 * and for Oracle creates tablespaces and a user through an admin connection. The URL and database
 * name come from the config fields, while the driver class is read from a per-type XML template on
 * the classpath. Connection failures are sorted by SQLState and vendor error code into
 * FalconInstallException message keys in two places: isDatabaseExist turns "does not exist" states
 * into false, whereas handleSQLException turns them into exceptions. Each Oracle helper opens and
 * closes its own connection, and the CREATE USER statement names the tablespaces that
 * createTablespaces creates.
 */
package com.cymelia.xcm.falcon.installer.util;

import com.google.inject.Inject;
import com.cymelia.docushare.util.JDOMUtil;
import com.cymelia.elf.kolvir.dbc.impl.DatabaseImpl;
import com.cymelia.elf.kolvir.dbc.impl.setupDatabase;
import com.cymelia.xcm.falcon.installer.config.DatabaseConfig;
import com.cymelia.xcm.falcon.installer.config.OracleConfig;
import com.cymelia.xcm.falcon.installer.ui.DatabaseType;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

public class DatabaseConnectionUtil {

	/**
	 * Every method logs through this field, so instances have to come from the Guice injector,
	 * which supplies a Logger through its built-in binding.
	 */
	@Inject
	private Logger logger;

	/**
	 * Joined with TEMPLATES_PATH by getDBConfigTemplateFilePath; SQLSERVER and SQLEXPRESS both use
	 * this one template.
	 */
	public static final String DATABASE_CONFIG_SQL = "DatabaseProperties_sqlserver.xml";

	public static final String DATABASE_CONFIG_POSTGRES = "DatabaseProperties_postgres.xml";

	public static final String DATABASE_CONFIG_ORACLE = "DatabaseProperties_oracle.xml";

	/**
	 * The leading slash makes getResourceAsStream resolve the template from the classpath root
	 * rather than from this class's package.
	 */
	private static final String TEMPLATES_PATH = "/templates/";

	/**
	 * Being private, the constructor can be called by Guice but not by other code.
	 */
	@Inject
	private DatabaseConnectionUtil() {
	}

	/**
	 * function which builds up the database connection url.
	 * 
	 * @param dbConfig
	 * 
	 * @return database connection url.
	 */
	public String getDBConnectionURL(DatabaseConfig dbConfig) {
		String databaseHost = dbConfig.getDbHostName();
		String databaseUser = dbConfig.getDbUserName();
		String databasePwd = dbConfig.getDbPassword();
		// The instance name is passed on only when the named-instance flag is set, and null
		// otherwise.
		String instanceName = dbConfig.isUseNamedInstance() ? dbConfig.getDbInstanceName() : null;
		String databaseName = getDatabaseName(dbConfig);
		// A non-numeric port string throws NumberFormatException here, which this method does not
		// catch.
		int databasePort = Integer.parseInt(dbConfig.getDbPort());
		String provider = getProvider(dbConfig.getDatabaseType());

		// For SQL Express the instance is appended to the host, e.g. "dbhost" becomes
		// "dbhost\SQLEXPRESS".
		if (DatabaseType.SQLEXPRESS.equals(dbConfig.getDatabaseType())) {
			databaseHost = databaseHost + "\\" + DatabaseType.SQLEXPRESS.name();
		}
		String connectionURL = setupDatabase.constructURL(provider, databaseHost, databasePort, databaseUser,
				databasePwd, databaseName, instanceName, true);

		logger.log(Level.INFO, "######### Connection URL: " + connectionURL);
		// With an empty SID, getDatabaseName has supplied the service name, so the URL is switched
		// to SERVICE_NAME form; String.replace rewrites every occurrence of "SID" in the URL.
		if (DatabaseType.ORACLE == dbConfig.getDatabaseType() && dbConfig.getDbSID().isEmpty()) {
			logger.log(Level.INFO, "################### Modifying Connection URL for Oracle ###################");
			logger.log(Level.INFO, "################### Connection URL: " + connectionURL);

			connectionURL = connectionURL.replace("SID", "SERVICE_NAME");
			logger.log(Level.INFO, "################### Modified Connection URL: " + connectionURL);
		}
		return connectionURL;
	}

	/**
	 * Only Oracle differs: the SID if it is non-empty, otherwise the service name, e.g. SID "" and
	 * service "ORCLPDB" give "ORCLPDB".
	 */
	private String getDatabaseName(DatabaseConfig dbConfig) {
		String databaseName;
		switch (dbConfig.getDatabaseType()) {
			case ORACLE:
				databaseName = dbConfig.getDbSID().isEmpty() ? dbConfig.getDbServiceName() : dbConfig.getDbSID();
				break;
			case SQLSERVER:
				databaseName = dbConfig.getDbName();
				break;
			case SQLEXPRESS:
				databaseName = dbConfig.getDbName();
				break;
			default:
				databaseName = dbConfig.getDbName();
				break;
		}
		return databaseName;
	}

	/**
	 * get provider name for jdbc driver
	 * 
	 * @return provider name
	 */
	public String getProvider(DatabaseType dbType) {
		// Any type not listed leaves null, which callers pass on to setupDatabase unchanged.
		String provider = null;
		switch (dbType) {
			case ORACLE:
				provider = "Oracle";
				break;
			case SQLSERVER:
			case SQLEXPRESS:
				provider = "SQLServer";
				break;
			case POSTGRESQL:
				provider = "postgresql";
				break;
			default:
				break;
		}
		return provider;
	}

	/**
	 * function which builds up the JDBC connection driver.
	 * 
	 * @param dbType
	 *            database type.
	 * @return jdbc driver.
	 */
	public String getJDBCDriver(DatabaseType dbType) throws FalconInstallException {
		String jdbcDriver = null;
		String templateFile = getDBConfigTemplateFilePath(dbType);
		try {
			// The template is expected to hold root > properties > driver, whose text is the
			// driver class name.
			Document document = JDOMUtil.jdomParse(getClass().getResourceAsStream(templateFile));
			Element root = document.getRootElement();
			jdbcDriver = root.getChild("properties").getChild("driver").getText();
		} catch (JDOMException | IOException e) {
			logger.log(Level.SEVERE, "Error reading JDBC Driver from template file: ", e);
			throw new FalconInstallException("error.unexpected", e);
		}
		return jdbcDriver;
	}

	/**
	 * Function returns True if Falcon data is found in database.
	 * 
	 * @param dbConfig
	 * 
	 * @throws FalconInstallException
	 */
	public boolean hasFalconData(DatabaseConfig dbConfig) throws FalconInstallException {
		// The URL and driver are read as already stored on dbConfig instead of being derived here
		// through getDBConnectionURL and getJDBCDriver.
		logger.info("Check whether DB has Falcon data....");

		String dbName = dbConfig.getDbName();
		String dbUserName = dbConfig.getDbUserName();
		String dbPassword = dbConfig.getDbPassword();
		String url = dbConfig.getConnectionURL();
		String driver = dbConfig.getJDBCDriver();
		String provider = getProvider(dbConfig.getDatabaseType());
		boolean hasFalconData;
		// Any failure, including an SQLException, is reported with the generic unknown-connection
		// key.
		try {
			hasFalconData = setupDatabase.haveTables(provider, driver, url, dbName, dbUserName, dbPassword);
			logger.info("Has Falcon data in the database: " + hasFalconData);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error finding Falcon Data: " + e.getMessage(), e);
			throw new FalconInstallException("error.db.connect.unknown", e);
		}
		return hasFalconData;
	}

	/**
	 * Returns false when testConnection reports failure or the SQL error means the database is
	 * missing, and throws for login failures, unreachable hosts and anything else.
	 */
	public boolean isDatabaseExist(DatabaseConfig dbConfig) throws FalconInstallException {

		String dbName = dbConfig.getDbName();
		String dbUserName = dbConfig.getDbUserName();
		String dbPassword = dbConfig.getDbPassword();
		String url = dbConfig.getConnectionURL();
		String driver = dbConfig.getJDBCDriver();
		String provider = getProvider(dbConfig.getDatabaseType());
		boolean success;
		try {
			success = setupDatabase.testConnection(provider, driver, url, dbName, dbUserName, dbPassword);
			// A false result without an exception is taken to mean the database is missing.
			if (!success) {
				return false;
			}
			logger.log(Level.INFO, "Database connection success. Database exists.");
		} catch (SQLException sqle) {
			logger.log(Level.INFO, "###### Error connecting to database ######");
			logger.log(Level.INFO, "SQLState: " + sqle.getSQLState() + " Error Code: " + sqle.getErrorCode());
			logger.log(Level.INFO, "Error Message: " + sqle.getMessage(), sqle);

			/*
			 * MS SQL Server did not set the sqlState - use errorCode instead.
			 * MS SQL i18n error - sometimes it returns S0001
			 */
			String sqlState = sqle.getSQLState();
			int errorCode = sqle.getErrorCode();
			// A null SQLState skips classification and falls through to the unknown-connection
			// exception. Example: "S0001" with code 4060 returns false, while "S0001" with code
			// 18456 throws the login key.
			if (null != sqlState) {
				logger.log(Level.INFO, "Database connection unsuccessful." + sqle.getMessage());
				// database does not exist
				if ((sqlState.equals("S0001") && (errorCode == 911 || errorCode == 4060)) || sqlState.equals("3D000")) {
					return false;

				}
				// oracle database does not exist
				else if (sqlState.equals("66000")) {
					return false;
				}
				// login failed
				else if ((sqlState.equals("S0001") && errorCode == 18456) || sqlState.equals("28P01")
						|| sqlState.equals("72000")) {
					throw new FalconInstallException("error.db.connect.login", sqle);
				}
				// host does not exist or is down
				else if (sqlState.equals("08S01") || sqlState.equals("08001") || sqlState.equals("61000")) {
					throw new FalconInstallException("error.db.connect", sqle);
				}
			}
			// Reached for any SQLState not matched above.
			throw new FalconInstallException("error.db.connect.unknown", sqle);
		} catch (Exception e) {
			logger.log(Level.INFO, "Error connecting to database: " + e.getMessage(), e);
			throw new FalconInstallException("error.db.connect.unknown", e);
		}
		return true;
	}

	public static String getDBConfigTemplateFilePath(DatabaseType dbType) {
		// Example: ORACLE gives "/templates/DatabaseProperties_oracle.xml"; types not listed give
		// null.
		switch (dbType) {
			case ORACLE:
				return TEMPLATES_PATH + DATABASE_CONFIG_ORACLE;
			case SQLSERVER:
			case SQLEXPRESS:
				return TEMPLATES_PATH + DATABASE_CONFIG_SQL;
			case POSTGRESQL:
				return TEMPLATES_PATH + DATABASE_CONFIG_POSTGRES;
			default:
				return null;
		}
	}

	/**
	 * Function returns True if user is found in database.
	 * 
	 * @param oracleConfig
	 * 
	 * @throws FalconInstallException
	 */

	public boolean isUserExist(OracleConfig oracleConfig) throws FalconInstallException {
		boolean userExists = false;
		// Oracle stores unquoted user names in upper case in the data dictionary, so the name is
		// upper-cased before matching.
		String userName = oracleConfig.getDbUserName().toUpperCase();
		String selectUserQuery = "SELECT USERNAME FROM CDB_USERS WHERE USERNAME=?";
		// CDB_USERS is queried over the admin connection; try-with-resources closes the statement,
		// then the connection.
		try (Connection connection = getOracleDBAConnection(oracleConfig);
				PreparedStatement stmt = connection.prepareStatement(selectUserQuery)) {
			stmt.setString(1, userName);
			try (ResultSet rs = stmt.executeQuery()) {
				// One matching row is enough to report the user as existing.
				if (rs.next()) {
					String username = rs.getString(1);
					logger.log(Level.INFO, username + " exists already");
					userExists = true;
				}
			}
		} catch (SQLException sqle) {
			logger.log(Level.SEVERE, "Exception while checking if user exists: " + sqle);
			throw new FalconInstallException("error.db.find.user", sqle);
		}
		return userExists;
	}

	/**
	 * Function returns True if tablespace is found in database.
	 * 
	 * @param oracleConfig
	 * @param tablespaceName
	 * 
	 * @throws FalconInstallException
	 */

	public boolean isTablespaceExist(OracleConfig oracleConfig, String tablespaceName) throws FalconInstallException {
		boolean tablespaceExists = false;
		String upperTablespaceName = tablespaceName.toUpperCase();
		String selectTablespaceQuery = "SELECT * FROM USER_TABLESPACES WHERE TABLESPACE_NAME=?";
		// This check uses getDBConnection, so it runs with the application user's credentials, and
		// USER_TABLESPACES lists tablespaces visible to that user.
		try (Connection connection = getDBConnection(oracleConfig);
				PreparedStatement stmt = connection.prepareStatement(selectTablespaceQuery)) {
			stmt.setString(1, upperTablespaceName);
			try (ResultSet rs = stmt.executeQuery()) {
				if (rs.next()) {
					tablespaceExists = true;
				}
			}
		} catch (SQLException sqle) {
			logger.log(Level.SEVERE, "Exception while checking if tablespace exists: " + sqle);
			// The original-case name is passed as the message argument.
			throw new FalconInstallException("error.db.find.tablespace", sqle, new Object[] { tablespaceName });
		}
		return tablespaceExists;
	}

	/**
	 * This method Creates an User in a Oracle DB
	 * 
	 * @param oracleConfig
	 * @throws FalconInstallException
	 */

	public void createUser(OracleConfig oracleConfig) throws FalconInstallException {
		// DDL runs over the admin connection, using the admin username and password from the
		// config.
		try (Connection connection = getOracleDBAConnection(oracleConfig);
				Statement stmt = connection.createStatement();) {
			// Each name goes through quoteIdentifier, so simple names stay unquoted, e.g. falcon,
			// while others are double-quoted, e.g. "my-user"; a rejected name throws SQLException
			// before anything runs and is reported under the user-create key.
			String createUserQuery = "CREATE USER " + quoteIdentifier(oracleConfig.getDbUserName()) + " IDENTIFIED BY "
					+ quoteIdentifier(oracleConfig.getDbPassword()) + " DEFAULT TABLESPACE "
					+ quoteIdentifier(oracleConfig.getTablespace()) + " TEMPORARY TABLESPACE "
					+ quoteIdentifier(oracleConfig.getTempTablespace());
			logger.log(Level.INFO, "######## Creating Oracle user: " + oracleConfig.getDbUserName());
			stmt.executeUpdate(createUserQuery);
		} catch (SQLException sqle) {
			logger.log(Level.SEVERE, "Exception while creating user: " + sqle);
			throw new FalconInstallException("error.db.user.create", sqle);
		}
	}

	/**
	 * This method Creates User tablespaces in a Oracle DB
	 * 
	 * @param oracleConfig
	 * @throws FalconInstallException
	 */

	public void createTablespaces(OracleConfig oracleConfig) throws FalconInstallException {
		try (Connection connection = getOracleDBAConnection(oracleConfig);
				Statement stmt = connection.createStatement();) {
			// Each datafile path is made a literal by quoteLiteral and sized at 10M.
			String createTSQuery = "CREATE TABLESPACE " + quoteIdentifier(oracleConfig.getTablespace()) + " DATAFILE "
					+ quoteLiteral(oracleConfig.getTblspcDataFile()) + " SIZE 10M";
			String createTempTSQuery = "CREATE TEMPORARY TABLESPACE " + quoteIdentifier(oracleConfig.getTempTablespace())
					+ " TEMPFILE " + quoteLiteral(oracleConfig.getTempTblspcDataFile()) + " SIZE 10M";
			String createOverflowTSQuery = "CREATE TABLESPACE " + quoteIdentifier(oracleConfig.getOverflowTablespace())
					+ " DATAFILE " + quoteLiteral(oracleConfig.getOverflowTblspcDataFile()) + " SIZE 10M";
			String createIndexTSQuery = "CREATE TABLESPACE " + quoteIdentifier(oracleConfig.getIndexTablespace())
					+ " DATAFILE " + quoteLiteral(oracleConfig.getIndexTblspcDataFile()) + " SIZE 10M";

			// The statements run in this order: main, temporary, index, overflow. Oracle commits
			// each DDL statement on its own, so a failure part way leaves the earlier tablespaces
			// in place.
			logger.log(Level.INFO, "######## Creating tablespace...The Query is:" + createTSQuery);
			stmt.executeUpdate(createTSQuery);
			logger.log(Level.INFO, "######## Creating temporary tablespace...The Query is:" + createTempTSQuery);
			stmt.executeUpdate(createTempTSQuery);

			logger.log(Level.INFO, "######## Creating index tablespace...The Query is:" + createIndexTSQuery);
			stmt.executeUpdate(createIndexTSQuery);

			logger.log(Level.INFO, "######## Creating overflow tablespace...The Query is:" + createOverflowTSQuery);
			stmt.executeUpdate(createOverflowTSQuery);
		} catch (SQLException sqle) {
			logger.log(Level.SEVERE, "Exception while creating tablespaces: " + sqle);
			throw new FalconInstallException("error.db.tablespace.create", sqle);

		}
	}

	/**
	 * Creates a real jdbc connection based on database type.
	 * 
	 * @throws FalconInstallException
	 */

	public Connection getOracleDBAConnection(OracleConfig dbConfig) throws FalconInstallException {
		// Connects with the admin credentials and a null database name, using the URL from
		// getDBConnectionURL.
		String provider = getProvider(dbConfig.getDatabaseType());
		Connection connection = null;

		try {
			String driver = getJDBCDriver(dbConfig.getDatabaseType());
			String url = getDBConnectionURL(dbConfig);

			connection = DatabaseImpl.getRealConnection(provider, driver, url, null, dbConfig.getDbAdminUsername(),
					dbConfig.getDbAdminPassword());
		} catch (Exception e) {
			// handleSQLException always throws, so the generic throw below runs only for
			// exceptions that are not SQLExceptions.
			if (e instanceof SQLException) {
				handleSQLException((SQLException) e);
			}
			throw new FalconInstallException("error.db.connect.unknown", e);
		}
		return connection;
	}

	/**
	 * Creates a real jdbc connection based on database type.
	 * 
	 * @throws FalconInstallException
	 */

	public Connection getDBConnection(DatabaseConfig dbConfig) throws FalconInstallException {

		// Builds the URL inline from the same fields as getDBConnectionURL, without appending the
		// SQLEXPRESS host suffix.
		String databaseHost = dbConfig.getDbHostName();
		String databaseName = getDatabaseName(dbConfig);
		String databaseUser = dbConfig.getDbUserName();
		String databasePwd = dbConfig.getDbPassword();
		String instanceName = dbConfig.isUseNamedInstance() ? dbConfig.getDbInstanceName() : null;
		int databasePort = Integer.parseInt(dbConfig.getDbPort());
		String provider = getProvider(dbConfig.getDatabaseType());

		Connection connection = null;
		try {
			String driver = getJDBCDriver(dbConfig.getDatabaseType());
			String url = setupDatabase.constructURL(provider, databaseHost, databasePort, databaseUser, databasePwd,
					databaseName, instanceName, true);

			if (DatabaseType.ORACLE == dbConfig.getDatabaseType() && dbConfig.getDbSID().isEmpty()) {
				logger.log(Level.INFO,
						"################### Modifying Connection URL for Oracle ###################");
				logger.log(Level.INFO, "################### Connection URL: " + url);

				url = url.replace("SID", "SERVICE_NAME");
				logger.log(Level.INFO, "################### Modified Connection URL: " + url);
			}

			// Unlike getOracleDBAConnection, this passes the database name and the application
			// user's own credentials.
			connection = DatabaseImpl.getRealConnection(provider, driver, url, databaseName, databaseUser, databasePwd);
		} catch (Exception e) {
			if (e instanceof SQLException) {
				handleSQLException((SQLException) e);
			}
			throw new FalconInstallException("error.db.connect.unknown", e);
		}
		return connection;
	}

	/*
	 * Returns a simple name as is, otherwise as a quoted identifier.
	 */
	private static String quoteIdentifier(String name) throws SQLException {
		// Null cannot be quoted and is rejected as an SQLException, so the callers' SQL handlers
		// report it.
		if (name == null) {
			throw new SQLException("Invalid identifier");
		}
		// A name that starts with a letter and uses only letters, digits, _, $ or # is returned
		// unchanged, e.g. USERS_TS.
		if (name.matches("[A-Za-z][A-Za-z0-9_$#]*")) {
			return name;
		}
		// Any other name is double-quoted, e.g. my ts becomes "my ts", but it is refused if it is
		// empty or contains a double quote or a NUL character.
		if (name.isEmpty() || name.indexOf('"') >= 0 || name.indexOf('\0') >= 0) {
			throw new SQLException("Invalid identifier");
		}
		return "\"" + name + "\"";
	}

	/*
	 * Returns a value as a string literal.
	 */
	private static String quoteLiteral(String value) throws SQLException {
		// Embedded single quotes are doubled, e.g. C:\o'dir\ts.dbf becomes 'C:\o''dir\ts.dbf'.
		if (value == null || value.indexOf('\0') >= 0) {
			throw new SQLException("Invalid literal");
		}
		return "'" + value.replace("'", "''") + "'";
	}

	/*
	 * Error Handling for Connection Creation
	 */
	private void handleSQLException(SQLException sqle) throws FalconInstallException {
		// This method always throws. Unlike isDatabaseExist, a missing database becomes an
		// exception with its own key, and with "S0001" only code 911 counts as missing.
		logger.log(Level.INFO, "###### Error connecting to database ######");
		logger.log(Level.INFO, "SQLState: " + sqle.getSQLState() + " Error Code: " + sqle.getErrorCode());
		logger.log(Level.INFO, "Error Message: " + sqle.getMessage(), sqle);

		/*
		 * MS SQL Server did not set the sqlState - use errorCode instead.
		 * MS SQL i18n error - sometimes it returns S0001
		 */
		String sqlState = sqle.getSQLState();
		int errorCode = sqle.getErrorCode();
		if (null != sqlState) {
			logger.log(Level.INFO, "Database connection unsuccessful." + sqle.getMessage());
			// database does not exist
			if ((sqlState.equals("S0001") && (errorCode == 911)) || sqlState.equals("3D000")) {
				throw new FalconInstallException("error.db.does.not.exist", sqle);
			}
			// oracle database does not exist
			else if (sqlState.equals("66000")) {
				// Example: SQLState "66000" maps to the SID-does-not-exist key.
				throw new FalconInstallException("error.db.sid.does.not.exist", sqle);
			}
			// login failed
			else if ((sqlState.equals("S0001") && errorCode == 18456) || sqlState.equals("28P01")
					|| sqlState.equals("72000")) {
				throw new FalconInstallException("error.db.connect.login", sqle);
			}
			// host does not exist or is down
			else if (sqlState.equals("08S01") || sqlState.equals("08001") || sqlState.equals("61000")) {
				throw new FalconInstallException("error.db.connect", sqle);
			}
		}
		// Reached for a null SQLState or any state not matched above.
		throw new FalconInstallException("error.db.connect.unknown", sqle);
	}
}
