package com.cymelia.xcm.falcon.installer.util;

import com.cymelia.xcm.falcon.installer.config.ConfigurationFile;

import java.io.File;

/**
 * Locations and switches of the Falcon installer. Paths are under the installer's
 * directory unless they belong to a product installed elsewhere.
 */
public class InstallerConstants {

	/** Development mode pre-fills the pages and keeps the sensitive XML files; always off in a release. */
	public static final boolean DEVELOPMENT_MODE = false;

	public static final String INSTALL_DIR = ConfigurationFile.INSTALL_DIR;
	public static final String TOMCAT_HOME = ConfigurationFile.TOMCAT_HOME;
	public static final String WEBAPPS_PATH = TOMCAT_HOME + File.separator + "webapps";

	/** Directories of the mod_jk modules, with a trailing separator: the module file name is appended. */
	public static final String MOD_JK_APACHE_2_2 = TOMCAT_HOME + File.separator + "bin" + File.separator + "native"
			+ File.separator + "apache2.2" + File.separator;
	public static final String MOD_JK_APACHE_2_4 = TOMCAT_HOME + File.separator + "bin" + File.separator + "native"
			+ File.separator + "apache2.4" + File.separator;

	public static final String FALCON_APACHE_HTDOCS = INSTALL_DIR + File.separator + "apache" + File.separator + "htdocs";

	/** Authentication type ("basic" or "form") for Apache 2.4, from the system property http.auth.type. */
	public static final String HTTP_AUTH_TYPE = System.getProperty("http.auth.type", "");

	public static final String INSTALLER_LOG = INSTALL_DIR + File.separator + "logs" + File.separator + "FalconInstaller.log";

	/** The trust store the LDAP server's certificate must be imported into for LDAPS. */
	public static final String TRUSTED_KEYSTORE = System.getProperty("javax.net.ssl.trustStore",
			System.getProperty("java.home") + File.separator + "lib" + File.separator + "security" + File.separator + "cacerts");

	/** ISAPI redirector (IIS bridge) files. */
	public static final String IIS_BRIDGE_DIR = INSTALL_DIR + File.separator + "iis";
	public static final String IIS_WEB_CONFIG = IIS_BRIDGE_DIR + File.separator + "web.config";
	public static final String WORKER_MOUNT_PROPERTIES = IIS_BRIDGE_DIR + File.separator + "conf" + File.separator
			+ "uriworkermap.properties";

	/** Directory of the Visual C++ runtime installers (vcredist_*.exe). */
	public static final String VCLIB_PATH = INSTALL_DIR + File.separator + "vclib";

	public static final String SQLEXPRESS_INSTALLER_FILE_DIR = INSTALL_DIR + File.separator + "sqlexpress";
	public static final String SQLEXPRESS_INSTALLER_FILE = SQLEXPRESS_INSTALLER_FILE_DIR + File.separator + "SQLEXPR_x64_ENU.exe";
	/** Directory the SQL Express package is extracted to. */
	public static final String SQLEXPRESS_INSTALL_DIR = SQLEXPRESS_INSTALLER_FILE_DIR + File.separator + "setup";
	public static final String SQLEXPRESS_SETUP_FILE = SQLEXPRESS_INSTALL_DIR + File.separator + "setup.exe";

	/** PrizmDoc client: Windows installer and Linux RPMs, then the places PrizmDoc Application Services installs to on Linux. */
	public static final String PRIZM_CLIENT_INSTALLER_FILE_DIR = INSTALL_DIR + File.separator + "prizmdoc";
	public static final String PRIZM_CLIENT_WINDOWS_INSTALLER_FILE = PRIZM_CLIENT_INSTALLER_FILE_DIR + File.separator
			+ "PrizmDocClient.exe";
	public static final String PRIZM_CLIENT_LINUX_YML_DIR = "/usr/share/prizm/pas";
	public static final String PRIZM_CLIENT_START_SCRIPT = "/usr/share/prizm/scripts/pas.sh start";
	public static final String PRIZM_CLIENT_RESTART_SCRIPT = "/usr/share/prizm/scripts/pas.sh restart";
	public static final String PRIZM_CLIENT_AUTO_START_SCRIPT = "/etc/init.d/pas";

	private InstallerConstants() {
	}
}
