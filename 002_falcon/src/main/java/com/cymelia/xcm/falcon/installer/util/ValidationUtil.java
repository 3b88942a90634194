/*
 * Validates installer input and the state of the host before the Falcon install goes ahead. Most
 * methods build a JGoodies ValidationResult, add at most one message looked up through the
 * resource manager, and return it empty when the check passes. A FalconInstallException from the
 * injected database, LDAP and install helpers becomes a message instead of being thrown. Other
 * methods return booleans from file checks, JDOM parsing of a license file, or the text output of
 * system commands run through FalconInstallerUtil, picking Windows or Linux commands from the
 * SystemUtils flags. Instances come from Guice, which fills the injected fields, and only the port
 * check is static.
 */
package com.cymelia.xcm.falcon.installer.util;

import com.google.inject.Inject;
import com.jgoodies.common.base.SystemUtils;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.util.ValidationUtils;
import com.cymelia.docushare.util.JDOMUtil;
import com.cymelia.xcm.falcon.installer.config.DatabaseConfig;
import com.cymelia.xcm.falcon.installer.config.LDAPConfig;
import com.cymelia.xcm.falcon.installer.config.OracleConfig;
import com.cymelia.xcm.falcon.installer.config.SQLExpressConfig;
import com.cymelia.xcm.falcon.installer.ui.DatabaseType;
import com.cymelia.xcm.falcon.installer.ui.ResourceManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.naming.InvalidNameException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapName;

import org.apache.commons.validator.routines.DomainValidator;
import org.apache.commons.validator.routines.InetAddressValidator;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Its only fields are the injected collaborators, and no method reassigns them, so each result
 * depends on the arguments and on the system, database or directory being checked.
 */
public class ValidationUtil {

    /**
     * Supplies connection URLs, JDBC drivers and the database and tablespace existence queries
     * used by the database checks.
     */
    @Inject
    private DatabaseConnectionUtil dbConnectionUtil;

    /**
     * Used both to test an LDAP connection and to read root DSE attributes when confirming the
     * server type.
     */
    @Inject
    private LDAPConnectionUtil ldapConnectionUtil;

    /**
     * Runs the SQL Express install, reports the chosen search server and answers whether a host
     * and port are already in use.
     */
    @Inject
    private FalconInstallHelper installHelper;

    /**
     * Turns message keys, with optional arguments, and FalconInstallException instances into the
     * text placed in results.
     */
    @Inject
    private ResourceManager rm;

    @Inject
    private Logger logger;

    /**
     * Private so that instances are made by Guice, which can call an injected private constructor
     * and then fills the fields above.
     */
    @Inject
    private ValidationUtil() {

    }

    /**
     * Accepts only strings of 1 to 5 digits whose value lies in 0 to 65535. The length cap runs
     * before parsing, so Integer.parseInt never sees more than five digits and cannot overflow.
     * For example "8080" passes, "65536" has five digits but fails the range test, "-1" fails the
     * digit check and "123456" fails on length.
     */
    public static boolean isValidPortNumber(String portNumber) {
        if (portNumber == null || portNumber.length() <= 0 || portNumber.length() >= 6) {
            return false;
        }
        if (!ValidationUtils.isNumeric(portNumber)) {
            return false;
        }
        int intPortNo = Integer.parseInt(portNumber);
        return intPortNo > -1 && intPortNo < 65536;
    }

    /**
     * Accepts "localhost" in any letter case, a name the Commons Validator domain rules accept, or
     * an IPv4 or IPv6 literal. The domain validator requires a known top-level domain, so
     * "localhost" needs its own test. The string must not be null because equalsIgnoreCase is
     * called on it.
     */
    public boolean isValidHostName(String hostName) {
        return hostName.equalsIgnoreCase("localhost") || DomainValidator.getInstance().isValid(hostName)
                || InetAddressValidator.getInstance().isValid(hostName);
    }

    /**
     * Same as the host name check but without the "localhost" case, so a bare "localhost" is
     * rejected by the default domain validator.
     */
    public boolean isValidIPOrDomainName(String hostName) {
        return DomainValidator.getInstance().isValid(hostName) || InetAddressValidator.getInstance().isValid(hostName);
    }

    /**
     * Runs the SQL Express installation through the helper and reports any FalconInstallException
     * as one error message; an empty result means the helper returned without that exception.
     */
    public ValidationResult installSQLExpress(SQLExpressConfig sqleConfig) {
        ValidationResult vr = new ValidationResult();
        try {
            installHelper.installSQLExpress(sqleConfig);
        } catch (FalconInstallException fie) {
            vr.addError(rm.getErrorMessage(fie));
        }
        return vr;
    }

    /**
     * Fills in the connection URL and JDBC driver on the config, then runs an else-if chain, so at
     * most one error is reported. With creation requested, an existing database is an error.
     * Without it, a missing database is an error, and so is an existing one that holds Falcon
     * data. Creation requested for a database that does not exist yields an empty result.
     */
    public ValidationResult validateFalconData(DatabaseConfig dbConfig) {
        ValidationResult vr = new ValidationResult();
        try {
            // Written back onto the passed config before any existence check runs, so this
            // validation changes the config even when it then reports an error.
            dbConfig.setConnectionURL(dbConnectionUtil.getDBConnectionURL(dbConfig));
            dbConfig.setJDBCDriver(dbConnectionUtil.getJDBCDriver(dbConfig.getDatabaseType()));
            boolean createDatabase = dbConfig.isCreateDatabase();
            // If database creation requested and database exists
            if (createDatabase && dbConnectionUtil.isDatabaseExist(dbConfig)) {
                vr.addError(rm.getMessage("error.db.exists"));
            }
            // if database creation is not requested and database does not exist
            else if (!createDatabase && !dbConnectionUtil.isDatabaseExist(dbConfig)) {
                // Oracle gets a message about the SID rather than the database name; every other
                // type uses the generic key.
                String dbDoesNotExistMsgKey = DatabaseType.ORACLE.equals(dbConfig.getDatabaseType()) ? "error.db.sid.does.not.exist"
                        : "error.db.does.not.exist";
                vr.addError(rm.getMessage(dbDoesNotExistMsgKey));
            }
            // If database creation is not requested and database already has Falcon data/tables
            else if (!createDatabase && dbConnectionUtil.hasFalconData(dbConfig)) {
                vr.addError(rm.getMessage("error.db.has.falcon.data"));
            }
        } catch (FalconInstallException fie) {
            vr.addError(rm.getErrorMessage(fie));
        }
        return vr;
    }

    /**
     * Checks Oracle tablespaces according to the page of the Oracle config and stops at the first
     * error, so the result holds at most one message. On the first page, when neither tablespaces
     * nor the user are to be created, the index and overflow tablespaces must already exist. On
     * the second page they must not exist, and when the user is to be created, its default and
     * temporary tablespaces must not exist either.
     */
    public ValidationResult validateTablespaces(OracleConfig oracleConfig) {
        ValidationResult vr = new ValidationResult();
        // If tablespaces for indexes and overflow section provided, but they do not exist, return error
        String indexTablespace = oracleConfig.getIndexTablespace();
        String overflowTablespace = oracleConfig.getOverflowTablespace();
        try {
            // Index is checked before overflow, so when both are missing only the index tablespace
            // is named in the error.
            if (OracleConfig.Page.PAGE1 == oracleConfig.getPage() &&
                    !oracleConfig.isCreateTablespace() && !oracleConfig.isCreateUser()) {
                if (!dbConnectionUtil.isTablespaceExist(oracleConfig, indexTablespace)) {
                    vr.addError(rm.getMessage("error.db.tablespace.does.not.exist", indexTablespace));
                    return vr;
                }
                if (!dbConnectionUtil.isTablespaceExist(oracleConfig, overflowTablespace)) {
                    vr.addError(rm.getMessage("error.db.tablespace.does.not.exist", overflowTablespace));
                    return vr;
                }
            }
            // If tablespaces to be created along with user
            if (OracleConfig.Page.PAGE2 == oracleConfig.getPage() && oracleConfig.isCreateUser()) {

                // If default tablespace provided already exists, return error
                String tablespace = oracleConfig.getTablespace();
                if (dbConnectionUtil.isTablespaceExist(oracleConfig, tablespace)) {
                    // Using tablespace that already exists
                    vr.addError(rm.getMessage("error.db.tablespace.exists", tablespace));
                    return vr;
                }

                // If temp tablespace provided already exists, return error
                String tempTablespace = oracleConfig.getTempTablespace();
                if (dbConnectionUtil.isTablespaceExist(oracleConfig, tempTablespace)) {
                    // Using tablespace that already exists
                    vr.addError(rm.getMessage("error.db.tablespace.exists", tempTablespace));
                    return vr;
                }
            }
            // Any page other than the second ends here, so the first page's existence checks above
            // are its only checks.
            if (OracleConfig.Page.PAGE2 != oracleConfig.getPage()) {
                return vr;
            }
            // If tablespaces to be created with falcon section and they already exist, return error
            if (dbConnectionUtil.isTablespaceExist(oracleConfig, indexTablespace)) {
                // Using tablespace that already exists
                vr.addError(rm.getMessage("error.db.tablespace.exists", indexTablespace));
                return vr;
            }

            if (dbConnectionUtil.isTablespaceExist(oracleConfig, overflowTablespace)) {
                // Using tablespace that already exists
                vr.addError(rm.getMessage("error.db.tablespace.exists", overflowTablespace));
                return vr;
            }
        } catch (FalconInstallException fie) {
            // A failure in any existence query replaces the remaining checks with a single message
            // built from the exception.
            vr.addError(rm.getErrorMessage(fie));
        }
        return vr;
    }

    /**
     * The connection test runs first; if it throws, the server type check is skipped and only the
     * connection error is reported. The exception is also logged at INFO with its message key, so
     * the cause is kept alongside the translated text.
     */
    public ValidationResult validateLDAPConnection(LDAPConfig ldapConfig) {
        ValidationResult vr = new ValidationResult();
        try {
            ldapConnectionUtil.testLDAPConnection(ldapConfig);
            // isValidLDAPServerType returns true when it cannot decide, so this error is added
            // only when the root DSE lacks the expected attribute or vendor name.
            if (!isValidLDAPServerType(ldapConfig)) {
                vr.addError(rm.getMessage("ldap.server.type.incorrect"));
            }
        } catch (FalconInstallException fie) {
            logger.log(Level.INFO, "Exception while validating LDAP connecion: " + fie.getMessageKey(), fie);
            vr.addError(rm.getErrorMessage(fie));
        }
        return vr;
    }

    /**
     * Requires an existing directory and then looks for files that depend on the platform. On
     * Windows it needs bin/httpd.exe and conf/httpd.conf. On Linux it needs apache2.conf directly
     * in the directory when the path contains "apache2", and conf/httpd.conf otherwise. For
     * example "/etc/apache2" needs "/etc/apache2/apache2.conf", while "/etc/httpd" needs
     * "/etc/httpd/conf/httpd.conf". Any other OS gives false.
     */
    public boolean isValidApacheHome(String apacheHome) {
        File apacheHomeDir = new File(apacheHome);
        if (apacheHomeDir.exists() && apacheHomeDir.isDirectory()) {
            if (SystemUtils.IS_OS_WINDOWS) {
                Path httpdExeFilePath = Paths.get(apacheHome, "bin", "httpd.exe");
                Path httpdConfFilePath = Paths.get(apacheHome, "conf", "httpd.conf");
                if (Files.exists(httpdExeFilePath) && Files.exists(httpdConfFilePath)) {
                    return true;
                } else {
                    logger.log(Level.INFO, "Invalid Apache Home: httpd.exe or httpd.conf file is not found.");
                    return false;
                }
            } else if (SystemUtils.IS_OS_LINUX) {
                // The test is on the path text, so a path containing "apache2" anywhere, even in a
                // parent folder name, takes the apache2.conf layout.
                if (apacheHome.contains("apache2")) {
                    Path httpdConfFilePathUbuntu = Paths.get(apacheHome, "apache2.conf");

                    if (!Files.exists(httpdConfFilePathUbuntu)) {
                        logger.log(Level.INFO, "Invalid Apache Home: apache2.conf file is not found.");
                        return false;
                    }
                } else {

                    Path httpdConfFilePath = Paths.get(apacheHome, "conf", "httpd.conf");
                    if (!Files.exists(httpdConfFilePath)) {
                        logger.log(Level.INFO, "Invalid Apache Home: httpd.conf file is not found.");
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Only Linux is checked, and other systems always pass. The target tested is conf.d, or
     * sites-enabled/000-default.conf when the path contains "apache2". A missing target counts as
     * writable, so only an existing target without write permission fails.
     */
    public boolean isApacheHomeWritable(String apacheHome) {
        if (SystemUtils.IS_OS_LINUX) {
            String configFile = "conf.d";
            if (apacheHome.contains("apache2")) {
                configFile = "sites-enabled/000-default.conf";
            }
            File configLDAPFile = new File(apacheHome + File.separator + configFile);
            if (configLDAPFile.exists()) {
                if (!configLDAPFile.canWrite()) {
                    logger.log(Level.INFO, "Apache Home Directory is not writable");
                    return false;
                }
            }

        }
        return true;
    }

    /**
     * Works in two stages. For Apache, the port read from the Apache configuration must equal the
     * port entered, and Apache must not be running on it; for IIS, IIS must not be running. Any
     * error or FalconInstallException in that stage returns at once. Otherwise the entered port is
     * probed for use on the web server host, and an IOException from the probe becomes an error
     * specific to the server type.
     */
    public ValidationResult validateWebServerConfig(LDAPConfig ldapConfig) {
        ValidationResult vr = new ValidationResult();
        // Check if web server (IIS or Apache) with same port as provided is running
        LDAPConfig.WebServerType webServerType = ldapConfig.getWebServerType();
        try {
            if (LDAPConfig.WebServerType.APACHE.equals(webServerType)) {
                String webServerPort = FalconInstallerUtil.readApachePort(ldapConfig);
                // Shouldn't happen but just in case...
                if (!ldapConfig.getWebServerPort()
                        .equals(webServerPort)) {
                    vr.addError(rm.getMessage("web.server.apache.port.invalid"));
                    return vr;
                } else if (FalconInstallerUtil.isApacheRunning(ldapConfig.getWebServerHost(), webServerPort)) {
                    // The key is built from the enum name, giving "ldap.apache.state.running";
                    // renaming the constant changes the key looked up.
                    vr.addError(rm.getMessage("ldap." + LDAPConfig.WebServerType.APACHE.name()
                            .toLowerCase() + ".state.running"));
                    return vr;
                }
            } else if ((LDAPConfig.WebServerType.IIS.equals(webServerType))
                    && (FalconInstallerUtil.isIISRunning(false))) {
                vr.addError(rm.getMessage("ldap." + LDAPConfig.WebServerType.IIS.name()
                        .toLowerCase() + ".state.running"));
                return vr;
            }
        } catch (FalconInstallException fie) {
            vr.addError(rm.getErrorMessage(fie));
            return vr;
        }
        // Check if Apache/IIS/other web server port is in use or not
        String givenWebServerPort = ldapConfig.getWebServerPort();
        try {
            if (installHelper.isPortInUse(ldapConfig.getWebServerHost(), givenWebServerPort)) {
                vr.addError(rm.getMessage("ldap.webserver.port.in.use", givenWebServerPort));
            }
        } catch (IOException ioe) {
            logger.log(Level.WARNING, "Error while checking if web server port number is in use:", ioe);
            // The key is built like the state keys above, for example "ldap.iis.port.check.error"
            // with the port as its argument; webServerType must be non-null to reach name() here.
            vr.addError(rm.getMessage("ldap." + webServerType.name()
                    .toLowerCase() + ".port.check.error", givenWebServerPort));
        }
        return vr;
    }

    /**
     * Relies on the JNDI LdapName parser, so acceptance follows RFC 2253 syntax; a malformed name
     * is logged with its cause at WARNING and reported as false.
     */
    public boolean isValidDN(String dn) {
        try {
            new LdapName(dn);
            return true;
        } catch (InvalidNameException ine) {
            logger.log(Level.WARNING, "Invalid DN: " + dn, ine);
            return false;
        }
    }

    // returns an empty result if the name is valid, otherwise a result with an error
    public ValidationResult validateFalconContextRoot(String folderName) {
        ValidationResult vr = new ValidationResult();
        // "xcm" is always accepted
        if ("xcm".equalsIgnoreCase(folderName)) {
            // Returning here also skips the existing-folder check, so the default name passes even
            // when that folder is already under the webapps path.
            return vr;
        }

        // check if it contains any special characters.
        Pattern pattern = Pattern.compile("[\\\\/:*?<>\"|]");
        if (pattern.matcher(folderName)
                .find()) {
            logger.log(Level.INFO, "Invalid folder name: " + folderName);
            vr.addError(rm.getMessage("tomcat.falcon.context.root.invalid"));
            return vr;
        }
        // check if it contains any spaces
        if (folderName.indexOf(" ") != -1) {
            logger.log(Level.INFO, "Spaces are not permitted in Falcon context root: " + folderName);
            vr.addError(rm.getMessage("tomcat.falcon.context.root.invalid.space"));
            return vr;
        }
        // Paths.get can still throw InvalidPathException for a name the file system rejects but
        // the pattern let through, and that is reported as an invalid name.
        try {
            //check if the folder name already exists
            Path path = Paths.get(InstallerConstants.WEBAPPS_PATH, folderName);
            if (Files.exists(path)) {
                logger.log(Level.INFO, "Folder exists already: " + path);
                vr.addError(rm.getMessage("tomcat.falcon.context.root.exists"));
                return vr;
            }
            logger.log(Level.INFO, "Folder does not exist: " + path);
        } catch (InvalidPathException ipe) {
            logger.log(Level.INFO, "Invalid folder name: " + folderName, ipe);
            vr.addError(rm.getMessage("tomcat.falcon.context.root.invalid"));
        }
        return vr;
    }

    /**
     * Applies the same rules as the Falcon context root check with ConnectKey message keys.
     * "ScanServices" in any letter case is always accepted, even when that folder already exists.
     */
    public ValidationResult validateConnectKeyContextRoot(String folderName) {
        ValidationResult vr = new ValidationResult();

        if ("ScanServices".equalsIgnoreCase(folderName)) {
            return vr;
        }

        // check if it contains any special characters.
        Pattern pattern = Pattern.compile("[\\\\/:*?<>\"|]");
        if (pattern.matcher(folderName)
                .find()) {
            logger.log(Level.INFO, "Invalid folder name for ConnectKey context root: " + folderName);
            vr.addError(rm.getMessage("tomcat.connectkey.context.root.invalid"));
            return vr;
        }
        // check if it contains any spaces
        if (folderName.indexOf(" ") != -1) {
            logger.log(Level.INFO, "Spaces are not permitted in ConnectKey context root: " + folderName);
            vr.addError(rm.getMessage("tomcat.connectkey.context.root.invalid.space"));
            return vr;
        }
        try {
            //check if the folder name already exists
            Path path = Paths.get(InstallerConstants.WEBAPPS_PATH, folderName);
            if (Files.exists(path)) {
                logger.log(Level.INFO, "Folder exists already: " + path);
                vr.addError(rm.getMessage("tomcat.connectkey.context.root.exists"));
                return vr;
            }
            logger.log(Level.INFO, "Folder does not exist: " + path);
        } catch (InvalidPathException ipe) {
            logger.log(Level.INFO, "Invalid folder name for ConnectKey context root: " + folderName, ipe);
            vr.addError(rm.getMessage("tomcat.connectkey.context.root.invalid"));
        }
        return vr;
    }

    /**
     * Only tests that a file exists at the path and never reads it, so an empty or malformed file
     * still gives true. A null path makes the File constructor throw NullPointerException, which
     * the catch turns into false.
     */
    public boolean isFalconLicensed(String licenseFilePath) {
        try {
            logger.log(Level.INFO, "Checking if falcon license file exists at " + licenseFilePath);
            File licenseFile = new File(licenseFilePath);
            if (licenseFile.exists()) {
                return true;
            } else {
                logger.log(Level.INFO, "Falcon License File does not exist at " + licenseFilePath);
            }
            return false;

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception getting falconLicense file... at path " + licenseFilePath);
            return false;
        }
    }

    /**
     * Parses the file with JDOMUtil and gives true only when the document has a fullTextSearch
     * child under a license root element. A null document, a missing element or any exception
     * during parsing or selection gives false.
     */
    public boolean isFalconLicenseValid(String licenseFilePath) {

        try {
            logger.log(Level.INFO, "Checking if falcon license file is well-formed / contains fullTextSearch element "
                    + licenseFilePath);
            File licenseFile = new File(licenseFilePath);
            Document licenseDoc = JDOMUtil.jdomParse(licenseFile);
            logger.log(Level.INFO, "License Document is well-formed");

            if (licenseDoc == null) {
                logger.log(Level.INFO, "License Document is not a well-formed XML.");
                return false;
            }
            Element fullTextSearch = JDOMUtil.selectElement(licenseDoc, "/license/fullTextSearch");
            logger.log(Level.INFO, "Element fullTextSearch is " + JDOMUtil.jdomToString(fullTextSearch));
            if (fullTextSearch != null) {
                return true;
            }
            return false;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while validating falconLicense file... at path " + licenseFilePath);
            return false;
        }
    }

    /**
     * Looks only at the search server chosen in the install helper and reports an error when that
     * server already appears on this machine; any other choice yields an empty result.
     */
    public ValidationResult checkInstalledSearchServers() {
        ValidationResult vr = new ValidationResult();

        switch (installHelper.getSearchServer()) {
            case IDOL:
                if (isIDOLInstalled()) {
                    vr.addError(rm.getMessage("idol.already.installed"));
                }
                break;
            case SOLR:
                if (isSolrInstalled()) {
                    vr.addError(rm.getMessage("solr.already.installed"));
                }
                break;
            default:
                break;
        }
        return vr;
    }

    /**
     * On Windows, sc query is run for three services, and IDOL counts as absent as soon as any
     * output contains "1060". On Linux, matching ps lines are counted for three process names, and
     * IDOL counts as absent only when none of the counts equals "1"; for example counts "0", "1",
     * "0" mean installed. Every other path, including an exception or another OS, falls through to
     * true.
     */
    private boolean isIDOLInstalled() {

        try {
            if (SystemUtils.IS_OS_WINDOWS) {

                String checkIDOLstatusCmd1 = "sc query AutonomyDiSH /status";
                String checkIDOLstatusCmd2 = "sc query AutonomyFileSystemFetch /status";
                String checkIDOLstatusCmd3 = "sc query AutonomyIDOLServer /status";
                String resultString1 = FalconInstallerUtil.executeCommand(checkIDOLstatusCmd1);
                String resultString2 = FalconInstallerUtil.executeCommand(checkIDOLstatusCmd2);
                String resultString3 = FalconInstallerUtil.executeCommand(checkIDOLstatusCmd3);
                if (resultString1.contains("1060") || resultString2.contains("1060") || resultString3.contains("1060")) {
                    return false;
                }

            } else if (SystemUtils.IS_OS_LINUX) {

                String checkIDOLstatusCmd1 = "ps aux|grep AutonomyDiSH|grep -v grep|wc -l";
                String checkIDOLstatusCmd2 = "ps aux|grep AutonomyFileSystemFetch|grep -v grep|wc -l";
                String checkIDOLstatusCmd3 = "ps aux|grep AutonomyIDOLServer|grep -v grep|wc -l";
                String resultString1 = FalconInstallerUtil.executeCommand(checkIDOLstatusCmd1);
                String resultString2 = FalconInstallerUtil.executeCommand(checkIDOLstatusCmd2);
                String resultString3 = FalconInstallerUtil.executeCommand(checkIDOLstatusCmd3);
                if (!resultString1.equals("1") && !resultString2.equals("1") && !resultString3.equals("1")) {
                    return false;
                }
            }
        } catch (Exception e) {
            // Exceptions are only logged, and control then continues to the lines below, which
            // report the service as installed.
            logger.log(Level.INFO, "######### Exception while checking idol status" + e);
        }
        logger.log(Level.INFO, "IDOL service already installed. Please remove IDOL to proceed");
        return true;
    }

    /**
     * Same approach as the IDOL check, for the single falcon-solr service. On Windows, output
     * containing "1060" means absent; on Linux, a ps count other than "1" means absent. An
     * exception or another OS results in true.
     */
    private boolean isSolrInstalled() {
        try {
            if (SystemUtils.IS_OS_WINDOWS) {
                String checkSolrstatusCmd = "sc query falcon-solr /status";

                String resultString = FalconInstallerUtil.executeCommand(checkSolrstatusCmd);
                if (resultString.contains("1060")) {
                    return false;
                }
            } else if (SystemUtils.IS_OS_LINUX) {
                String checkSolrstatusCmd = "ps aux|grep falcon-solr|grep -v grep|wc -l";
                String resultString = FalconInstallerUtil.executeCommand(checkSolrstatusCmd);
                if (!resultString.equals("1")) {
                    return false;
                }
            }

        } catch (Exception e) {
            logger.log(Level.INFO, "######### Exception while checking Solr status" + e);
        }
        logger.log(Level.INFO, "Solr service already installed. Please remove Solr to proceed");
        return true;
    }

    /**
     * Only Windows is probed, through sc query for the falcon-tomcat service, and every other OS
     * returns false at once. On Windows, output without "1060", or an exception while running the
     * command, leads to true.
     */
    public boolean isFalconInstalled() {
        try {
            if (SystemUtils.IS_OS_WINDOWS) {
                String checkFalconStatus = "sc query falcon-tomcat /status";

                String resultString = FalconInstallerUtil.executeCommand(checkFalconStatus);
                if (resultString.contains("1060")) {
                    return false;
                }

            } else {
                return false;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "######### Exception while checking idol status" + e);
        }
        logger.log(Level.INFO, "Falcon service already installed. Remove to proceed");
        return true;
    }

    /**
     * Reads the architecture from wmic on Windows or from uname -m on Linux and looks for "64" in
     * the text, so "x86_64" or "64-bit" counts as 64 bit. On any other OS the string stays empty
     * and the result is false.
     */
    public boolean isOS64bit() {
        logger.log(Level.INFO, "Checking OS Bit architecture");
        String osBit = "";
        if (SystemUtils.IS_OS_WINDOWS) {
            osBit = FalconInstallerUtil.executeCommand("wmic os get osarchitecture");
        }
        if (SystemUtils.IS_OS_LINUX) {
            osBit = FalconInstallerUtil.executeCommand("uname -m");
        }
        if (osBit.contains("64")) {
            logger.log(Level.INFO, "OS is 64 bit. Continue with installation.");
            return true;
        }
        return false;

    }

    /**
     * Thin wrapper over the install helper so callers holding only this class can test the Tomcat
     * port; an IOException from the probe passes on to the caller.
     */
    public boolean checkIfTomcatPortInUse(String host, String port) throws IOException {
        return installHelper.isPortInUse(host, port);
    }

    /**
     * Non-Windows systems always pass. On Windows the install directory must not lie under the
     * desktop: with a desktop path of "C:\Desktop", an INSTALL_DIR of "C:\Desktop\falcon" fails.
     * When no desktop path is found, the directory is rejected.
     */
    public boolean isValidInstallDirectory() throws FalconInstallException {
        if (!SystemUtils.IS_OS_WINDOWS) {
            return true;
        }
        String desktopPath = FalconInstallerUtil.getDesktopPath();
        if (desktopPath != null) {
            return !InstallerConstants.INSTALL_DIR.startsWith(desktopPath);
        }
        return false;
    }

    /**
     * Queries the root DSE for one attribute chosen by server type. Active Directory passes when
     * configurationNamingContext is returned, and Apache Directory passes when vendorName contains
     * "APACHE" in any case. Any other type, and any exception while querying, falls through to a
     * warning and returns true, so an unverifiable type is reported as valid.
     */
    public boolean isValidLDAPServerType(LDAPConfig ldapConfig) throws FalconInstallException {
        try {
            Attributes attributes = null;
            switch (ldapConfig.getLdapServerType()) {
                case ACTIVE_DIRECTORY:
                    String requiredAttr = "configurationNamingContext";
                    attributes = ldapConnectionUtil.getROOTDSEAttributes(ldapConfig, new String[]{requiredAttr});

                    return attributes != null && attributes.size() > 0 && attributes.get(requiredAttr) != null;

                case APACHE_DIRECTORY:
                    requiredAttr = "vendorName";
                    attributes = ldapConnectionUtil.getROOTDSEAttributes(ldapConfig, new String[]{requiredAttr});
                    if ((attributes == null) || (attributes.size() == 0)) {
                        return false;
                    }
                    // Attribute.get returns the first value, and its string form is upper-cased so
                    // "Apache" and "apache" both match.
                    Attribute requiredAttrValue = attributes.get(requiredAttr);
                    boolean z = (requiredAttrValue != null)
                            && requiredAttrValue.get()
                                    .toString()
                                    .toUpperCase()
                                    .contains("APACHE");
                    return z;
                default:
                    break;
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while validating LDAP server type", e);
        }
        logger.log(Level.WARNING,
                "Unable to verify LDAP Server Type. Falcon may not work properly if the chosen LDAP server type is incorrect.");
        return true;
    }

    /**
     * Windows only: sc query for PrizmApplicationServices, where output containing "1060" means
     * absent. Other systems return false at once, and an exception while running the command ends
     * in true.
     */
    public boolean isPrizmDocInstalled() {
        try {
            if (SystemUtils.IS_OS_WINDOWS) {
                String checkPrizmDocStatus = "sc query PrizmApplicationServices /status";
                String resultString = FalconInstallerUtil.executeCommand(checkPrizmDocStatus);
                if (resultString.contains("1060")) {
                    return false;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "######### Exception while checking PrizmDoc status" + e);
        }
        logger.log(Level.INFO, "PrizmDocClient already installed. Should be uninstalled.");
        return true;
    }

    /**
     * Adds an error if a required field is empty or fails its check. The GUI (not silent)
     * reports only the first error; the silent installer's keys start with "silent.".
     */
    public void checkField(ValidationResult vr, boolean silent, String key, String value, Predicate<String> valid) {
        // In GUI mode, a result that already holds an error turns every later call into a no-op,
        // so calls made in field order report only the first failing field. Silent mode keeps
        // checking and collects one error per failing field.
        if (!silent && !vr.isEmpty()) {
            return;
        }
        String keyPrefix = silent ? "silent." : "";
        // A value that fails the minimum length gets the required message and the predicate is not
        // run on it, so predicates only see values that pass this check. For key "db.port" in
        // silent mode, the keys used are "silent.db.port.required" and "silent.db.port.invalid".
        if (!ValidationUtils.hasMinimumLength(value, 1)) {
            vr.addError(rm.getMessage(keyPrefix + key + ".required"));
        } else if (!valid.test(value)) {
            vr.addError(rm.getMessage(keyPrefix + key + ".invalid"));
        }
    }
}
