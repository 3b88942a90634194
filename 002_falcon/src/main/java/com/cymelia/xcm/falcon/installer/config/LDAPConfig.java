/*
 * Holds the LDAP connection settings and the front web server settings that the installer fills
 * in. Each setter fires a property change under the matching name constant, which lets bound UI
 * fields follow the bean. Validation first trims the text fields, then checks each field's format
 * through the injected ValidationUtil. Only when no error has been recorded does it go on to test
 * the LDAP connection and then, if auto-configuration is on, the web server. The enums read their
 * display text through the static ResourceManager, so their toString works only after that field
 * has been injected.
 */
package com.cymelia.xcm.falcon.installer.config;

import com.google.inject.Inject;
import com.jgoodies.binding.beans.Model;
import com.jgoodies.common.base.SystemUtils;
import com.jgoodies.validation.Validatable;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.util.ValidationUtils;
import com.cymelia.xcm.falcon.installer.ui.ResourceManager;
import com.cymelia.xcm.falcon.installer.util.FalconInstallerUtil;
import com.cymelia.xcm.falcon.installer.util.ValidationUtil;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Settings of the LDAP server Falcon authenticates against and of the web server (Apache or
 * IIS) in front of Falcon.
 */
public class LDAPConfig extends Model implements Validatable {

	private static final long serialVersionUID = 1L;

	/**
	 * This field is static so that the enum constants, which have no LDAPConfig instance, can look
	 * up messages. It stays null until the injector performs static injection for this class.
	 */
	@Inject
	private static ResourceManager rm;

	/**
	 * validate uses this on every call, so an instance built with new instead of through the
	 * injector has no validator.
	 */
	@Inject
	private ValidationUtil validationUtil;

	/**
	 * These are the property names passed to firePropertyChange. Each equals its field's name, so
	 * binding code that looks properties up by name reaches the same setter.
	 */
	public static final String LDAP_HOST = "ldapHost";
	public static final String LDAP_PORT = "ldapPort";
	public static final String LDAP_SERVER_TYPE = "ldapServerType";
	public static final String ENABLE_SSL_FOR_LDAP_SERVER = "enableSSLForLDAPServer";
	public static final String ROOT_DIT = "rootDIT";
	public static final String AGENT_DN = "agentDN";
	public static final String AGENT_PASSWORD = "agentPassword";
	public static final String COORDINATOR_DN = "coordinatorDN";
	public static final String COORDINATOR_PASSWORD = "coordinatorPassword";
	public static final String COORDINATOR_USER_NAME = "coordinatorUserName";
	public static final String SITE_ADMIN_DN = "siteAdminDN";
	public static final String WEB_SERVER_TYPE = "webServerType";
	public static final String WEB_SERVER_VERSION = "webServerVersion";
	public static final String WEB_SERVER_HOST = "webServerHost";
	public static final String WEB_SERVER_PORT = "webServerPort";
	public static final String WEB_SERVER_HOME = "webServerHome";
	public static final String ENABLE_SSL_FOR_WEB_SERVER = "enableSSLForWebServer";
	public static final String ENABLE_AUTO_CFG_FOR_WEB_SERVER = "enableAutoCfgForWebServer";
	public static final String AUTH_TYPE = "authType";

	/** The web server in front of Falcon. */
	public enum WebServerType {
		APACHE, IIS;

		@Override
		public String toString() {
			// The message key is built from the lowercased constant name; for example IIS looks up
			// web.server.type.iis.
			return rm.getMessage("web.server.type." + name().toLowerCase());
		}
	}

	/** The supported Apache versions. */
	public enum WebServerVersion {
		APACHE_2_2("2.2"),
		APACHE_2_4("2.4");

		private final String version;

		private WebServerVersion(String version) {
			this.version = version;
		}

		public String getVersion() {
			return version;
		}

		@Override
		public String toString() {
			return version;
		}

		/**
		 * @return the version written as "2.2" or "2.4", null if not supported
		 */
		public static WebServerVersion valueByVersion(String version) {
			// This is a linear scan comparing the exact text. For example "2.4" gives APACHE_2_4,
			// while "2.4.0" or null gives null.
			for (WebServerVersion wsVersion : values()) {
				if (wsVersion.version.equals(version)) {
					return wsVersion;
				}
			}
			return null;
		}

		/**
		 * @return the supported versions, as "2.2, 2.4"
		 */
		public static String getSupportedApacheVersionsAsString() {
			// Versions are joined in declaration order, so a new constant appears in this text
			// without any further change.
			return Arrays.stream(values()).map(WebServerVersion::getVersion).collect(Collectors.joining(", "));
		}
	}

	/** The kind of LDAP server. */
	public enum LDAPServerType {
		ACTIVE_DIRECTORY, APACHE_DIRECTORY;

		@Override
		public String toString() {
			// For example ACTIVE_DIRECTORY looks up ldap.server.type.active_directory.
			return rm.getMessage("ldap.server.type." + name().toLowerCase());
		}
	}

	/** How the web server authenticates users. */
	public enum AuthType {
		/**
		 * Unlike the other enums, AuthType has no localized text and prints its constant name.
		 */
		UNKNOWN, BASIC, FORM
	}

	/**
	 * Text fields start as empty strings rather than null. The defaults are Active Directory,
	 * Apache 2.4 and BASIC authentication, with both SSL flags and auto-configuration off.
	 */
	private String ldapHost = "";
	private String ldapPort = "";
	private LDAPServerType ldapServerType = LDAPServerType.ACTIVE_DIRECTORY;
	private boolean enableSSLForLDAPServer;
	private String rootDIT = "";
	private String agentDN = "";
	private String agentPassword = "";
	private String coordinatorDN = "";
	private String coordinatorPassword = "";
	private String coordinatorUserName = "";
	private String siteAdminDN = "";
	private WebServerType webServerType = WebServerType.APACHE;
	private WebServerVersion webServerVersion = WebServerVersion.APACHE_2_4;
	private String webServerHost = "";
	private String webServerPort = "";
	private String webServerHome = "";
	private boolean enableSSLForWebServer;
	private boolean enableAutoCfgForWebServer;
	private AuthType authType = AuthType.BASIC;

	public String getLdapHost() {
		return ldapHost;
	}

	public void setLdapHost(String ldapHost) {
		// Each setter captures the old value, stores the new one and only then fires, so a
		// listener that reads the getter during the event sees the new value.
		String oldValue = this.ldapHost;
		this.ldapHost = ldapHost;
		firePropertyChange(LDAP_HOST, oldValue, ldapHost);
	}

	public String getLdapPort() {
		return ldapPort;
	}

	public void setLdapPort(String ldapPort) {
		String oldValue = this.ldapPort;
		this.ldapPort = ldapPort;
		firePropertyChange(LDAP_PORT, oldValue, ldapPort);
	}

	public LDAPServerType getLdapServerType() {
		return ldapServerType;
	}

	public void setLdapServerType(LDAPServerType ldapServerType) {
		LDAPServerType oldValue = this.ldapServerType;
		this.ldapServerType = ldapServerType;
		firePropertyChange(LDAP_SERVER_TYPE, oldValue, ldapServerType);
	}

	public boolean isEnableSSLForLDAPServer() {
		return enableSSLForLDAPServer;
	}

	public void setEnableSSLForLDAPServer(boolean enableSSLForLDAPServer) {
		boolean oldValue = this.enableSSLForLDAPServer;
		this.enableSSLForLDAPServer = enableSSLForLDAPServer;
		firePropertyChange(ENABLE_SSL_FOR_LDAP_SERVER, oldValue, enableSSLForLDAPServer);
	}

	public String getRootDIT() {
		return rootDIT;
	}

	public void setRootDIT(String rootDIT) {
		String oldValue = this.rootDIT;
		this.rootDIT = rootDIT;
		firePropertyChange(ROOT_DIT, oldValue, rootDIT);
	}

	public String getAgentDN() {
		return agentDN;
	}

	public void setAgentDN(String agentDN) {
		String oldValue = this.agentDN;
		this.agentDN = agentDN;
		firePropertyChange(AGENT_DN, oldValue, agentDN);
	}

	public String getAgentPassword() {
		return agentPassword;
	}

	public void setAgentPassword(String agentPassword) {
		String oldValue = this.agentPassword;
		this.agentPassword = agentPassword;
		firePropertyChange(AGENT_PASSWORD, oldValue, agentPassword);
	}

	public String getCoordinatorDN() {
		return coordinatorDN;
	}

	public void setCoordinatorDN(String coordinatorDN) {
		String oldValue = this.coordinatorDN;
		this.coordinatorDN = coordinatorDN;
		firePropertyChange(COORDINATOR_DN, oldValue, coordinatorDN);
	}

	public String getCoordinatorPassword() {
		return coordinatorPassword;
	}

	public void setCoordinatorPassword(String coordinatorPassword) {
		String oldValue = this.coordinatorPassword;
		this.coordinatorPassword = coordinatorPassword;
		firePropertyChange(COORDINATOR_PASSWORD, oldValue, coordinatorPassword);
	}

	/**
	 * @return the coordinator's user name, read from the LDAP server by the property mapping
	 */
	public String getCoordinatorUserName() {
		return coordinatorUserName;
	}

	public void setCoordinatorUserName(String coordinatorUserName) {
		String oldValue = this.coordinatorUserName;
		this.coordinatorUserName = coordinatorUserName;
		firePropertyChange(COORDINATOR_USER_NAME, oldValue, coordinatorUserName);
	}

	public String getSiteAdminDN() {
		return siteAdminDN;
	}

	public void setSiteAdminDN(String siteAdminDN) {
		String oldValue = this.siteAdminDN;
		this.siteAdminDN = siteAdminDN;
		firePropertyChange(SITE_ADMIN_DN, oldValue, siteAdminDN);
	}

	public WebServerType getWebServerType() {
		return webServerType;
	}

	public void setWebServerType(WebServerType webServerType) {
		WebServerType oldValue = this.webServerType;
		this.webServerType = webServerType;
		firePropertyChange(WEB_SERVER_TYPE, oldValue, webServerType);
	}

	public WebServerVersion getWebServerVersion() {
		return webServerVersion;
	}

	public void setWebServerVersion(WebServerVersion webServerVersion) {
		WebServerVersion oldValue = this.webServerVersion;
		this.webServerVersion = webServerVersion;
		firePropertyChange(WEB_SERVER_VERSION, oldValue, webServerVersion);
	}

	public String getWebServerHost() {
		return webServerHost;
	}

	public void setWebServerHost(String webServerHost) {
		String oldValue = this.webServerHost;
		this.webServerHost = webServerHost;
		firePropertyChange(WEB_SERVER_HOST, oldValue, webServerHost);
	}

	public String getWebServerPort() {
		return webServerPort;
	}

	public void setWebServerPort(String webServerPort) {
		String oldValue = this.webServerPort;
		this.webServerPort = webServerPort;
		firePropertyChange(WEB_SERVER_PORT, oldValue, webServerPort);
	}

	/**
	 * @return the Apache installation directory
	 */
	public String getWebServerHome() {
		return webServerHome;
	}

	public void setWebServerHome(String webServerHome) {
		String oldValue = this.webServerHome;
		this.webServerHome = webServerHome;
		firePropertyChange(WEB_SERVER_HOME, oldValue, webServerHome);
	}

	public boolean isEnableSSLForWebServer() {
		return enableSSLForWebServer;
	}

	public void setEnableSSLForWebServer(boolean enableSSLForWebServer) {
		boolean oldValue = this.enableSSLForWebServer;
		this.enableSSLForWebServer = enableSSLForWebServer;
		firePropertyChange(ENABLE_SSL_FOR_WEB_SERVER, oldValue, enableSSLForWebServer);
	}

	/**
	 * @return true if the installer configures, starts and stops the web server itself
	 */
	public boolean isEnableAutoCfgForWebServer() {
		return enableAutoCfgForWebServer;
	}

	public void setEnableAutoCfgForWebServer(boolean enableAutoCfgForWebServer) {
		boolean oldValue = this.enableAutoCfgForWebServer;
		this.enableAutoCfgForWebServer = enableAutoCfgForWebServer;
		firePropertyChange(ENABLE_AUTO_CFG_FOR_WEB_SERVER, oldValue, enableAutoCfgForWebServer);
	}

	public AuthType getAuthType() {
		return authType;
	}

	public void setAuthType(AuthType authType) {
		AuthType oldValue = this.authType;
		this.authType = authType;
		firePropertyChange(AUTH_TYPE, oldValue, authType);
	}

	/**
	 * @return the Linux distribution of the Apache installation: 1 Ubuntu (an apache2
	 *         directory), 2 CentOS; 0 when not on Linux
	 */
	public int getLINUXDist() {
		// Off Linux the result is 0 whatever the home is.
		if (!SystemUtils.IS_OS_LINUX) {
			return 0;
		}
		// For example a home of /etc/apache2 gives 1, /etc/httpd gives 2, and a null home also
		// gives 2.
		return (webServerHome != null && webServerHome.contains("apache2")) ? 1 : 2;
	}

	/**
	 * Validates the fields and reports the first error; then connects to the LDAP server and,
	 * when the installer configures the web server, checks that it is stopped and its port free.
	 */
	@Override
	public ValidationResult validate() {
		return validate(false);
	}

	/**
	 * Validates the answer file's settings, reporting every field error, then as validate().
	 */
	public ValidationResult validateAll() {
		return validate(true);
	}

	private ValidationResult validate(boolean silent) {
		// Trimming assigns the fields directly, without the setters, so removing whitespace here
		// fires no property change events and bound views are not told about it.
		trimAll();
		ValidationResult vr = new ValidationResult();
		// Each check gets a message key, the current value and a predicate: some predicates are
		// instance methods of the injected validator, others are static. The two password
		// predicates accept every value.
		validationUtil.checkField(vr, silent, "ldap.host", ldapHost, validationUtil::isValidHostName);
		validationUtil.checkField(vr, silent, "ldap.port", ldapPort, ValidationUtil::isValidPortNumber);
		validationUtil.checkField(vr, silent, "ldap.root.dit", rootDIT, validationUtil::isValidDN);
		validationUtil.checkField(vr, silent, "ldap.agent.dn", agentDN, validationUtil::isValidDN);
		validationUtil.checkField(vr, silent, "ldap.agent.password", agentPassword, value -> true);
		validationUtil.checkField(vr, silent, "ldap.coordinator.dn", coordinatorDN, validationUtil::isValidDN);
		validationUtil.checkField(vr, silent, "ldap.coordinator.password", coordinatorPassword, value -> true);
		validationUtil.checkField(vr, silent, "ldap.site.admin.dn", siteAdminDN, validationUtil::isValidDN);
		validationUtil.checkField(vr, silent, "ldap.web.server.host", webServerHost, validationUtil::isValidIPOrDomainName);
		validationUtil.checkField(vr, silent, "ldap.web.server.port", webServerPort, ValidationUtil::isValidPortNumber);
		// The home directory is checked only for Apache; for IIS it is neither format-checked nor
		// tested for write access.
		if (WebServerType.APACHE.equals(webServerType)) {
			validationUtil.checkField(vr, silent, "ldap.web.server.home", webServerHome, validationUtil::isValidApacheHome);
			// In silent mode the write test runs whatever errors came before; interactively it
			// runs only while no error has been recorded. It also needs auto-configuration on and
			// a non-empty home. For example, an interactive run that already reported a bad port
			// never tests whether the home is writable.
			if ((silent || vr.isEmpty()) && enableAutoCfgForWebServer && ValidationUtils.hasMinimumLength(webServerHome, 1)
					&& !validationUtil.isApacheHomeWritable(webServerHome)) {
				vr.addError(rm.getMessage("ldap.web.server.home.not.writable"));
			}
		}
		// The LDAP connection is tried only after every field check has passed, so a malformed
		// host or port never reaches the network.
		if (vr.isEmpty()) {
			vr.addAllFrom(validationUtil.validateLDAPConnection(this));
		}
		// The web server checks need a clean result so far, which includes a successful LDAP
		// connection, and auto-configuration switched on.
		if (vr.isEmpty() && enableAutoCfgForWebServer) {
			vr.addAllFrom(validationUtil.validateWebServerConfig(this));
		}
		return vr;
	}

	/**
	 * Passwords are not trimmed, so any leading or trailing spaces in them are kept as entered,
	 * while every other text field loses its surrounding whitespace before it is checked.
	 */
	private void trimAll() {
		this.ldapHost = FalconInstallerUtil.trim(this.ldapHost);
		this.ldapPort = FalconInstallerUtil.trim(this.ldapPort);
		this.rootDIT = FalconInstallerUtil.trim(this.rootDIT);
		this.agentDN = FalconInstallerUtil.trim(this.agentDN);
		this.coordinatorDN = FalconInstallerUtil.trim(this.coordinatorDN);
		this.siteAdminDN = FalconInstallerUtil.trim(this.siteAdminDN);
		this.webServerHost = FalconInstallerUtil.trim(this.webServerHost);
		this.webServerPort = FalconInstallerUtil.trim(this.webServerPort);
		this.webServerHome = FalconInstallerUtil.trim(this.webServerHome);
	}
}
