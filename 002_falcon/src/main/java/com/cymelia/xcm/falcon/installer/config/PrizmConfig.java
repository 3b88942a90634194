/*
 * Holds the settings for the document-viewing service as a bindable bean: the server and client
 * endpoints, a Windows service account and folder, and a secret key. Setters fire property changes
 * under the name constants. validate() and validateAll() both delegate to validate(boolean),
 * differing only in the silent flag. That flag is handed to each checkField call and decides
 * whether the already-installed check waits for a clean result. The schemes and secret key are
 * stored but not validated here.
 */
package com.cymelia.xcm.falcon.installer.config;

import com.google.inject.Inject;
import com.jgoodies.binding.beans.Model;
import com.jgoodies.common.base.SystemUtils;
import com.jgoodies.validation.Validatable;
import com.jgoodies.validation.ValidationResult;
import com.cymelia.xcm.falcon.installer.ui.ResourceManager;
import com.cymelia.xcm.falcon.installer.util.FalconInstallerUtil;
import com.cymelia.xcm.falcon.installer.util.ValidationUtil;


/**
 * Settings of the PrizmDoc client the installer sets up: the PrizmDoc server it uses, the
 * Windows service account and folder, and the client (PrizmDoc Application Services) Falcon
 * is told to call with its secret key.
 */
public class PrizmConfig extends Model implements Validatable {

	private static final long serialVersionUID = 1L;

	@Inject
	private ResourceManager rm;

	@Inject
	private ValidationUtil validationUtil;

	/**
	 * Property names for firePropertyChange, matching the getter-derived names so listeners can
	 * register by name.
	 */
	public static final String SERVICE_USER = "serviceUser";
	public static final String SERVICE_PASSWORD = "servicePassword";
	public static final String INSTALL_FOLDER = "installFolder";
	public static final String SERVER_SCHEME = "serverScheme";
	public static final String SERVER_HOST = "serverHost";
	public static final String SERVER_PORT = "serverPort";
	public static final String CLIENT_SCHEME = "clientScheme";
	public static final String CLIENT_HOST = "clientHost";
	public static final String CLIENT_PORT = "clientPort";
	public static final String SECRET_KEY = "secretKey";

	private String serviceUser;
	private String servicePassword;
	private String installFolder;
	/**
	 * Both schemes start as HTTP, so an untouched instance never returns null from their getters.
	 */
	private URIScheme serverScheme = URIScheme.HTTP;
	private String serverHost;
	private String serverPort;
	private URIScheme clientScheme = URIScheme.HTTP;
	private String clientHost;
	private String clientPort;
	private String secretKey;

	public String getServiceUser() {
		return serviceUser;
	}

	public void setServiceUser(String serviceUser) {
		String oldValue = this.serviceUser;
		this.serviceUser = serviceUser;
		firePropertyChange(SERVICE_USER, oldValue, serviceUser);
	}

	public String getServicePassword() {
		return servicePassword;
	}

	/**
	 * Passwords and the key go through the same bound setter pattern but are never trimmed.
	 */
	public void setServicePassword(String servicePassword) {
		String oldValue = this.servicePassword;
		this.servicePassword = servicePassword;
		firePropertyChange(SERVICE_PASSWORD, oldValue, servicePassword);
	}

	public String getInstallFolder() {
		return installFolder;
	}

	public void setInstallFolder(String installFolder) {
		String oldValue = this.installFolder;
		this.installFolder = installFolder;
		firePropertyChange(INSTALL_FOLDER, oldValue, installFolder);
	}

	public URIScheme getServerScheme() {
		return serverScheme;
	}

	public void setServerScheme(URIScheme serverScheme) {
		URIScheme oldValue = this.serverScheme;
		this.serverScheme = serverScheme;
		firePropertyChange(SERVER_SCHEME, oldValue, serverScheme);
	}

	public String getServerHost() {
		return serverHost;
	}

	public void setServerHost(String serverHost) {
		String oldValue = this.serverHost;
		this.serverHost = serverHost;
		firePropertyChange(SERVER_HOST, oldValue, serverHost);
	}

	public String getServerPort() {
		return serverPort;
	}

	public void setServerPort(String serverPort) {
		String oldValue = this.serverPort;
		this.serverPort = serverPort;
		firePropertyChange(SERVER_PORT, oldValue, serverPort);
	}

	public URIScheme getClientScheme() {
		return clientScheme;
	}

	public void setClientScheme(URIScheme clientScheme) {
		URIScheme oldValue = this.clientScheme;
		this.clientScheme = clientScheme;
		firePropertyChange(CLIENT_SCHEME, oldValue, clientScheme);
	}

	public String getClientHost() {
		return clientHost;
	}

	public void setClientHost(String clientHost) {
		String oldValue = this.clientHost;
		this.clientHost = clientHost;
		firePropertyChange(CLIENT_HOST, oldValue, clientHost);
	}

	public String getClientPort() {
		return clientPort;
	}

	public void setClientPort(String clientPort) {
		String oldValue = this.clientPort;
		this.clientPort = clientPort;
		firePropertyChange(CLIENT_PORT, oldValue, clientPort);
	}

	public String getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(String secretKey) {
		String oldValue = this.secretKey;
		this.secretKey = secretKey;
		firePropertyChange(SECRET_KEY, oldValue, secretKey);
	}

	/**
	 * Validates the fields and reports the first error.
	 */
	@Override
	public ValidationResult validate() {
		return validate(false);
	}

	/**
	 * Validates the answer file's settings, reporting every error.
	 */
	public ValidationResult validateAll() {
		return validate(true);
	}

	/**
	 * Server and client need a host and port; on Windows the installer also needs the service
	 * account and folder, and PrizmDoc must not be installed yet.
	 */
	private ValidationResult validate(boolean silent) {
		// Trimmed values are written back to the fields without change events before any check
		// reads them.
		trimAll();
		ValidationResult vr = new ValidationResult();
		// Each call passes the result, the mode flag, a message key prefix, the value and a
		// validity test. The call order sets the order of checks: server host, server port, client
		// host, client port.
		validationUtil.checkField(vr, silent, "prizm.server.host", serverHost, validationUtil::isValidHostName);
		validationUtil.checkField(vr, silent, "prizm.server.port", serverPort, ValidationUtil::isValidPortNumber);
		validationUtil.checkField(vr, silent, "prizm.client.host", clientHost, validationUtil::isValidHostName);
		validationUtil.checkField(vr, silent, "prizm.client.port", clientPort, ValidationUtil::isValidPortNumber);
		// The service account and folder are checked only on Windows, so on other systems they may
		// stay empty.
		if (SystemUtils.IS_OS_WINDOWS) {
			// The test accepts every value, so any error for these three fields can come only from
			// checkField itself, not from a format check.
			validationUtil.checkField(vr, silent, "prizm.service.user", serviceUser, value -> true);
			validationUtil.checkField(vr, silent, "prizm.service.password", servicePassword, value -> true);
			validationUtil.checkField(vr, silent, "prizm.install.folder", installFolder, value -> true);
			// In silent mode the installed check runs on Windows even when field errors exist, so
			// the answer-file run reports everything at once. In GUI mode it runs only once the
			// fields passed.
			if ((silent || vr.isEmpty()) && validationUtil.isPrizmDocInstalled()) {
				vr.addError(rm.getMessage("prizm.already.installed"));
			}
		}
		return vr;
	}

	/**
	 * servicePassword and secretKey are left untouched, so spaces around them are kept.
	 */
	private void trimAll() {
		this.serviceUser = FalconInstallerUtil.trim(this.serviceUser);
		this.installFolder = FalconInstallerUtil.trim(this.installFolder);
		this.serverHost = FalconInstallerUtil.trim(this.serverHost);
		this.serverPort = FalconInstallerUtil.trim(this.serverPort);
		this.clientHost = FalconInstallerUtil.trim(this.clientHost);
		this.clientPort = FalconInstallerUtil.trim(this.clientPort);
	}
}
