/*
 * Validates SQL Server Express settings and, when the install flag is set, first installs SQL
 * Express before the inherited SQL Server checks run. Both validate and validateAll go through the
 * same private guard and call the superclass only when it returns no messages, so an installation
 * error hides every later check. The sqlExpressInstalled flag makes a successful install happen at
 * most once per object, while a failed attempt leaves it false so the next validation tries again.
 * The interactive path uses plain message keys and also checks the confirmation password; the
 * silent path uses "silent."-prefixed keys and skips that check.
 */
package com.cymelia.xcm.falcon.installer.config;

import com.google.inject.Inject;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.util.ValidationUtils;
import com.cymelia.xcm.falcon.installer.ui.DatabaseType;
import com.cymelia.xcm.falcon.installer.ui.ResourceManager;
import com.cymelia.xcm.falcon.installer.util.FalconInstallerUtil;
import com.cymelia.xcm.falcon.installer.util.ValidationUtil;

/**
 * Connection settings of a SQL Server Express database for Falcon. On request the installer
 * installs SQL Express itself with these settings before the database is checked.
 */
public class SQLExpressConfig extends SQLServerConfig {

	private static final long serialVersionUID = 1L;

	@Inject
	private ResourceManager rm;

	@Inject
	private ValidationUtil validationUtil;

	public static final String INSTALL_SQL_EXPRESS = "installSQLExpress";

	private boolean installSQLExpress;
	/**
	 * Set only from the result of an installation attempt and never cleared here, so turning the
	 * flag off and on again after a success does not reinstall.
	 */
	private boolean sqlExpressInstalled;

	@Override
	public DatabaseType getDatabaseType() {
		return DatabaseType.SQLEXPRESS;
	}

	public boolean isInstallSQLExpress() {
		return installSQLExpress;
	}

	public void setInstallSQLExpress(boolean installSQLExpress) {
		boolean oldValue = this.installSQLExpress;
		this.installSQLExpress = installSQLExpress;
		// The event name equals the property name implied by this setter, so bindings and
		// listeners keyed on "installSQLExpress" see the change.
		firePropertyChange(INSTALL_SQL_EXPRESS, oldValue, installSQLExpress);
	}

	@Override
	public ValidationResult validate() {
		ValidationResult vr = installSQLExpress("");
		// An empty result means either nothing had to be installed or the install succeeded; only
		// then do the base checks run.
		return vr.isEmpty() ? super.validate() : vr;
	}

	@Override
	public ValidationResult validateAll() {
		// The prefix selects other keys, e.g. "silent.db.port.invalid", and because it is
		// non-empty the confirmation check is skipped.
		ValidationResult vr = installSQLExpress("silent.");
		return vr.isEmpty() ? super.validateAll() : vr;
	}

	/**
	 * Installs SQL Express once, when asked and the settings it is installed with are given;
	 * the database checks that follow need the server.
	 */
	private ValidationResult installSQLExpress(String keyPrefix) {
		ValidationResult vr = new ValidationResult();
		if (!installSQLExpress || sqlExpressInstalled) {
			return vr;
		}
		// The else-if chain reports only the first failing setting, and the installer runs only
		// when all of them pass.
		if (!ValidationUtils.hasMinimumLength(getDbUserName(), 1)) {
			vr.addError(rm.getMessage(keyPrefix + "db.username.required"));
		} else if (!ValidationUtils.hasMinimumLength(getDbPassword(), 1)) {
			vr.addError(rm.getMessage(keyPrefix + "db.password.required"));
		} else if (keyPrefix.isEmpty() && !getDbPassword().equals(getDbConfPassword())) {
			vr.addError(rm.getMessage("db.confirm.password.unmatched"));
		} else if (!ValidationUtil.isValidPortNumber(FalconInstallerUtil.trim(getDbPort()))) {
			vr.addError(rm.getMessage(keyPrefix + "db.port.invalid"));
		} else if (isUseNamedInstance() && !ValidationUtils.hasMinimumLength(getDbInstanceName(), 1)) {
			vr.addError(rm.getMessage(keyPrefix + "db.instance.name.required"));
		} else {
			vr.addAllFrom(validationUtil.installSQLExpress(this));
			// A result with any message leaves the flag false, so the next validation retries the
			// install.
			sqlExpressInstalled = vr.isEmpty();
		}
		return vr;
	}
}
