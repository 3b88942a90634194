/*
 * Holds the Oracle connection and tablespace settings as a bindable bean. Each setter stores its
 * value and fires a property change under the matching name constant, so listeners keep in step
 * with the field. validate() checks only the wizard page chosen by setPage, stopping at the first
 * bad field. When the fields pass, it goes on to the database checks in validationUtil.
 * validateAll() checks the answer-file settings and collects every field error before it touches
 * the database. Both trim the stored fields first, so the page must be set before validate() is
 * called.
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
 * Connection settings of an Oracle database for Falcon, with its tablespaces. The GUI asks
 * for them on two pages: the connection (PAGE1) and, when the user or the tablespaces are
 * to be created, the DBA account and the tablespaces to create (PAGE2).
 */
public class OracleConfig extends Model implements DatabaseConfig, Validatable {

	private static final long serialVersionUID = 1L;

	/** The page the settings are validated for. */
	public enum Page {
		/**
		 * PAGE1 routes validate() to the connection checks and, for an existing user, to
		 * validateFalconData; PAGE2 routes it to the admin account and data file checks.
		 */
		PAGE1, PAGE2
	}

	/**
	 * Guice fills this and validationUtil by field injection, so an instance made with plain new
	 * has them null and validation fails on the first message lookup or database check.
	 */
	@Inject
	private ResourceManager rm;

	@Inject
	private ValidationUtil validationUtil;

	/**
	 * Property names passed to firePropertyChange; each equals the bean property name derived from
	 * its getter, e.g. getDbSID gives dbSID, so a listener registered for a name hears exactly
	 * that setter.
	 */
	public static final String DB_USERNAME = "dbUserName";
	public static final String DB_PASSWORD = "dbPassword";
	public static final String DB_CONF_PASSWORD = "dbConfPassword";
	public static final String DB_HOST_NAME = "dbHostName";
	public static final String DB_PORT = "dbPort";
	public static final String DB_SID = "dbSID";
	public static final String DB_SERVICE_NAME = "dbServiceName";
	public static final String DB_ADMIN_USERNAME = "dbAdminUsername";
	public static final String DB_ADMIN_PASSWORD = "dbAdminPassword";
	public static final String DB_ADMIN_CONF_PASSWORD = "dbAdminConfPassword";
	public static final String TABLESPACE = "tablespace";
	public static final String TEMP_TABLESPACE = "tempTablespace";
	public static final String INDEX_TABLESPACE = "indexTablespace";
	public static final String OVERFLOW_TABLESPACE = "overflowTablespace";
	public static final String TBLSPC_DATA_FILE = "tblspcDataFile";
	public static final String TEMP_TBLSPC_DATA_FILE = "tempTblspcDataFile";
	public static final String INDEX_TBLSPC_DATA_FILE = "indexTblspcDataFile";
	public static final String OVERFLOW_TBLSPC_DATA_FILE = "overflowTblspcDataFile";
	public static final String CREATE_USER = "createUser";
	public static final String CREATE_TABLESPACE = "createTablespace";

	/**
	 * Starts on the connection page, so validate() on a fresh instance runs the PAGE1 checks.
	 */
	private Page page = Page.PAGE1;

	private String dbUserName;
	private String dbPassword;
	private String dbConfPassword;
	private String dbHostName;
	private String dbPort;
	/**
	 * Starts as "" rather than null and getDbSID maps null to "", so the SID-or-service-name rule
	 * can test emptiness without a null check.
	 */
	private String dbSID = "";
	private String dbServiceName = "";
	private String dbAdminUsername;
	private String dbAdminPassword;
	private String dbAdminConfPassword;
	private String tablespace;
	private String tempTablespace;
	private String indexTablespace;
	private String overflowTablespace;
	private String tblspcDataFile;
	private String tempTblspcDataFile;
	private String indexTblspcDataFile;
	private String overflowTblspcDataFile;
	private boolean createUser;
	private boolean createTablespace;

	/**
	 * Set without change events and never checked by either validation path.
	 */
	private String connectionURL;
	private String jdbcDriver;

	@Override
	public DatabaseType getDatabaseType() {
		return DatabaseType.ORACLE;
	}

	public Page getPage() {
		return page;
	}

	public void setPage(Page page) {
		this.page = page;
	}

	@Override
	public String getDbUserName() {
		return dbUserName;
	}

	public void setDbUserName(String dbUserName) {
		// The old value is captured before the assignment so listeners receive both;
		// PropertyChangeSupport skips the event when old and new are equal and non-null.
		String oldValue = this.dbUserName;
		this.dbUserName = dbUserName;
		firePropertyChange(DB_USERNAME, oldValue, dbUserName);
	}

	@Override
	public String getDbPassword() {
		return dbPassword;
	}

	public void setDbPassword(String dbPassword) {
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

	/**
	 * @return the SID, "" when the database is named by its service name
	 */
	@Override
	public String getDbSID() {
		// Lets callers such as the SID-or-service-name rule call isEmpty() directly; a null field
		// still reads as "".
		return dbSID == null ? "" : dbSID;
	}

	public void setDbSID(String dbSID) {
		String oldValue = this.dbSID;
		this.dbSID = dbSID;
		firePropertyChange(DB_SID, oldValue, dbSID);
	}

	@Override
	public String getDbServiceName() {
		return dbServiceName;
	}

	public void setDbServiceName(String dbServiceName) {
		String oldValue = this.dbServiceName;
		this.dbServiceName = dbServiceName;
		firePropertyChange(DB_SERVICE_NAME, oldValue, dbServiceName);
	}

	public String getDbAdminUsername() {
		return dbAdminUsername;
	}

	public void setDbAdminUsername(String dbAdminUsername) {
		String oldValue = this.dbAdminUsername;
		this.dbAdminUsername = dbAdminUsername;
		firePropertyChange(DB_ADMIN_USERNAME, oldValue, dbAdminUsername);
	}

	public String getDbAdminPassword() {
		return dbAdminPassword;
	}

	public void setDbAdminPassword(String dbAdminPassword) {
		String oldValue = this.dbAdminPassword;
		this.dbAdminPassword = dbAdminPassword;
		firePropertyChange(DB_ADMIN_PASSWORD, oldValue, dbAdminPassword);
	}

	public String getDbAdminConfPassword() {
		return dbAdminConfPassword;
	}

	public void setDbAdminConfPassword(String dbAdminConfPassword) {
		String oldValue = this.dbAdminConfPassword;
		this.dbAdminConfPassword = dbAdminConfPassword;
		firePropertyChange(DB_ADMIN_CONF_PASSWORD, oldValue, dbAdminConfPassword);
	}

	@Override
	public String getTablespace() {
		return tablespace;
	}

	public void setTablespace(String tablespace) {
		String oldValue = this.tablespace;
		this.tablespace = tablespace;
		firePropertyChange(TABLESPACE, oldValue, tablespace);
	}

	public String getTempTablespace() {
		return tempTablespace;
	}

	public void setTempTablespace(String tempTablespace) {
		String oldValue = this.tempTablespace;
		this.tempTablespace = tempTablespace;
		firePropertyChange(TEMP_TABLESPACE, oldValue, tempTablespace);
	}

	@Override
	public String getIndexTablespace() {
		return indexTablespace;
	}

	public void setIndexTablespace(String indexTablespace) {
		String oldValue = this.indexTablespace;
		this.indexTablespace = indexTablespace;
		firePropertyChange(INDEX_TABLESPACE, oldValue, indexTablespace);
	}

	@Override
	public String getOverflowTablespace() {
		return overflowTablespace;
	}

	public void setOverflowTablespace(String overflowTablespace) {
		String oldValue = this.overflowTablespace;
		this.overflowTablespace = overflowTablespace;
		firePropertyChange(OVERFLOW_TABLESPACE, oldValue, overflowTablespace);
	}

	public String getTblspcDataFile() {
		return tblspcDataFile;
	}

	public void setTblspcDataFile(String tblspcDataFile) {
		String oldValue = this.tblspcDataFile;
		this.tblspcDataFile = tblspcDataFile;
		firePropertyChange(TBLSPC_DATA_FILE, oldValue, tblspcDataFile);
	}

	public String getTempTblspcDataFile() {
		return tempTblspcDataFile;
	}

	public void setTempTblspcDataFile(String tempTblspcDataFile) {
		String oldValue = this.tempTblspcDataFile;
		this.tempTblspcDataFile = tempTblspcDataFile;
		firePropertyChange(TEMP_TBLSPC_DATA_FILE, oldValue, tempTblspcDataFile);
	}

	public String getIndexTblspcDataFile() {
		return indexTblspcDataFile;
	}

	public void setIndexTblspcDataFile(String indexTblspcDataFile) {
		String oldValue = this.indexTblspcDataFile;
		this.indexTblspcDataFile = indexTblspcDataFile;
		firePropertyChange(INDEX_TBLSPC_DATA_FILE, oldValue, indexTblspcDataFile);
	}

	public String getOverflowTblspcDataFile() {
		return overflowTblspcDataFile;
	}

	public void setOverflowTblspcDataFile(String overflowTblspcDataFile) {
		String oldValue = this.overflowTblspcDataFile;
		this.overflowTblspcDataFile = overflowTblspcDataFile;
		firePropertyChange(OVERFLOW_TBLSPC_DATA_FILE, oldValue, overflowTblspcDataFile);
	}

	@Override
	public boolean isCreateUser() {
		return createUser;
	}

	public void setCreateUser(boolean createUser) {
		// The boolean flags fire with boxed values; createUser decides both the PAGE2 requirements
		// and whether PAGE1 checks the existing user's data.
		boolean oldValue = this.createUser;
		this.createUser = createUser;
		firePropertyChange(CREATE_USER, oldValue, createUser);
	}

	@Override
	public boolean isCreateTablespace() {
		return createTablespace;
	}

	public void setCreateTablespace(boolean createTablespace) {
		boolean oldValue = this.createTablespace;
		this.createTablespace = createTablespace;
		firePropertyChange(CREATE_TABLESPACE, oldValue, createTablespace);
	}

	@Override
	public String getJDBCDriver() {
		return jdbcDriver;
	}

	@Override
	public void setJDBCDriver(String jdbcDriver) {
		// Plain assignment with no event, unlike the bound setters above.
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

	/**
	 * Validates the fields of the current page, then checks the database: the Falcon
	 * database of an existing user, and the tablespaces.
	 */
	@Override
	public ValidationResult validate() {
		// The trimmed values are written straight into the fields, so later getters return them,
		// but no change events fire for the trimming.
		trimAll();
		ValidationResult vr = (Page.PAGE2 == page) ? validateTablespaceFields() : validateConnectionFields();
		// Runs only on PAGE1, only once the fields passed, and only when the user already exists.
		// With createUser true there is no existing user data to check yet.
		if (vr.isEmpty() && Page.PAGE1 == page && !createUser) {
			vr.addAllFrom(validationUtil.validateFalconData(this));
		}
		// Runs on either page once every earlier step added nothing; on PAGE1 with an existing
		// user that means validateFalconData also came back empty.
		if (vr.isEmpty()) {
			vr.addAllFrom(validationUtil.validateTablespaces(this));
		}
		return vr;
	}

	/**
	 * The else-if chain reports only the first failing field, in form order. With an empty user
	 * name and a bad port, only "db.username.required" is returned.
	 */
	private ValidationResult validateConnectionFields() {
		ValidationResult vr = new ValidationResult();
		if (!ValidationUtils.hasMinimumLength(dbUserName, 1)) {
			vr.addError(rm.getMessage("db.username.required"));
		} else if (!ValidationUtils.hasMinimumLength(dbPassword, 1)) {
			vr.addError(rm.getMessage("db.password.required"));
		} else if (!ValidationUtils.hasMinimumLength(dbConfPassword, 1)) {
			vr.addError(rm.getMessage("db.confirm.password.required"));
		} else if (!dbPassword.equals(dbConfPassword)) {
			vr.addError(rm.getMessage("db.confirm.password.unmatched"));
		} else if (!ValidationUtils.hasMinimumLength(dbHostName, 1)) {
			vr.addError(rm.getMessage("db.host.name.required"));
		} else if (!validationUtil.isValidHostName(dbHostName)) {
			vr.addError(rm.getMessage("db.host.name.invalid"));
		} else if (!ValidationUtils.hasMinimumLength(dbPort, 1)) {
			vr.addError(rm.getMessage("db.port.required"));
		} else if (!ValidationUtil.isValidPortNumber(dbPort)) {
			vr.addError(rm.getMessage("db.port.invalid"));
		} else if (getDbSID().isEmpty() && !ValidationUtils.hasMinimumLength(dbServiceName, 1)) {
			vr.addError(rm.getMessage("db.sid.required"));
		} else if (!ValidationUtils.hasMinimumLength(indexTablespace, 1)) {
			vr.addError(rm.getMessage("db.index.tablespace.required"));
		} else if (!ValidationUtils.hasMinimumLength(overflowTablespace, 1)) {
			vr.addError(rm.getMessage("db.overflow.tablespace.required"));
		}
		return vr;
	}

	/**
	 * The admin account is always required. The default and temporary tablespaces and their data
	 * files are needed only when createUser is set. The index and overflow data files are always
	 * required.
	 */
	private ValidationResult validateTablespaceFields() {
		ValidationResult vr = new ValidationResult();
		if (!ValidationUtils.hasMinimumLength(dbAdminUsername, 1)) {
			vr.addError(rm.getMessage("db.admin.username.required"));
		} else if (!ValidationUtils.hasMinimumLength(dbAdminPassword, 1)) {
			vr.addError(rm.getMessage("db.admin.password.required"));
		} else if (!dbAdminPassword.equals(dbAdminConfPassword)) {
			vr.addError(rm.getMessage("db.admin.confirm.password.unmatched"));
		} else if (createUser && !ValidationUtils.hasMinimumLength(tablespace, 1)) {
			vr.addError(rm.getMessage("db.tablespace.required"));
		} else if (createUser && !ValidationUtils.hasMinimumLength(tempTablespace, 1)) {
			vr.addError(rm.getMessage("db.temp.tablespace.required"));
		} else if (createUser && !ValidationUtils.hasMinimumLength(tblspcDataFile, 1)) {
			// The tablespace name is passed as the message argument so the error names the
			// tablespace whose data file is missing. With tablespace "DATA" and no file, the
			// message is formatted with "DATA".
			vr.addError(rm.getMessage("db.tablespace.datafile.required", tablespace));
		} else if (createUser && !ValidationUtils.hasMinimumLength(tempTblspcDataFile, 1)) {
			vr.addError(rm.getMessage("db.tablespace.datafile.required", tempTablespace));
		} else if (!ValidationUtils.hasMinimumLength(indexTblspcDataFile, 1)) {
			vr.addError(rm.getMessage("db.tablespace.datafile.required", indexTablespace));
		} else if (!ValidationUtils.hasMinimumLength(overflowTblspcDataFile, 1)) {
			vr.addError(rm.getMessage("db.tablespace.datafile.required", overflowTablespace));
		}
		return vr;
	}

	/**
	 * Validates the answer file's settings: the connection of an existing user, whose
	 * tablespaces must exist.
	 */
	@Override
	public ValidationResult validateAll() {
		// Each field has its own if, so all missing or bad fields are reported together. Host and
		// port use else-if so an empty value gives "required" but not also "invalid". The
		// confirmation passwords are not checked in this mode.
		trimAll();
		ValidationResult vr = new ValidationResult();
		// With no user name and no password, both "silent.db.username.required" and
		// "silent.db.password.required" are added, and the database checks below are skipped.
		if (!ValidationUtils.hasMinimumLength(dbUserName, 1)) {
			vr.addError(rm.getMessage("silent.db.username.required"));
		}
		if (!ValidationUtils.hasMinimumLength(dbPassword, 1)) {
			vr.addError(rm.getMessage("silent.db.password.required"));
		}
		if (!ValidationUtils.hasMinimumLength(dbHostName, 1)) {
			vr.addError(rm.getMessage("silent.db.host.name.required"));
		} else if (!validationUtil.isValidHostName(dbHostName)) {
			vr.addError(rm.getMessage("silent.db.host.name.invalid"));
		}
		if (!ValidationUtils.hasMinimumLength(dbPort, 1)) {
			vr.addError(rm.getMessage("silent.db.port.required"));
		} else if (!ValidationUtil.isValidPortNumber(dbPort)) {
			vr.addError(rm.getMessage("silent.db.port.invalid"));
		}
		if (getDbSID().isEmpty() && !ValidationUtils.hasMinimumLength(dbServiceName, 1)) {
			vr.addError(rm.getMessage("silent.db.sid.required"));
		}
		if (!ValidationUtils.hasMinimumLength(indexTablespace, 1)) {
			vr.addError(rm.getMessage("silent.db.index.tablespace.required"));
		}
		if (!ValidationUtils.hasMinimumLength(overflowTablespace, 1)) {
			vr.addError(rm.getMessage("silent.db.overflow.tablespace.required"));
		}
		// validateFalconData runs whenever the fields pass, whatever createUser holds, then the
		// tablespace check runs only if that added nothing.
		if (vr.isEmpty()) {
			vr.addAllFrom(validationUtil.validateFalconData(this));
		}
		if (vr.isEmpty()) {
			vr.addAllFrom(validationUtil.validateTablespaces(this));
		}
		return vr;
	}

	/**
	 * Passwords, confirmations and data file paths are left as entered; only names, host, port,
	 * SID and service name are trimmed.
	 */
	private void trimAll() {
		this.dbHostName = FalconInstallerUtil.trim(this.dbHostName);
		this.dbPort = FalconInstallerUtil.trim(this.dbPort);
		this.dbUserName = FalconInstallerUtil.trim(this.dbUserName);
		this.dbSID = FalconInstallerUtil.trim(this.dbSID);
		this.dbServiceName = FalconInstallerUtil.trim(this.dbServiceName);
		this.dbAdminUsername = FalconInstallerUtil.trim(this.dbAdminUsername);
		this.tablespace = FalconInstallerUtil.trim(this.tablespace);
		this.tempTablespace = FalconInstallerUtil.trim(this.tempTablespace);
		this.indexTablespace = FalconInstallerUtil.trim(this.indexTablespace);
		this.overflowTablespace = FalconInstallerUtil.trim(this.overflowTablespace);
	}
}
