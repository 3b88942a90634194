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
		PAGE1, PAGE2
	}

	@Inject
	private ResourceManager rm;

	@Inject
	private ValidationUtil validationUtil;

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

	private Page page = Page.PAGE1;

	private String dbUserName;
	private String dbPassword;
	private String dbConfPassword;
	private String dbHostName;
	private String dbPort;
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
		firePropertyChange(DB_USERNAME, this.dbUserName, dbUserName);
		this.dbUserName = dbUserName;
	}

	@Override
	public String getDbPassword() {
		return dbPassword;
	}

	public void setDbPassword(String dbPassword) {
		firePropertyChange(DB_PASSWORD, this.dbPassword, dbPassword);
		this.dbPassword = dbPassword;
	}

	@Override
	public String getDbConfPassword() {
		return dbConfPassword;
	}

	public void setDbConfPassword(String dbConfPassword) {
		firePropertyChange(DB_CONF_PASSWORD, this.dbConfPassword, dbConfPassword);
		this.dbConfPassword = dbConfPassword;
	}

	@Override
	public String getDbHostName() {
		return dbHostName;
	}

	public void setDbHostName(String dbHostName) {
		firePropertyChange(DB_HOST_NAME, this.dbHostName, dbHostName);
		this.dbHostName = dbHostName;
	}

	@Override
	public String getDbPort() {
		return dbPort;
	}

	public void setDbPort(String dbPort) {
		firePropertyChange(DB_PORT, this.dbPort, dbPort);
		this.dbPort = dbPort;
	}

	/**
	 * @return the SID, "" when the database is named by its service name
	 */
	@Override
	public String getDbSID() {
		return dbSID == null ? "" : dbSID;
	}

	public void setDbSID(String dbSID) {
		firePropertyChange(DB_SID, this.dbSID, dbSID);
		this.dbSID = dbSID;
	}

	@Override
	public String getDbServiceName() {
		return dbServiceName;
	}

	public void setDbServiceName(String dbServiceName) {
		firePropertyChange(DB_SERVICE_NAME, this.dbServiceName, dbServiceName);
		this.dbServiceName = dbServiceName;
	}

	public String getDbAdminUsername() {
		return dbAdminUsername;
	}

	public void setDbAdminUsername(String dbAdminUsername) {
		firePropertyChange(DB_ADMIN_USERNAME, this.dbAdminUsername, dbAdminUsername);
		this.dbAdminUsername = dbAdminUsername;
	}

	public String getDbAdminPassword() {
		return dbAdminPassword;
	}

	public void setDbAdminPassword(String dbAdminPassword) {
		firePropertyChange(DB_ADMIN_PASSWORD, this.dbAdminPassword, dbAdminPassword);
		this.dbAdminPassword = dbAdminPassword;
	}

	public String getDbAdminConfPassword() {
		return dbAdminConfPassword;
	}

	public void setDbAdminConfPassword(String dbAdminConfPassword) {
		firePropertyChange(DB_ADMIN_CONF_PASSWORD, this.dbAdminConfPassword, dbAdminConfPassword);
		this.dbAdminConfPassword = dbAdminConfPassword;
	}

	@Override
	public String getTablespace() {
		return tablespace;
	}

	public void setTablespace(String tablespace) {
		firePropertyChange(TABLESPACE, this.tablespace, tablespace);
		this.tablespace = tablespace;
	}

	public String getTempTablespace() {
		return tempTablespace;
	}

	public void setTempTablespace(String tempTablespace) {
		firePropertyChange(TEMP_TABLESPACE, this.tempTablespace, tempTablespace);
		this.tempTablespace = tempTablespace;
	}

	@Override
	public String getIndexTablespace() {
		return indexTablespace;
	}

	public void setIndexTablespace(String indexTablespace) {
		firePropertyChange(INDEX_TABLESPACE, this.indexTablespace, indexTablespace);
		this.indexTablespace = indexTablespace;
	}

	@Override
	public String getOverflowTablespace() {
		return overflowTablespace;
	}

	public void setOverflowTablespace(String overflowTablespace) {
		firePropertyChange(OVERFLOW_TABLESPACE, this.overflowTablespace, overflowTablespace);
		this.overflowTablespace = overflowTablespace;
	}

	public String getTblspcDataFile() {
		return tblspcDataFile;
	}

	public void setTblspcDataFile(String tblspcDataFile) {
		firePropertyChange(TBLSPC_DATA_FILE, this.tblspcDataFile, tblspcDataFile);
		this.tblspcDataFile = tblspcDataFile;
	}

	public String getTempTblspcDataFile() {
		return tempTblspcDataFile;
	}

	public void setTempTblspcDataFile(String tempTblspcDataFile) {
		firePropertyChange(TEMP_TBLSPC_DATA_FILE, this.tempTblspcDataFile, tempTblspcDataFile);
		this.tempTblspcDataFile = tempTblspcDataFile;
	}

	public String getIndexTblspcDataFile() {
		return indexTblspcDataFile;
	}

	public void setIndexTblspcDataFile(String indexTblspcDataFile) {
		firePropertyChange(INDEX_TBLSPC_DATA_FILE, this.indexTblspcDataFile, indexTblspcDataFile);
		this.indexTblspcDataFile = indexTblspcDataFile;
	}

	public String getOverflowTblspcDataFile() {
		return overflowTblspcDataFile;
	}

	public void setOverflowTblspcDataFile(String overflowTblspcDataFile) {
		firePropertyChange(OVERFLOW_TBLSPC_DATA_FILE, this.overflowTblspcDataFile, overflowTblspcDataFile);
		this.overflowTblspcDataFile = overflowTblspcDataFile;
	}

	@Override
	public boolean isCreateUser() {
		return createUser;
	}

	public void setCreateUser(boolean createUser) {
		firePropertyChange(CREATE_USER, this.createUser, createUser);
		this.createUser = createUser;
	}

	@Override
	public boolean isCreateTablespace() {
		return createTablespace;
	}

	public void setCreateTablespace(boolean createTablespace) {
		firePropertyChange(CREATE_TABLESPACE, this.createTablespace, createTablespace);
		this.createTablespace = createTablespace;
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

	/**
	 * Validates the fields of the current page, then checks the database: the Falcon
	 * database of an existing user, and the tablespaces.
	 */
	@Override
	public ValidationResult validate() {
		trimAll();
		ValidationResult vr = (Page.PAGE2 == page) ? validateTablespaceFields() : validateConnectionFields();
		if (vr.isEmpty() && Page.PAGE1 == page && !createUser) {
			vr.addAllFrom(validationUtil.validateFalconData(this));
		}
		if (vr.isEmpty()) {
			vr.addAllFrom(validationUtil.validateTablespaces(this));
		}
		return vr;
	}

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
		trimAll();
		ValidationResult vr = new ValidationResult();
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
		if (vr.isEmpty()) {
			vr.addAllFrom(validationUtil.validateFalconData(this));
		}
		if (vr.isEmpty()) {
			vr.addAllFrom(validationUtil.validateTablespaces(this));
		}
		return vr;
	}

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
