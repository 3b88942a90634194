/*
 * Holds the PostgreSQL connection settings as a bindable bean, firing a property change from each
 * setter under its name constant. validate() trims the fields and reports the first failing field
 * in form order. validateAll() trims the same fields and reports every failing field. Both call
 * validationUtil.validateFalconData only when no field error was added. Neither path reads
 * createDatabase, which is only stored and exposed.
 */
package com.cymelia.xcm.falcon.installer.config;

import com.google.inject.Inject;
import com.jgoodies.binding.beans.Model;
import com.jgoodies.validation.Validatable;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.util.ValidationUtils;
import com.cymelia.xcm.falcon.installer.ui.DatabaseType;
import com.cymelia.xcm.falcon.installer.ui.ResourceManager;
import com.cymelia.xcm.falcon.installer.util.FalconInstallerUtil;
import com.cymelia.xcm.falcon.installer.util.ValidationUtil;

/**
 * Connection settings of a PostgreSQL database for Falcon.
 */
public class PostgreSQLConfig extends Model implements DatabaseConfig, Validatable {

	private static final long serialVersionUID = 1L;

	@Inject
	private ResourceManager rm;

	@Inject
	private ValidationUtil validationUtil;

	/**
	 * Property names given to firePropertyChange; each matches the property name derived from its
	 * getter.
	 */
	public static final String DB_USERNAME = "dbUserName";
	public static final String DB_PASSWORD = "dbPassword";
	public static final String DB_CONF_PASSWORD = "dbConfPassword";
	public static final String DB_HOST_NAME = "dbHostName";
	public static final String DB_PORT = "dbPort";
	public static final String DB_NAME = "dbName";
	public static final String CREATE_DATABASE = "createDatabase";

	private String dbUserName;
	private String dbPassword;
	private String dbConfPassword;
	private String dbHostName;
	private String dbPort;
	private String dbName;
	private boolean createDatabase;

	/**
	 * Stored and returned without change events or validation.
	 */
	private String connectionURL;
	private String jdbcDriver;

	@Override
	public DatabaseType getDatabaseType() {
		return DatabaseType.POSTGRESQL;
	}

	@Override
	public String getDbUserName() {
		return dbUserName;
	}

	public void setDbUserName(String dbUserName) {
		String oldValue = this.dbUserName;
		this.dbUserName = dbUserName;
		firePropertyChange(DB_USERNAME, oldValue, dbUserName);
	}

	@Override
	public String getDbPassword() {
		return dbPassword;
	}

	public void setDbPassword(String dbPassword) {
		// Capturing the previous value lets listeners see both. PropertyChangeSupport drops the
		// event when both are equal and non-null.
		String oldValue = this.dbPassword;
		this.dbPassword = dbPassword;
		firePropertyChange(DB_PASSWORD, oldValue, dbPassword);
	}

	@Override
	public String getDbConfPassword() {
		return dbConfPassword;
	}

	public void setDbConfPassword(String dbConfPassword) {
		String oldValue = this.dbConfPassword;
		this.dbConfPassword = dbConfPassword;
		firePropertyChange(DB_CONF_PASSWORD, oldValue, dbConfPassword);
	}

	@Override
	public String getDbHostName() {
		return dbHostName;
	}

	public void setDbHostName(String dbHostName) {
		String oldValue = this.dbHostName;
		this.dbHostName = dbHostName;
		firePropertyChange(DB_HOST_NAME, oldValue, dbHostName);
	}

	@Override
	public String getDbPort() {
		return dbPort;
	}

	public void setDbPort(String dbPort) {
		String oldValue = this.dbPort;
		this.dbPort = dbPort;
		firePropertyChange(DB_PORT, oldValue, dbPort);
	}

	@Override
	public String getDbName() {
		return dbName;
	}

	public void setDbName(String dbName) {
		String oldValue = this.dbName;
		this.dbName = dbName;
		firePropertyChange(DB_NAME, oldValue, dbName);
	}

	@Override
	public String getJDBCDriver() {
		return jdbcDriver;
	}

	@Override
	public void setJDBCDriver(String jdbcDriver) {
		this.jdbcDriver = jdbcDriver;
	}

	@Override
	public String getConnectionURL() {
		return connectionURL;
	}

	@Override
	public void setConnectionURL(String connectionURL) {
		this.connectionURL = connectionURL;
	}

	@Override
	public boolean isCreateDatabase() {
		return createDatabase;
	}

	public void setCreateDatabase(boolean createDatabase) {
		boolean oldValue = this.createDatabase;
		this.createDatabase = createDatabase;
		firePropertyChange(CREATE_DATABASE, oldValue, createDatabase);
	}

	@Override
	public ValidationResult validate() {
		// Trims the stored fields in place without firing change events, so the checks and later
		// getters see the trimmed text.
		trimAll();
		ValidationResult vr = new ValidationResult();
		// The first failure ends the chain. Here the port and database name come before the host,
		// so an empty port and an empty host report only "db.port.required".
		if (!ValidationUtils.hasMinimumLength(dbUserName, 1)) {
			vr.addError(rm.getMessage("db.username.required"));
		} else if (!ValidationUtils.hasMinimumLength(dbPassword, 1)) {
			vr.addError(rm.getMessage("db.password.required"));
		} else if (!ValidationUtils.hasMinimumLength(dbConfPassword, 1)) {
			vr.addError(rm.getMessage("db.confirm.password.required"));
		} else if (!dbPassword.equals(dbConfPassword)) {
			vr.addError(rm.getMessage("db.confirm.password.unmatched"));
		} else if (!ValidationUtils.hasMinimumLength(dbPort, 1)) {
			vr.addError(rm.getMessage("db.port.required"));
		} else if (!ValidationUtil.isValidPortNumber(dbPort)) {
			vr.addError(rm.getMessage("db.port.invalid"));
		} else if (!ValidationUtils.hasMinimumLength(dbName, 1)) {
			vr.addError(rm.getMessage("db.name.required"));
		} else if (!ValidationUtils.hasMinimumLength(dbHostName, 1)) {
			vr.addError(rm.getMessage("db.host.name.required"));
		} else if (!validationUtil.isValidHostName(dbHostName)) {
			vr.addError(rm.getMessage("db.host.name.invalid"));
		}
		// The database check is reached only when every field passed.
		if (vr.isEmpty()) {
			vr.addAllFrom(validationUtil.validateFalconData(this));
		}
		return vr;
	}

	@Override
	public ValidationResult validateAll() {
		// Independent ifs collect every failure. For example, a missing name and an invalid port
		// give two errors, and the database check is skipped. The confirmation password is not
		// required here.
		trimAll();
		ValidationResult vr = new ValidationResult();
		if (!ValidationUtils.hasMinimumLength(dbUserName, 1)) {
			vr.addError(rm.getMessage("silent.db.username.required"));
		}
		if (!ValidationUtils.hasMinimumLength(dbPassword, 1)) {
			vr.addError(rm.getMessage("silent.db.password.required"));
		}
		if (!ValidationUtils.hasMinimumLength(dbPort, 1)) {
			vr.addError(rm.getMessage("silent.db.port.required"));
		} else if (!ValidationUtil.isValidPortNumber(dbPort)) {
			vr.addError(rm.getMessage("silent.db.port.invalid"));
		}
		if (!ValidationUtils.hasMinimumLength(dbName, 1)) {
			vr.addError(rm.getMessage("silent.db.name.required"));
		}
		// Else-if keeps an empty host from also being reported as invalid.
		if (!ValidationUtils.hasMinimumLength(dbHostName, 1)) {
			vr.addError(rm.getMessage("silent.db.host.name.required"));
		} else if (!validationUtil.isValidHostName(dbHostName)) {
			vr.addError(rm.getMessage("silent.db.host.name.invalid"));
		}
		// As in validate(), the database is consulted only after all fields passed.
		if (vr.isEmpty()) {
			vr.addAllFrom(validationUtil.validateFalconData(this));
		}
		return vr;
	}

	/**
	 * The password and confirmation are not trimmed, so surrounding spaces stay part of them.
	 */
	private void trimAll() {
		this.dbHostName = FalconInstallerUtil.trim(this.dbHostName);
		this.dbName = FalconInstallerUtil.trim(this.dbName);
		this.dbPort = FalconInstallerUtil.trim(this.dbPort);
		this.dbUserName = FalconInstallerUtil.trim(this.dbUserName);
	}
}
