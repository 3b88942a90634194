/*
 * Writes Apache httpd configuration so that Apache forwards requests to Tomcat through mod_jk and
 * authenticates users against an LDAP server. The entry point update() picks a branch by operating
 * system and, on Linux, by a distribution number, then calls the create and update methods in a
 * fixed order. Each of those methods takes a directory and file name from osspHelper, joins them
 * under the web server home, builds new content with a matching get method, backs up any existing
 * file, and writes the result. The content is either a resource template filled in with
 * MessageFormat or the existing file's lines rewritten. All methods share the LDAP config and the
 * two context roots, which the constructor reads once.
 */
package com.cymelia.xcm.falcon.installer.config;

import com.jgoodies.common.base.SystemUtils;
import com.cymelia.xcm.falcon.installer.util.FalconInstallException;
import com.cymelia.xcm.falcon.installer.util.FalconInstallerUtil;
import com.cymelia.xcm.falcon.installer.util.InstallerConstants;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class does the changes in the Apache configuration to make Apache work with Falcon
 * and the specified LDAP Server
 */
public class ApacheConfigManager implements ConfigurationFile {

	private static final Logger logger = Logger.getLogger(ApacheConfigManager.class.getName());

	/**
	 * Resource paths of the templates read by FalconInstallerUtil.readResourceFile and filled in
	 * with MessageFormat. Their {n} placeholders must match the order of the argument arrays built
	 * in the get methods below. MessageFormat treats a single quote as an escape character, so a
	 * literal quote in a template has to be doubled.
	 */
	public static final String CENTOS_HTTPD_FALCON_FILE_TEMPLATE = "/templates/httpd-falcon-centos.ftl";
	public static final String CENTOS_HTTPD_LDAP_FILE_TEMPLATE_BASIC = "/templates/httpd-ldap-centos-basic.ftl";
	public static final String CENTOS_HTTPD_LDAP_FILE_TEMPLATE_FORM = "/templates/httpd-ldap-centos-form.ftl";
	public static final String WINDOWS_HTTPD_FALCON_FILE_TEMPLATE = "/templates/httpd-falcon-windows.ftl";
	public static final String WINDOWS_HTTPD_LDAP_FILE_TEMPLATE_2_2 = "/templates/httpd_ldap_2_2.ftl";
	public static final String WINDOWS_HTTPD_LDAP_FILE_TEMPLATE_2_4_BASIC = "/templates/httpd_ldap_2_4_basic.ftl";
	public static final String WINDOWS_HTTPD_LDAP_FILE_TEMPLATE_2_4_FORM = "/templates/httpd_ldap_2_4_form.ftl";
	public static final String UBUNTU_HTTPD_LDAP_FILE_TEMPLATE = "/templates/httpd-ldap-ubuntu.ftl";
	public static final String UBUNTU_HTTPD_SITES_ENABLED_FILE_TEMPLATE = "/templates/000-default.ftl";

	/**
	 * Used only to find closing </VirtualHost> lines. It is lowercased before comparison, so the
	 * tag is matched in any case.
	 */
	public static final String VIRTUAL_HOST = "VirtualHost";

	/**
	 * Module files in mods-available that addModulesForUbuntu links into mods-enabled. jk.load is
	 * also rewritten in place by editJKModuleForUbuntu.
	 */
	private static final String APACHE_UBUNTU_LDAP_LOAD_FILE = "ldap.load";
	private static final String APACHE_UBUNTU_AUTHNZ_LDAP_LOAD_FILE = "authnz_ldap.load";
	private static final String APACHE_UBUNTU_JK_LOAD = "jk.load";
	private static final String APACHE_UBUNTU_JK_CONF = "jk.conf";

	/**
	 * Static and shared by every instance. It supplies the directory names, file names and module
	 * file names, looked up by keys prefixed with windows, centos or ubuntu.
	 */
	private static OSSpecificPropertyHelper osspHelper = OSSpecificPropertyHelper.getInstance();

	private LDAPConfig ldapConfig;
	/**
	 * Both context roots are trimmed, and null is replaced by an empty string. Later isEmpty
	 * checks rely on this. Without it, MessageFormat would write the text "null" into the JkMount
	 * directives.
	 */
	private String falconContextRoot;
	private String connectKeyContextRoot;
	/**
	 * Inserted as the attribute part ({3}) of every LDAP URL built here.
	 */
	private String userIdentifier;

	/**
	 * Maps each Apache module to its shared-object file name. A config line containing that name
	 * has all of its '#' characters removed, which turns a commented-out LoadModule line into an
	 * active one. Lines are lowercased before the search, and every name here is already
	 * lowercase.
	 */
	private static enum ApacheRequiredModule {
		modRequest("mod_request.so"), modSessionCrypto("mod_session_crypto.so"), 
		modSessionCookie("mod_session_cookie.so"), modSession("mod_session.so"), 
		modAuthForm("mod_auth_form.so"), modSSL("mod_ssl.so"), modAuthnzLDAP("mod_authnz_ldap.so"), 
		modAuthnAlias("mod_authn_alias.so"), modLDAP("mod_ldap.so");

		private String moduleName;

		ApacheRequiredModule(String moduleName) {
			this.moduleName = moduleName;
		}

		public String getModuleName() {
			return this.moduleName;
		}

		/**
		 * Returns a new mutable set on each call, so a caller can remove modSSL without affecting
		 * other callers. For FORM the set holds all nine modules. For any other auth type,
		 * including null, it holds the four left after removing the five request, session and form
		 * modules: modSSL, modAuthnzLDAP, modAuthnAlias and modLDAP.
		 */
		public static EnumSet<ApacheRequiredModule> getRequiredModules(LDAPConfig.AuthType authType) {
			if (LDAPConfig.AuthType.FORM.equals(authType)) {
				return EnumSet.allOf(ApacheRequiredModule.class);
			} else {
				return EnumSet.complementOf(EnumSet.of(modRequest, modSessionCrypto, modSessionCookie, modSession, modAuthForm));
			}
		}

		/**
		 * These are the four session and form modules that the CentOS session config must enable.
		 * modRequest is left out because getCentOSUpdatedBaseConf handles it in a different file.
		 */
		public static EnumSet<ApacheRequiredModule> getRequiredFormAuthModules() {
			return EnumSet.of(modSessionCrypto, modSessionCookie, modSession, modAuthForm);
		}
	};

	public ApacheConfigManager(FalconInstallerConfig fiConfig) {
		this.ldapConfig = fiConfig.getLdapConfig();
		this.falconContextRoot = fiConfig.getTomcatConfig().getFalconContextRoot();
		this.falconContextRoot = (this.falconContextRoot == null) ? "" : this.falconContextRoot.trim();

		this.connectKeyContextRoot = fiConfig.getTomcatConfig().getConnectkeyContextRoot();
		this.connectKeyContextRoot = (this.connectKeyContextRoot == null) ? "" : this.connectKeyContextRoot.trim();

		this.userIdentifier = fiConfig.getLDAPPropertyMappingConfig().getUserName();
	}	

	/**
	 * The new lines are computed from the current file before the backup is taken.
	 * Files.readAllLines in getUbuntuUpdatedSSLConf throws if the file is absent, so nothing is
	 * backed up or written in that case. After the write, ln -fs creates or replaces the link in
	 * the enabled directory, so a rerun keeps a single link.
	 */
	public void updateUbuntuSSLConf() throws IOException {
		String sslConfigFileDir = osspHelper.getValue("ubuntu.apache.ssl.conf.file.available.dir");
		String sslConfigFile = osspHelper.getValue("ubuntu.apache.ssl.conf.file");

		Path sslConfigFilePath = Paths.get(this.ldapConfig.getWebServerHome(), sslConfigFileDir, sslConfigFile);
		logger.log(Level.INFO, "Updating file..." + sslConfigFilePath);

		List<String> newSSLConfLines = this.getUbuntuUpdatedSSLConf(sslConfigFilePath);
		if (sslConfigFilePath.toFile().exists()) {
			FalconInstallerUtil.backupFile(sslConfigFile, Paths.get(this.ldapConfig.getWebServerHome(), sslConfigFileDir));
		}

		Files.write(sslConfigFilePath, newSSLConfLines, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
		logger.log(Level.INFO, "############# SSL config file updated for Apache #############");

		// create symlink into the enabled dir
		FalconInstallerUtil.executeCommand("ln -fs " + sslConfigFilePath + " " + Paths.get(this.ldapConfig.getWebServerHome(),
				osspHelper.getValue("ubuntu.apache.ssl.conf.file.enabled.dir"), sslConfigFile));
	}	

	/**
	 * Follows the same read, back up and truncate-and-write steps as updateUbuntuSSLConf, but
	 * targets the conf.d directory and creates no symlink. WRITE without CREATE means the file
	 * must already exist.
	 */
	public void updateCentOSSSLConf() throws IOException {
		String sslConfigFileDir = osspHelper.getValue("centos.apache.conf.d.path");
		String sslConfigFile = osspHelper.getValue("centos.apache.ssl.conf.file");

		Path sslConfigFilePath = Paths.get(this.ldapConfig.getWebServerHome(), sslConfigFileDir, sslConfigFile);
		logger.log(Level.INFO, "Updating file..." + sslConfigFilePath);

		List<String> newSSLConfLines = this.getCentOSUpdatedSSLConf(sslConfigFilePath);
		if (sslConfigFilePath.toFile().exists()) {
			FalconInstallerUtil.backupFile(sslConfigFile, Paths.get(this.ldapConfig.getWebServerHome(), sslConfigFileDir));
		}

		Files.write(sslConfigFilePath, newSSLConfLines, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
		logger.log(Level.INFO, "############# SSL config file updated for Apache - CentOS #############");
	}

	/**
	 * Follows the same steps for the Windows SSL file. The JkMount lines come from
	 * getWindowsUpdatedSSLConf. update() calls this only when SSL is enabled for the web server.
	 */
	public void updateWindowsSSLConf() throws IOException {
		String sslConfigFileDir = osspHelper.getValue("windows.apache.ssl.conf.file.dir");
		String sslConfigFile = osspHelper.getValue("windows.apache.ssl.conf.file");

		Path sslConfigFilePath = Paths.get(this.ldapConfig.getWebServerHome(), sslConfigFileDir, sslConfigFile);
		logger.log(Level.INFO, "Updating file..." + sslConfigFilePath);

		List<String> newSSLConfLines = this.getWindowsUpdatedSSLConf(sslConfigFilePath);
		if (sslConfigFilePath.toFile().exists()) {
			FalconInstallerUtil.backupFile(sslConfigFile, Paths.get(this.ldapConfig.getWebServerHome(), sslConfigFileDir));
		}

		Files.write(sslConfigFilePath, newSSLConfLines, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
		logger.log(Level.INFO, "############# SSL config file updated for Apache #############");
	}

	/**
	 * The content comes entirely from a template and not from the existing file. Files.copy with
	 * REPLACE_EXISTING therefore creates the file if it is missing and overwrites it otherwise.
	 * getBytes() encodes with the platform default charset.
	 */
	public void createWindowsFalconConf() throws IOException, URISyntaxException {
		String falconConfigFileDir = osspHelper.getValue("windows.apache.falcon.conf.file.dir");
		String falconConfigFile = osspHelper.getValue("windows.apache.falcon.conf.file");
		Path falconConfigFilePath = Paths.get(this.ldapConfig.getWebServerHome(), falconConfigFileDir, falconConfigFile);

		logger.log(Level.INFO, "Updating file..." + falconConfigFilePath);
		String formattedLine = this.getWindowsFalconConf();

		if (falconConfigFilePath.toFile().exists()) {
			FalconInstallerUtil.backupFile(falconConfigFile, Paths.get(this.ldapConfig.getWebServerHome(), falconConfigFileDir));
		}
		Files.copy(new ByteArrayInputStream(formattedLine.getBytes()), falconConfigFilePath, StandardCopyOption.REPLACE_EXISTING);

		logger.log(Level.INFO, "############# Falcon config file updated for Apache - Windows #############");
	}

	/**
	 * Generates the LDAP include file from the version- and auth-specific template, replacing any
	 * earlier copy after backing it up. It must exist before Apache restarts, because
	 * updateWindowsHttpdConf adds an include line pointing at it.
	 */
	public void createWindowsLDAPConf() throws IOException {
		String ldapConfigFileDir = osspHelper.getValue("windows.apache.ldap.conf.file.dir");
		String ldapConfigFile = osspHelper.getValue("windows.apache.ldap.conf.file");
		Path ldapConfigFilePath = Paths.get(this.ldapConfig.getWebServerHome(), ldapConfigFileDir, ldapConfigFile);

		logger.log(Level.INFO, "Updating file..." + ldapConfigFilePath);
		String ldapConf = this.getWindowsLDAPConf();

		if (ldapConfigFilePath.toFile().exists()) {
			FalconInstallerUtil.backupFile(ldapConfigFile, Paths.get(this.ldapConfig.getWebServerHome(), ldapConfigFileDir));
		}
		Files.copy(new ByteArrayInputStream(ldapConf.getBytes()), ldapConfigFilePath, StandardCopyOption.REPLACE_EXISTING);

		logger.log(Level.INFO, "############# LDAP config file updated for Apache - Windows #############");
	}

	/**
	 * Rewrites httpd.conf in place so that it enables the required modules and ends with the
	 * Falcon include block. No success message is logged.
	 */
	public void updateWindowsHttpdConf() throws IOException {
		String httpdConfigFileDir = osspHelper.getValue("windows.apache.httpd.conf.file.dir");
		String httpdConfigFile = osspHelper.getValue("windows.apache.httpd.conf.file");
		Path httpdConfigFilePath = Paths.get(this.ldapConfig.getWebServerHome(), httpdConfigFileDir, httpdConfigFile);

		logger.log(Level.INFO, "Updating file..." + httpdConfigFilePath);
		List<String> newHttpdLines = this.getWindowsUpdatedHttpdConf(httpdConfigFilePath);

		if (httpdConfigFilePath.toFile().exists()) {
			FalconInstallerUtil.backupFile(httpdConfigFile, Paths.get(this.ldapConfig.getWebServerHome(), httpdConfigFileDir));
		}

		Files.write(httpdConfigFilePath, newHttpdLines, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
	}

	/**
	 * Called from update() only for FORM authentication on CentOS. It uncomments the mod_request
	 * line in the modules base file.
	 */
	public void updateCentOSBaseConf() throws IOException {
		String baseConfigFile = osspHelper.getValue("centos.apache.base.conf.file");
		String confModuleDir = osspHelper.getValue("centos.apache.conf.modules.d.path");

		Path baseConfigFilePath = Paths.get(this.ldapConfig.getWebServerHome(), confModuleDir, baseConfigFile);
		logger.log(Level.INFO, "Updating file..." + baseConfigFilePath);

		List<String> newBaseLines = this.getCentOSUpdatedBaseConf(baseConfigFilePath);
		if (baseConfigFilePath.toFile().exists()) {
			FalconInstallerUtil.backupFile(baseConfigFile, Paths.get(this.ldapConfig.getWebServerHome(), confModuleDir));
		}

		Files.write(baseConfigFilePath, newBaseLines, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
	}

	/**
	 * Called from update() only for FORM authentication on CentOS, together with
	 * updateCentOSBaseConf. It uncomments the session and form module lines.
	 */
	public void updateCentOSSessionConf() throws IOException {
		String sessionConfigFile = osspHelper.getValue("centos.apache.session.conf.file");
		String confModuleDir = osspHelper.getValue("centos.apache.conf.modules.d.path");

		Path sessionConfigFilePath = Paths.get(this.ldapConfig.getWebServerHome(), confModuleDir, sessionConfigFile);
		logger.log(Level.INFO, "Updating file..." + sessionConfigFilePath);

		List<String> newConfLines = this.getCentOSUpdatedSessionConf(sessionConfigFilePath);
		if (sessionConfigFilePath.toFile().exists()) {
			FalconInstallerUtil.backupFile(sessionConfigFile, Paths.get(this.ldapConfig.getWebServerHome(), confModuleDir));
		}

		Files.write(sessionConfigFilePath, newConfLines, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
	}

	/**
	 * Links the LDAP, authnz LDAP and mod_jk files from mods-available into mods-enabled under the
	 * web server home. The -f flag replaces existing links, so reruns do not fail. It must run
	 * before editJKModuleForUbuntu, which opens the linked jk.load.
	 */
	private void addModulesForUbuntu() {
		String apacheModsEnabledDir = this.ldapConfig.getWebServerHome() + File.separator + "mods-enabled";
		String apacheModsAvailableDir = this.ldapConfig.getWebServerHome() + File.separator + "mods-available";
		FalconInstallerUtil.executeCommand("ln -fs " + apacheModsAvailableDir + File.separator + APACHE_UBUNTU_LDAP_LOAD_FILE + " " +
				apacheModsEnabledDir + File.separator + APACHE_UBUNTU_LDAP_LOAD_FILE);
		FalconInstallerUtil.executeCommand("ln -fs " + apacheModsAvailableDir + File.separator + APACHE_UBUNTU_AUTHNZ_LDAP_LOAD_FILE + " " +
				apacheModsEnabledDir + File.separator + APACHE_UBUNTU_AUTHNZ_LDAP_LOAD_FILE);
		FalconInstallerUtil.executeCommand("ln -fs " + apacheModsAvailableDir + File.separator + APACHE_UBUNTU_JK_LOAD + " " +
				apacheModsEnabledDir + File.separator + APACHE_UBUNTU_JK_LOAD);
		FalconInstallerUtil.executeCommand("ln -fs " + apacheModsAvailableDir + File.separator + APACHE_UBUNTU_JK_CONF + " " +
				apacheModsEnabledDir + File.separator + APACHE_UBUNTU_JK_CONF);
	}

	/**
	 * Disables any active LoadModule line for the stock mod_jk.so. It appends a LoadModule line
	 * for the module bundled under the Tomcat home unless an active line for it already exists, so
	 * a second run adds no duplicate. Any '#' anywhere on a line counts as commented out.
	 */
	private void editJKModuleForUbuntu() throws IOException {
		String filePath = this.ldapConfig.getWebServerHome() + File.separator + "mods-enabled" + File.separator + APACHE_UBUNTU_JK_LOAD;
		logger.log(Level.INFO, "Updating file..." + filePath);

		File file = new File(filePath);
		BufferedReader input =  new BufferedReader(new FileReader(file));
		String line = null;
		boolean isPresent = false;
		List<String> list = new ArrayList<String>();
		while (( line = input.readLine()) != null) {
			// The text "mod_jk.so" is not a substring of "mod_jk_u14_x64.so". The bundled module's
			// own line is therefore never commented out here.
			if (line.contains("mod_jk.so") && line.contains("#") == false) {
				logger.log(Level.INFO, "Contains LoadModule jk_module mod_jk.so. Commenting it.");
				line = "#" + line;
			}
			// readLine strips line terminators, so each line gets a newline back before it is
			// stored. The appended LoadModule line gets none and ends the file without one.
			list.add(line + "\n");
		}
		for (String check : list) {
			if (check.contains("mod_jk_u14_x64.so") && check.contains("#") == false) {
				isPresent = true;
			}
		}
		if (isPresent == false) {
			list.add("LoadModule jk_module " + InstallerConstants.TOMCAT_HOME + File.separator + "bin"
					+ File.separator + "native" + File.separator + "apache2.4" + File.separator + "mod_jk_u14_x64.so");
		}
		// FileWriter truncates the file. That is only safe because every line was already read
		// into the list above.
		FileWriter out = new FileWriter(file.getAbsolutePath());
		String[] lines = list.toArray(new String[0]);
		for (int i=0; i < lines.length; i++) {
			out.write(lines[i]);
		}
		out.close();
		input.close();
	}

	/**
	 * Used only when SSL is disabled for the web server. In that case the JkMount directives go
	 * into this site file instead of the SSL config. The generated file is linked into the
	 * sites-enabled directory with ln -fs.
	 */
	private void createUbuntuSitesEnabledConf() throws IOException {
		String sitesConfigFileDir = osspHelper.getValue("ubuntu.apache.sites.conf.file.available.dir");
		String sitesConfigFile = osspHelper.getValue("ubuntu.apache.sites.conf.file");

		Path sitesConfigFilePath = Paths.get(this.ldapConfig.getWebServerHome(), sitesConfigFileDir, sitesConfigFile);

		logger.log(Level.INFO, "Updating file..." + sitesConfigFilePath);
		String formattedLine = this.getUbuntuSitesEnabledConf();

		if (sitesConfigFilePath.toFile().exists()) {
			FalconInstallerUtil.backupFile(sitesConfigFile, Paths.get(this.ldapConfig.getWebServerHome(), sitesConfigFileDir));
		}
		Files.copy(new ByteArrayInputStream(formattedLine.getBytes()), sitesConfigFilePath, StandardCopyOption.REPLACE_EXISTING);

		// create symlink into sites-enabled dir
		FalconInstallerUtil.executeCommand("ln -fs " + sitesConfigFilePath + " " + Paths.get(this.ldapConfig.getWebServerHome(),
				osspHelper.getValue("ubuntu.apache.sites.conf.file.enabled.dir"), sitesConfigFile));

		logger.log(Level.INFO, "############# Updated " + sitesConfigFilePath + " successfully (Ubuntu) #############");
	}

	/**
	 * Fills the Ubuntu LDAP template, backs up and replaces the file in the available directory,
	 * then links it into the enabled directory.
	 */
	public void createUbuntuLDAPConf() throws IOException, FalconInstallException {
		String ldapConfigFileDir = osspHelper.getValue("ubuntu.apache.ldap.conf.file.available.dir");
		String ldapConfigFile = osspHelper.getValue("ubuntu.apache.ldap.conf.file");
		Path ldapConfigFilePath = Paths.get(this.ldapConfig.getWebServerHome(), ldapConfigFileDir, ldapConfigFile);

		logger.log(Level.INFO, "Updating file..." + ldapConfigFilePath);
		String formattedLine = this.getUbuntuLDAPConf();

		if (ldapConfigFilePath.toFile().exists()) {
			FalconInstallerUtil.backupFile(ldapConfigFile, Paths.get(this.ldapConfig.getWebServerHome(), ldapConfigFileDir));
		}
		Files.copy(new ByteArrayInputStream(formattedLine.getBytes()), ldapConfigFilePath, StandardCopyOption.REPLACE_EXISTING);

		// create symlink into the enabled dir
		FalconInstallerUtil.executeCommand("ln -fs " + ldapConfigFilePath + " " + Paths.get(this.ldapConfig.getWebServerHome(),
				osspHelper.getValue("ubuntu.apache.ldap.conf.file.enabled.dir"), ldapConfigFile));

		logger.log(Level.INFO, "############# LDAP config file updated for Apache - Ubuntu #############");
	}

	public void createCentOSLDAPConf() throws IOException, FalconInstallException {
		String ldapConfigFileDir = osspHelper.getValue("centos.apache.conf.d.path");
		String ldapConfigFile = osspHelper.getValue("centos.apache.ldap.conf.file");
		Path ldapConfigFilePath = Paths.get(this.ldapConfig.getWebServerHome(), ldapConfigFileDir, ldapConfigFile);

		logger.log(Level.INFO, "Updating file..." + ldapConfigFilePath);

		String ldapURL = this.ldapConfig.isEnableSSLForLDAPServer() ? "ldaps://{0}:{1}/{2}?{3}?sub?(objectClass=*)" :
			"ldap://{0}:{1}/{2}?{3}?sub?(objectClass=*)";
		ldapURL = MessageFormat.format(ldapURL, this.ldapConfig.getLdapHost(), this.ldapConfig.getLdapPort(), 
				this.ldapConfig.getRootDIT(), this.userIdentifier);
		logger.log(Level.INFO, "############# LDAP URL: " + ldapURL);

		// An empty Falcon root gives an empty path, not "/". The connect key path always gets a
		// leading slash, so an empty connect key root gives "/".
		String falconCtxtPath = this.falconContextRoot.isEmpty() ? "" :  "/" + this.falconContextRoot;
		String connectKeyCtxtPath = "/" + this.connectKeyContextRoot;

		// The order here must match placeholders {0} to {4} in both CentOS LDAP templates: URL,
		// agent DN, agent password, Falcon path, connect key path.
		Object[] args = { ldapURL, this.ldapConfig.getAgentDN(), this.ldapConfig.getAgentPassword(), falconCtxtPath, connectKeyCtxtPath };
		String formattedLine = MessageFormat.format(FalconInstallerUtil.readResourceFile(this.getCentOSHttpdLDAPTemplateFile()),
				args);

		if (ldapConfigFilePath.toFile().exists()) {
			FalconInstallerUtil.backupFile(ldapConfigFile, Paths.get(this.ldapConfig.getWebServerHome(), ldapConfigFileDir));
		}
		Files.copy(new ByteArrayInputStream(formattedLine.getBytes()), ldapConfigFilePath, StandardCopyOption.REPLACE_EXISTING);

		logger.log(Level.INFO, "############# LDAP config file updated for Apache - CentOS #############");
	}


	/**
	 * Unlike the other create methods, this one logs no "Updating file" line before writing. The
	 * content comes from getCentOSFalconConf.
	 */
	public void createCentOSFalconConf() throws IOException, FalconInstallException {
		String falconConfigFileDir = osspHelper.getValue("centos.apache.conf.d.path");
		String falconConfigFile = osspHelper.getValue("centos.apache.falcon.conf.file");
		Path falconConfigFilePath = Paths.get(this.ldapConfig.getWebServerHome(), falconConfigFileDir, falconConfigFile);

		String formattedLine = this.getCentOSFalconConf();

		if (falconConfigFilePath.toFile().exists()) {
			FalconInstallerUtil.backupFile(falconConfigFile, Paths.get(this.ldapConfig.getWebServerHome(), falconConfigFileDir));
		}
		Files.copy(new ByteArrayInputStream(formattedLine.getBytes()), falconConfigFilePath, StandardCopyOption.REPLACE_EXISTING);

		logger.log(Level.INFO, "############# Falcon config file updated for Apache - CentOS #############");
	}

	/**
	 * Copies each entry of the installer's apache/htdocs directory into the given login directory,
	 * backing up any file of the same name first. Only entries at the top level are handled,
	 * because Files.copy does not copy a directory's contents. If either path is not a directory,
	 * nothing is copied and a warning is logged.
	 */
	public void copyLoginFormsToApache(Path loginHtmlDirPath) throws IOException {
		File apacheLoginHtmlDir = loginHtmlDirPath.toFile();

		Path falconHtdocsDirPath = Paths.get(InstallerConstants.INSTALL_DIR + File.separator + "apache" + File.separator + "htdocs");
		File falconHtdocsDir = falconHtdocsDirPath.toFile();
		if (falconHtdocsDir.isDirectory() && apacheLoginHtmlDir.isDirectory()) {
			File[] htdocsListing = falconHtdocsDir.listFiles();
			// listFiles returns null on an I/O error, so the loop is skipped instead of throwing.
			if (htdocsListing != null) {
				for (File file : htdocsListing) {
					String fileName = file.getName();
					Path apacheHtdocFile = Paths.get(loginHtmlDirPath.toString(), fileName);
					if (apacheHtdocFile.toFile().exists()) {
						FalconInstallerUtil.backupFile(fileName, loginHtmlDirPath);
					}
					Path sourcePath = Paths.get(falconHtdocsDirPath.toString(), fileName);
					Path targetPath = Paths.get(loginHtmlDirPath.toString(), fileName);

					Files.copy(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING);

					logger.log(Level.INFO, "############# Copied file '" + fileName
							+ "' to the location " + loginHtmlDirPath);
				}
			}
		} else {
			logger.log(Level.WARNING, "############# Login html files are not copied to the location " + loginHtmlDirPath);
		}
	}

	/**
	 * Apache 2.2 uses one template whatever the auth type. Any other version, including null,
	 * chooses by auth type, with BASIC as the fallback for every type other than FORM.
	 */
	public String getWindowsHttpdLDAPTemplateFile() {
		if (LDAPConfig.WebServerVersion.APACHE_2_2.equals(this.ldapConfig.getWebServerVersion())) {
			return WINDOWS_HTTPD_LDAP_FILE_TEMPLATE_2_2;
		} else if (LDAPConfig.AuthType.FORM.equals(this.ldapConfig.getAuthType())) {
			return WINDOWS_HTTPD_LDAP_FILE_TEMPLATE_2_4_FORM;
		}

		return WINDOWS_HTTPD_LDAP_FILE_TEMPLATE_2_4_BASIC;
	}

	/**
	 * There is no version check on CentOS; only the auth type selects the template.
	 */
	public String getCentOSHttpdLDAPTemplateFile() {
		if (LDAPConfig.AuthType.FORM.equals(this.ldapConfig.getAuthType())) {
			return CENTOS_HTTPD_LDAP_FILE_TEMPLATE_FORM;
		}

		return CENTOS_HTTPD_LDAP_FILE_TEMPLATE_BASIC;
	}

	public String getWindowsLDAPConf() throws IOException {
		// The alias property is picked by LDAP server type. Any type other than ACTIVE_DIRECTORY,
		// including null, takes the second key.
		String alias = (LDAPConfig.LDAPServerType.ACTIVE_DIRECTORY.equals(this.ldapConfig.getLdapServerType())) ? osspHelper.getValue("ldap.active.directory.alias") : osspHelper.getValue("ldap.apache.directory.alias");
		String ldapURL = this.ldapConfig.isEnableSSLForLDAPServer() ? "ldaps://{0}:{1}/{2}?{3}?sub?(objectClass=*)" :
			"ldap://{0}:{1}/{2}?{3}?sub?(objectClass=*)";
		ldapURL = MessageFormat.format(ldapURL, this.ldapConfig.getLdapHost(), this.ldapConfig.getLdapPort(), 
				this.ldapConfig.getRootDIT(), this.userIdentifier);
		logger.log(Level.INFO, "############# LDAP URL: " + ldapURL);
		logger.log(Level.INFO, "############# Apache Version: " + this.ldapConfig.getWebServerVersion());
		String ldapTemplateFile = this.getWindowsHttpdLDAPTemplateFile();
		String falconCtxtPath = this.falconContextRoot.isEmpty() ? "" :  "/" + this.falconContextRoot;
		String connectKeyCtxtPath = "/" + this.connectKeyContextRoot;
		// The timestamp is written as time, then day/month/two-digit year. It fills {0} of the
		// template.
		String today = new SimpleDateFormat("HH:mm:ss dd/MM/yy").format(new Date());
		// Seven arguments for {0} to {6}: timestamp, alias, URL, agent DN, agent password, Falcon
		// path, connect key path.
		Object[] args = { today, alias, ldapURL, this.ldapConfig.getAgentDN(), this.ldapConfig.getAgentPassword(),
				falconCtxtPath, connectKeyCtxtPath };
		String formattedLine = MessageFormat.format(FalconInstallerUtil.readResourceFile(ldapTemplateFile),
				args);

		return formattedLine;
	}

	public String getWindowsFalconConf() throws IOException {
		// The module path is a constant prefix joined directly to a file name from the properties,
		// with no separator added. The 2.2 and 2.4 variants differ in both parts.
		String jkModule = LDAPConfig.WebServerVersion.APACHE_2_2.equals(this.ldapConfig.getWebServerVersion()) ? 
				InstallerConstants.MOD_JK_APACHE_2_2 + osspHelper.getValue("windows.apache22.modjk.file") : 
					InstallerConstants.MOD_JK_APACHE_2_4 + osspHelper.getValue("windows.apache24.modjk.file");
		String formattedLine = MessageFormat.format(FalconInstallerUtil.readResourceFile(WINDOWS_HTTPD_FALCON_FILE_TEMPLATE),
				jkModule, InstallerConstants.TOMCAT_HOME);

		// Without SSL, the JkMount directives are appended at the end of this file. With SSL, this
		// file gets none, and updateWindowsSSLConf puts them inside the SSL virtual host instead.
		if (!this.ldapConfig.isEnableSSLForWebServer()) {
			String urlPrefix = (this.falconContextRoot != null && !this.falconContextRoot.isEmpty()) ? "/*" : "*";
			String jkMountDir1 = MessageFormat.format("JkMount /{0} ajp13", this.falconContextRoot);
			String jkMountDir2 = MessageFormat.format("JkMount /{0}{1} ajp13", this.falconContextRoot, urlPrefix);
			formattedLine = formattedLine + "\n" + jkMountDir1 + "\n" + jkMountDir2 + "\n";

			urlPrefix = "/*";
			jkMountDir1 = MessageFormat.format("JkMount /{0} ajp13", this.connectKeyContextRoot);
			jkMountDir2 = MessageFormat.format("JkMount /{0}{1} ajp13", this.connectKeyContextRoot, urlPrefix);
			formattedLine = formattedLine + "\n" + jkMountDir1 + "\n" + jkMountDir2 + "\n";
		}

		return formattedLine;
	}

	/**
	 * Returns httpd.conf rewritten so that reruns give the same result. Earlier Falcon include
	 * lines and the marker comment are dropped, required module lines are uncommented, runs of
	 * blank lines shrink to one, and a fresh marker and include block is appended at the end.
	 */
	public List<String> getWindowsUpdatedHttpdConf(Path httpdConfigFilePath) throws IOException {
		String falconConfigFile = osspHelper.getValue("windows.apache.falcon.conf.file");
		String ldapConfigFile = osspHelper.getValue("windows.apache.ldap.conf.file");
		String sslConfigFile = osspHelper.getValue("windows.apache.ssl.conf.file");

		String falconConfigurationsComment = "# Falcon configurations";
		String httpdLdapInclude = osspHelper.getValue("windows.apache.ldap.conf.include.dir") +
				"/" + ldapConfigFile;
		String httpdSSLInclude = osspHelper.getValue("windows.apache.ssl.conf.include.dir") +
				"/" + sslConfigFile;

		String httpdFalconInclude = osspHelper.getValue("windows.apache.falcon.conf.include.dir") +
				"/" + falconConfigFile;

		List<String> httpdLines = Files.readAllLines(httpdConfigFilePath);
		List<String> newHttpdLines = new ArrayList<String>();

		boolean isPrevLineBlank = false;
		boolean sslEnabled = this.ldapConfig.isEnableSSLForWebServer();
		EnumSet<ApacheRequiredModule> requiredModules = ApacheRequiredModule.getRequiredModules(this.ldapConfig.getAuthType());
		if (!sslEnabled) {
			requiredModules.remove(ApacheRequiredModule.modSSL);
		}

		for (String line : httpdLines) {
			// Runs of whitespace shrink to a single space, and removing every '#' then lets a
			// commented-out copy of an include line match too. For example, "#   X/y.conf" becomes
			// "X/y.conf".
			String squeezedLine = line.replaceAll("\\s+", " ").trim();
			String uncommentedLine = squeezedLine.replaceAll("#", "").trim();

			if (uncommentedLine.equalsIgnoreCase(httpdLdapInclude) || uncommentedLine.equalsIgnoreCase(httpdFalconInclude)
					|| squeezedLine.equalsIgnoreCase(falconConfigurationsComment)) {
				continue;
			}

			// The SSL include is dropped and re-added only when SSL is enabled. With SSL off, an
			// existing SSL include line is kept exactly as it is.
			if (sslEnabled && uncommentedLine.equalsIgnoreCase(httpdSSLInclude)) {
				continue;
			}

			if (squeezedLine.trim().length() > 0) {
				String lowerCaseLine = line.toLowerCase();

				for (ApacheRequiredModule reqMod: requiredModules) {
					// The search runs on the original line, not the squeezed one. A match removes
					// every '#' on the line, including any trailing comment, and trims it. For
					// example, "#LoadModule ldap_module modules/mod_ldap.so" becomes active.
					if (lowerCaseLine.indexOf(reqMod.getModuleName()) != -1) {
						line = line.replaceAll("#", "").trim();
						break;
					}
				}

				newHttpdLines.add(line);
				isPrevLineBlank = false;
			} else {
				// Only the first of several consecutive blank lines is kept.
				if (!isPrevLineBlank) {
					newHttpdLines.add(line);
					isPrevLineBlank = true;
				}
			}
		}

		// If the file did not end with a blank line, an element holding a newline is added.
		// Files.write follows it with its own line separator, so the Falcon block is set apart
		// from the preceding text.
		if (!isPrevLineBlank) {
			newHttpdLines.add("\n");
		}

		newHttpdLines.add(falconConfigurationsComment);
		// The order of the block is marker comment, SSL include (only with SSL), Falcon include,
		// then LDAP include.
		if (sslEnabled) {
			newHttpdLines.add(httpdSSLInclude);
		}
		newHttpdLines.add(httpdFalconInclude);
		newHttpdLines.add(httpdLdapInclude);

		return newHttpdLines;
	}

	/**
	 * Places the four Falcon and connect key JkMount directives inside the SSL virtual host.
	 * Copies left by an earlier run are removed first, so a rerun does not duplicate them.
	 */
	public List<String> getWindowsUpdatedSSLConf(Path sslConfigFilePath) throws IOException {
		String jkMountDir1Template = "JkMount /{0} ajp13";
		String jkMountDir2Template = "JkMount /{0}{1} ajp13";

		// CASE_INSENSITIVE_ORDER makes contains() ignore case when matching existing directives.
		TreeSet<String> caseInsensitiveJKDir = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

		String urlPrefix = (this.falconContextRoot != null && !this.falconContextRoot.isEmpty()) ? "/*" : "*";
		String falconJkMountDir1 = MessageFormat.format(jkMountDir1Template, this.falconContextRoot);
		String falconJkMountDir2 = MessageFormat.format(jkMountDir2Template, this.falconContextRoot, urlPrefix);

		caseInsensitiveJKDir.add(falconJkMountDir1);
		caseInsensitiveJKDir.add(falconJkMountDir2);

		urlPrefix = "/*";
		String connectKeyJkMountDir1 = MessageFormat.format(jkMountDir1Template, this.connectKeyContextRoot);
		String connectKeyJkMountDir2 = MessageFormat.format(jkMountDir2Template, this.connectKeyContextRoot, urlPrefix);
		caseInsensitiveJKDir.add(connectKeyJkMountDir1);
		caseInsensitiveJKDir.add(connectKeyJkMountDir2);

		List<String> sslConfLines = Files.readAllLines(sslConfigFilePath);

		// remove JK directory mounts if any
		sslConfLines.removeIf(confLine -> {
			// The tab-indented lines written by an earlier run still match, because squeezing and
			// trimming turn "\tJkMount /x ajp13" into "JkMount /x ajp13".
			return caseInsensitiveJKDir.contains(confLine.replaceAll("\\s+", " ").trim());
		});

		List<String> newSSLConfLines = new ArrayList<String>();

		for (String line : sslConfLines) {
			String squeezedLine = line.replaceAll("\\s+", " ").trim().toLowerCase();

			// The directives are inserted before every closing VirtualHost line, not just the
			// first. A file with two virtual hosts gets two sets.
			if (squeezedLine.startsWith(("</" + VIRTUAL_HOST).toLowerCase())) {
				// </VirtualHost>
				// adding JK Mounts just above </VirtualHost> line
				newSSLConfLines.add("\t" + falconJkMountDir1);
				newSSLConfLines.add("\t" + falconJkMountDir2);
				newSSLConfLines.add("\t" + connectKeyJkMountDir1);
				newSSLConfLines.add("\t" + connectKeyJkMountDir2);

				newSSLConfLines.add(line);
			} else {
				newSSLConfLines.add(line);
			}
		}

		return newSSLConfLines;
	}

	public String getCentOSFalconConf() throws IOException {
		// For Apache 2.2, the module path is built under the web server home's modules directory.
		// For any other version, it is a constant prefix joined directly to the file name. {0} and
		// {1} of the template get the module path and the Tomcat home.
		String jkModule = LDAPConfig.WebServerVersion.APACHE_2_2.equals(this.ldapConfig.getWebServerVersion()) ?
				Paths.get(this.ldapConfig.getWebServerHome(), 
						osspHelper.getValue("centos.apache.modules.path"), 
						osspHelper.getValue("centos.apache22.modjk.file")).toString() : 
							InstallerConstants.MOD_JK_APACHE_2_4 + osspHelper.getValue("centos.apache24.modjk.file");

		String formattedLine = MessageFormat.format(FalconInstallerUtil.readResourceFile(CENTOS_HTTPD_FALCON_FILE_TEMPLATE),
				jkModule, InstallerConstants.TOMCAT_HOME);

		// With SSL off, the Falcon and connect key mounts are appended here. With SSL on,
		// updateCentOSSSLConf puts them in the SSL virtual host instead.
		if (!this.ldapConfig.isEnableSSLForWebServer()) {
			String urlPrefix = (this.falconContextRoot != null && !this.falconContextRoot.isEmpty()) ? "/*" : "*";
			String jkMountDir1 = MessageFormat.format("JkMount /{0} ajp13", this.falconContextRoot);
			String jkMountDir2 = MessageFormat.format("JkMount /{0}{1} ajp13", this.falconContextRoot, urlPrefix);
			formattedLine = formattedLine + "\n" + jkMountDir1 + "\n" + jkMountDir2 + "\n";

			urlPrefix = "/*";
			jkMountDir1 = MessageFormat.format("JkMount /{0} ajp13", this.connectKeyContextRoot);
			jkMountDir2 = MessageFormat.format("JkMount /{0}{1} ajp13", this.connectKeyContextRoot, urlPrefix);
			formattedLine = formattedLine + "\n" + jkMountDir1 + "\n" + jkMountDir2 + "\n";
		}

		return formattedLine;		
	}

	/**
	 * Uncomments the lines that name any of the four session and form modules, collapses blank
	 * runs and adds a trailing blank line. It removes nothing, so rerunning it leaves the file
	 * unchanged apart from that trailing line.
	 */
	public List<String> getCentOSUpdatedSessionConf(Path sessionConfigFilePath) throws IOException {
		List<String> confLines = Files.readAllLines(sessionConfigFilePath);
		List<String> newConfLines = new ArrayList<String>();

		boolean isPrevLineBlank = false;
		EnumSet<ApacheRequiredModule> requiredModules = ApacheRequiredModule.getRequiredFormAuthModules();

		for (String line : confLines) {
			String squeezedLine = line.replaceAll("\\s+", " ").trim();

			if (squeezedLine.trim().length() > 0) {
				String lowerCaseLine = line.toLowerCase();

				for (ApacheRequiredModule reqMod: requiredModules) {
					if (lowerCaseLine.indexOf(reqMod.getModuleName()) != -1) {
						line = line.replaceAll("#", "").trim();
						break;
					}
				}

				newConfLines.add(line);
				isPrevLineBlank = false;
			} else {
				if (!isPrevLineBlank) {
					newConfLines.add(line);
					isPrevLineBlank = true;
				}
			}
		}

		if (!isPrevLineBlank) {
			newConfLines.add("\n");
		}

		return newConfLines;	
	}

	/**
	 * Uses the same rewrite as the session config, but uncomments only the mod_request line.
	 */
	public List<String> getCentOSUpdatedBaseConf(Path baseConfigFilePath) throws IOException {
		List<String> baseLines = Files.readAllLines(baseConfigFilePath);
		List<String> newBaseLines = new ArrayList<String>();

		boolean isPrevLineBlank = false;

		for (String line : baseLines) {
			String squeezedLine = line.replaceAll("\\s+", " ").trim();

			if (squeezedLine.trim().length() > 0) {
				String lowerCaseLine = line.toLowerCase();

				if (lowerCaseLine.indexOf(ApacheRequiredModule.modRequest.getModuleName()) != -1) {
					line = line.replaceAll("#", "").trim();
				}

				newBaseLines.add(line);
				isPrevLineBlank = false;
			} else {
				if (!isPrevLineBlank) {
					newBaseLines.add(line);
					isPrevLineBlank = true;
				}
			}
		}

		if (!isPrevLineBlank) {
			newBaseLines.add("\n");
		}

		return newBaseLines;
	}

	/**
	 * Works the same way as getWindowsUpdatedSSLConf. Earlier mounts are removed
	 * case-insensitively, and four tab-indented mounts are inserted before every closing
	 * VirtualHost line.
	 */
	public List<String> getCentOSUpdatedSSLConf(Path sslConfigFilePath) throws IOException {
		String jkMountDir1Template = "JkMount /{0} ajp13";
		String jkMountDir2Template = "JkMount /{0}{1} ajp13";

		TreeSet<String> caseInsensitiveJKDir = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

		String urlPrefix = (this.falconContextRoot != null && !this.falconContextRoot.isEmpty()) ? "/*" : "*";
		String falconJkMountDir1 = MessageFormat.format(jkMountDir1Template, this.falconContextRoot);
		String falconJkMountDir2 = MessageFormat.format(jkMountDir2Template, this.falconContextRoot, urlPrefix);

		caseInsensitiveJKDir.add(falconJkMountDir1);
		caseInsensitiveJKDir.add(falconJkMountDir2);

		urlPrefix = "/*";
		String connectKeyJkMountDir1 = MessageFormat.format(jkMountDir1Template, this.connectKeyContextRoot);
		String connectKeyJkMountDir2 = MessageFormat.format(jkMountDir2Template, this.connectKeyContextRoot, urlPrefix);
		caseInsensitiveJKDir.add(connectKeyJkMountDir1);
		caseInsensitiveJKDir.add(connectKeyJkMountDir2);

		List<String> sslConfLines = Files.readAllLines(sslConfigFilePath);

		// remove JK directory mounts if any
		sslConfLines.removeIf(confLine -> {
			// The lines are squeezed and trimmed before lookup, so mounts written with tab
			// indentation by an earlier run are recognised and removed.
			return caseInsensitiveJKDir.contains(confLine.replaceAll("\\s+", " ").trim());
		});

		List<String> newSSLConfLines = new ArrayList<String>();

		for (String line : sslConfLines) {
			String squeezedLine = line.replaceAll("\\s+", " ").trim().toLowerCase();

			if (squeezedLine.startsWith(("</" + VIRTUAL_HOST).toLowerCase())) {
				// </VirtualHost>
				// adding JK Mounts just above </VirtualHost> line
				newSSLConfLines.add("\t" + falconJkMountDir1);
				newSSLConfLines.add("\t" + falconJkMountDir2);
				newSSLConfLines.add("\t" + connectKeyJkMountDir1);
				newSSLConfLines.add("\t" + connectKeyJkMountDir2);

				newSSLConfLines.add(line);
			} else {
				newSSLConfLines.add(line);
			}
		}

		return newSSLConfLines;
	}

	/**
	 * Fills only {0} to {2} (URL, agent DN and password). Unlike Windows and CentOS, no context
	 * paths are passed.
	 */
	public String getUbuntuLDAPConf() throws IOException {
		String ldapURL = this.ldapConfig.isEnableSSLForLDAPServer() ? "ldaps://{0}:{1}/{2}?{3}?sub?(objectClass=*)" :
			"ldap://{0}:{1}/{2}?{3}?sub?(objectClass=*)";
		ldapURL = MessageFormat.format(ldapURL, this.ldapConfig.getLdapHost(), this.ldapConfig.getLdapPort(), 
				this.ldapConfig.getRootDIT(), this.userIdentifier);
		logger.log(Level.INFO, "############# LDAP URL: " + ldapURL);
		Object[] args = { ldapURL, this.ldapConfig.getAgentDN(), this.ldapConfig.getAgentPassword() };
		String formattedLine = MessageFormat.format(FalconInstallerUtil.readResourceFile(UBUNTU_HTTPD_LDAP_FILE_TEMPLATE),
				args);

		return formattedLine;
	}	

	/**
	 * Ubuntu mounts use the worker name ajp13_worker and cover only the Falcon root, not the
	 * connect key root. {0} is the web server port, and {1} holds both directives joined by a
	 * newline and tab so the second one lines up in the template.
	 */
	public String getUbuntuSitesEnabledConf() throws IOException {
		String urlPrefix = (this.falconContextRoot != null && !this.falconContextRoot.isEmpty()) ? "/*" : "*";
		String jkMountDir1 = MessageFormat.format("JkMount /{0} ajp13_worker", this.falconContextRoot);
		String jkMountDir2 = MessageFormat.format("JkMount /{0}{1} ajp13_worker", this.falconContextRoot, urlPrefix);
		String jkMountDir = jkMountDir1 + "\n\t" + jkMountDir2;

		Object[] args = { this.ldapConfig.getWebServerPort(), jkMountDir };
		String formattedLine = MessageFormat.format(FalconInstallerUtil.readResourceFile(UBUNTU_HTTPD_SITES_ENABLED_FILE_TEMPLATE),
				args);

		return formattedLine;
	}

	/**
	 * Unlike the Windows and CentOS versions, this one inserts the two Falcon mounts only before
	 * the first closing VirtualHost line. It covers no connect key mounts.
	 */
	public List<String> getUbuntuUpdatedSSLConf(Path sslConfigFilePath) throws IOException {
		List<String> sslConfLines = Files.readAllLines(sslConfigFilePath);

		List<String> newSSLConfLines = new ArrayList<String>();

		String jkMountDir1Template = "JkMount /{0} ajp13_worker";
		String jkMountDir2Template = "JkMount /{0}{1} ajp13_worker";

		String urlPrefix = (this.falconContextRoot != null && !this.falconContextRoot.isEmpty()) ? "/*" : "*";
		String jkMountDir1 = MessageFormat.format(jkMountDir1Template, this.falconContextRoot);
		String jkMountDir2 = MessageFormat.format(jkMountDir2Template, this.falconContextRoot, urlPrefix);

		boolean done = false;

		for (String line : sslConfLines) {
			String squeezedLine = line.replaceAll("\\s+", " ").trim().toLowerCase();

			if (!done && squeezedLine.startsWith(("</" + VIRTUAL_HOST).toLowerCase())) {
				// </VirtualHost>
				// adding JK Mounts just above the first </VirtualHost> line
				newSSLConfLines.add("\t" + jkMountDir1);
				newSSLConfLines.add("\t" + jkMountDir2);

				newSSLConfLines.add(line);
				done = true;
			} else {
				// Existing copies of the two directives are dropped wherever they appear, compared
				// case-insensitively after squeezing whitespace. Because the inserted lines go
				// into the new list, they are never dropped here.
				if (!squeezedLine.equalsIgnoreCase(jkMountDir1) && !squeezedLine.equalsIgnoreCase(jkMountDir2)) {
					newSSLConfLines.add(line);
				}
			}
		}

		return newSSLConfLines;
	}

	/**
	 * Apache Configuration
	 */
	@Override
	public void update() throws Exception {
		logger.log(Level.INFO, "IS_OS_WINDOWS: " + SystemUtils.IS_OS_WINDOWS);
		logger.log(Level.INFO, "WebServerHome: " + this.ldapConfig.getWebServerHome());

		// On Windows, the Falcon and LDAP files are written before httpd.conf gets the include
		// lines that point at them. The SSL file is updated only when web server SSL is on.
		if (SystemUtils.IS_OS_WINDOWS) {
			this.createWindowsFalconConf();
			this.createWindowsLDAPConf();
			this.updateWindowsHttpdConf();
			if (this.ldapConfig.isEnableSSLForWebServer()) {
				this.updateWindowsSSLConf();
			}

			if (LDAPConfig.WebServerType.APACHE.equals(this.ldapConfig.getWebServerType()) 
					&& LDAPConfig.AuthType.FORM.equals(this.ldapConfig.getAuthType())) {
				Path loginHtmlDirPath = Paths.get(this.ldapConfig.getWebServerHome(), osspHelper.getValue("windows.apache.htdocs.dir"));
				this.copyLoginFormsToApache(loginHtmlDirPath);
			}
		} else if (SystemUtils.IS_OS_LINUX) {
			// On Linux, the login forms are copied before the distribution is checked. They go to
			// a directory taken from a centos-prefixed key that is not joined with the web server
			// home, for Ubuntu as well.
			if (LDAPConfig.WebServerType.APACHE.equals(this.ldapConfig.getWebServerType()) 
					&& LDAPConfig.AuthType.FORM.equals(this.ldapConfig.getAuthType())) {
				Path loginHtmlDirPath = Paths.get(osspHelper.getValue("centos.apache.html.dir"));
				this.copyLoginFormsToApache(loginHtmlDirPath);
			}

			// 1: Ubuntu, 2: CentOS
			if (this.ldapConfig.getLINUXDist() == 1) {
				// On Ubuntu, the module links must exist before editJKModuleForUbuntu opens
				// mods-enabled/jk.load. Then either the SSL file or the sites file receives the
				// mounts, never both.
				this.createUbuntuLDAPConf();
				this.addModulesForUbuntu();
				this.editJKModuleForUbuntu();
				if (this.ldapConfig.isEnableSSLForWebServer()) {
					updateUbuntuSSLConf();
				} else {
					this.createUbuntuSitesEnabledConf();
				}
			} else if (this.ldapConfig.getLINUXDist() == 2) {
				this.createCentOSLDAPConf();
				this.createCentOSFalconConf();
				if (this.ldapConfig.isEnableSSLForWebServer()) {
					this.updateCentOSSSLConf();
				}

				if (LDAPConfig.AuthType.FORM.equals(this.ldapConfig.getAuthType())) {
					this.updateCentOSBaseConf();
					this.updateCentOSSessionConf();
				}
			} else {
				logger.log(Level.SEVERE, "ApacheConfiguration failed. Unsupported LINUX OS.");
				throw new FalconInstallException("error.falcon.os.unsupported");
			}
		} else {
			logger.log(Level.SEVERE, "ApacheConfiguration failed, Unsupported OS.");
			throw new FalconInstallException("error.falcon.os.unsupported");
		}
	}
}
