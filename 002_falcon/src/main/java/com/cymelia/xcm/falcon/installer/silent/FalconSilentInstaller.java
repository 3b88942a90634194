/*
 * Runs an unattended Falcon install driven by a properties-style answer file.
 * launchSilentInstaller loads the file into prop, picks the console locale and checks the install
 * directory. It then copies the answers into the section configs held by the injected
 * FalconInstallerConfig and prints each section's validateAll result. Only when every section
 * passes does startFalconInstallation run its ordered chain of build, service, ingest and patch
 * steps. Long steps run on worker threads while the caller polls isAlive and prints dots, and
 * failures come back through the static exception reference, which is rethrown after each wait;
 * missing or unknown type values end the JVM through exitInstallation.
 */
package com.cymelia.xcm.falcon.installer.silent;

import com.google.inject.Inject;
import com.jgoodies.common.base.SystemUtils;
import com.jgoodies.validation.ValidationResult;
import com.cymelia.xcm.falcon.installer.AntFalconBuilder;
import com.cymelia.xcm.falcon.installer.FalconInstallerIngest;
import com.cymelia.xcm.falcon.installer.config.ConfigurationManager;
import com.cymelia.xcm.falcon.installer.config.DatabaseConfig;
import com.cymelia.xcm.falcon.installer.config.FalconInstallerConfig;
import com.cymelia.xcm.falcon.installer.config.LDAPConfig;
import com.cymelia.xcm.falcon.installer.config.LDAPConfig.LDAPServerType;
import com.cymelia.xcm.falcon.installer.config.LDAPConfig.WebServerType;
import com.cymelia.xcm.falcon.installer.config.LDAPConfig.WebServerVersion;
import com.cymelia.xcm.falcon.installer.config.LDAPPropertyMappingConfig;
import com.cymelia.xcm.falcon.installer.config.LicenseConfig;
import com.cymelia.xcm.falcon.installer.config.OSSpecificPropertyHelper;
import com.cymelia.xcm.falcon.installer.config.OracleConfig;
import com.cymelia.xcm.falcon.installer.config.PostgreSQLConfig;
import com.cymelia.xcm.falcon.installer.config.PrizmConfig;
import com.cymelia.xcm.falcon.installer.config.SQLExpressConfig;
import com.cymelia.xcm.falcon.installer.config.SQLServerConfig;
import com.cymelia.xcm.falcon.installer.config.SearchServer;
import com.cymelia.xcm.falcon.installer.config.TomcatConfig;
import com.cymelia.xcm.falcon.installer.config.TomcatConfig.FalconLocale;
import com.cymelia.xcm.falcon.installer.config.URIScheme;
import com.cymelia.xcm.falcon.installer.ui.DatabaseType;
import com.cymelia.xcm.patchengine.ui.FalconInstallerLocale;
import com.cymelia.xcm.falcon.installer.ui.ResourceManager;
import com.cymelia.xcm.falcon.installer.util.FalconInstallException;
import com.cymelia.xcm.falcon.installer.util.FalconInstallHelper;
import com.cymelia.xcm.falcon.installer.util.FalconInstallerUtil;
import com.cymelia.xcm.falcon.installer.util.InstallerConstants;
import com.cymelia.xcm.falcon.installer.util.ValidationUtil;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom.JDOMException;

/**
* Initiates the Silent Installation of Falcon once the installarion options are
* filled in the published answer file
*/

public class FalconSilentInstaller implements Thread.UncaughtExceptionHandler {

    private static final Logger logger = Logger.getLogger(FalconSilentInstaller.class.getName());
    /**
     * Holds the first failure from any worker thread; being static, it is shared by every instance
     * and thread. It is set by the worker catch blocks and by uncaughtException, and read after
     * each wait loop; nothing in this class resets it, so once set every later check rethrows the
     * same exception.
     */
    public static AtomicReference<Exception> exception = new AtomicReference<Exception>();

    /**
     * Supplies the localized console text; setLocale switches its locale from the answer file,
     * which is why the messages printed before that call are fixed English strings.
     */
    @Inject
    private ResourceManager rm;

    /**
     * Shared config target: initFalconInstallerConfig fills its sections,
     * validateFalconInstallerConfig checks them, and the install steps read them back.
     */
    @Inject
    private FalconInstallerConfig fiConfig;

    /**
     * Does the platform work the install steps delegate to: Apache instructions, VC runtime, web
     * server start-up, port checks, PrizmDoc install, license lookup and file deletion.
     */
    @Inject
    private FalconInstallHelper installHelper;

    /**
     * Static field, read by launchSilentInstaller for the install-directory check, so it must be
     * populated before that call.
     */
    @Inject
    private static ValidationUtil validationUtil;

    /**
     * Answer-file entries; null until loadAnswerFile runs, and every get...Config method reads
     * from it, so none of them may be called earlier.
     */
    private Properties prop;
    /**
     * Created inside the thread that starts Falcon Tomcat and used by the later ingest,
     * ScanServices and Falcon2 threads, so those steps depend on that one having finished first.
     */
    private FalconInstallerIngest fiIngest;
    /**
     * Locale parsed from answer.file.locale and handed to the resource manager when supported.
     */
    private Locale givenLocale;

    /**
     * Set to true when the ScanServices step fails; the FalconInstallException handler in
     * startFalconInstallation then prints only the specific error message, without the log entry
     * and generic failure lines.
     */
    private boolean errorWhileLicensingFalcon = false;
    /**
     * Taken from the license file's fullTextSearch element by setSearchServer and passed to
     * FalconInstallerIngest.
     */
    private boolean enableFullTextSearch = false;
    /**
     * Search server to install and start, or null when full text search is off; both switch blocks
     * in startFalconInstallation skip all search server work when it is null.
     */
    private SearchServer searchServer = null;

    /**
     * This method will carry out the installation of Falcon. If there are
     * errors in any of the configs entered in the answer file, then it will
     * abort the installation.
     *
     * @param answerFilePath - absolute path of the answer file.
     */
    public void launchSilentInstaller(String answerFilePath) throws Exception {
        /**
         * Initialize falcon timezones before loading the answer file
         */
        try {
            // Stops at the first failing phase: a timezone read error or an unreadable answer file
            // returns quietly, an invalid install directory ends the JVM, and invalid answers only
            // skip the install. The timezones go into TomcatConfig's static state before any
            // section config is read.
            TomcatConfig.setFalconTimeZones(FalconInstallerUtil.getFalconTimeZones());
        } catch (JDOMException | IOException e) {
            // Fixed English text here because the answer file, and with it the locale, has not
            // been read yet.
            logger.log(Level.SEVERE, "Error while reading Falcon timezones.", e);
            System.out.println("\n********************************************************************************************");
            System.out.println("\nUnable to launch the installer. Please check the logs.");
            System.out.println("\n********************************************************************************************");
            return;
        }

        // loadAnswerFile prints its own reason for a missing file and returns false; in that case
        // nothing more is printed and the method simply returns.
        boolean successLoadingAnswerFile = loadAnswerFile(answerFilePath);
        if (successLoadingAnswerFile) {
            // Must run before the first rm message so the banner and all later text use the
            // answer-file locale.
            setLocale();
            System.out.println("\n\n********************************************************************************************\n");
            System.out.println("************************** " + rm.getMessage("silent.installer.welcome.message") + " **************************\n");

            // validate the installDirectory first
            try {
                // An invalid directory ends the JVM with status 0 through System.exit directly,
                // not through exitInstallation, so the generic cannot-proceed text is not printed.
                if (!validationUtil.isValidInstallDirectory()) {
                    System.out.println(rm.getMessage("error.falcon.install.dir1"));
                    System.out.println("\n********************************************************************************************\n");
                    System.exit(0);
                }
            } catch (FalconInstallException fie) {
                // When the check itself throws, its message and a desktop warning are printed, but
                // the install carries on.
                System.out.println(rm.getErrorMessage(fie));
                System.out.println("\n" + rm.getMessage("silent.error.falcon.install.dir.desktop.warning1") + "\n");
            }

            System.out.println(rm.getMessage("silent.installer.loading.answer.file.loacation.message") + " --> " + answerFilePath + "\n");
            System.out.println(rm.getMessage("silent.installer.loading.answer.file.message") + "...\n");
            // Can end the JVM through exitInstallation when a required type value is missing or
            // unknown, so the completion message below only prints once every section has been
            // read.
            initFalconInstallerConfig();
            System.out.println(rm.getMessage("silent.installer.loading.answer.file.complete.message") + "\n");
            System.out.println(rm.getMessage("silent.installer.validating.answer.file.message") + "...\n");

            //validate the answer file config entries
            boolean valid = validateFalconInstallerConfig();

            System.out.println(rm.getMessage("silent.installer.validating.answer.file.complete.message") + "\n");

            //start installing falcon if everything is fine else quit the installation.
            if (valid) {
                // startFalconInstallation reports its own success or failure and returns normally
                // in both cases, so the closing banner below is printed either way.
                startFalconInstallation();
            } else {
                System.out.println("\n" + rm.getMessage("silent.installer.installation.cannot.proceed.message") + "\n");
            }
            System.out.println("*******************************" + rm.getMessage("silent.installer.end.message") + "*******************************");
            System.out.println("\n********************************************************************************************");
        }
    }

    /**
     * This method will initialize the FalconInstallerConfig (fiConfig
     * singleton) by reading from the answer file provided by user.
     */
    public void initFalconInstallerConfig() {
        // Each getter copies answer-file values into the config object it gets from
        // FalconSilentInstallManager. The database, Tomcat and LDAP getters call exitInstallation
        // on a missing or unknown type value, so a failure there stops the JVM before the later
        // sections are read.
        fiConfig.setLicenseConfig(getLicenseConfig());
        fiConfig.setDatabaseConfig(getDatabaseConfig());
        fiConfig.setTomcatConfig(getTomcatConfig());
        fiConfig.setLDAPConfig(getLDAPConfig());
        fiConfig.setLDAPPropertyMappingConfig(getLDAPPropertyMappingConfig());
        fiConfig.setPrizmDocConfig(getPrizmDocConfig());

        //log the details
        logDetails();
    }

    /**
     * This method will validate the FalconInstallerConfig entries read from
     * the answer file provided by user.
     *
     * @return boolean value, if the answer file entries are valid -> true,
     * false otherwise
     */
    public boolean validateFalconInstallerConfig() throws IOException {
        // Every section is checked and printed even after one fails, so the user sees all problems
        // in one run; valid only ever flips from true to false, never back.
        boolean valid = true;

        //validating Falcon License
        ValidationResult vrFalconLicense = fiConfig.getLicenseConfig().validateAll();
        // An empty ValidationResult means it holds no messages at all; any message, error or
        // warning alike, marks the config invalid.
        if (!vrFalconLicense.isEmpty()) {
            valid = false;
            System.out.println("\n********************************************************************************************");
            vrFalconLicense.forEach((message) -> {
                System.out.println(message.formattedText());
            });
            System.out.println("\n********************************************************************************************");
        }

        //validating Database Details
        ValidationResult vrDatabaseConfig = fiConfig.getDatabaseConfig().validateAll();
        if (!vrDatabaseConfig.isEmpty()) {
            valid = false;
            System.out.println("********************************* " + rm.getMessage("silent.installer.validation.database.config.message") + " **********************************\n");
            vrDatabaseConfig.forEach((message) -> {
                System.out.println(message.formattedText());
            });
            System.out.println("\n********************************************************************************************");
        }

        //validating Tomcat Details
        ValidationResult vrTomcatConfig = fiConfig.getTomcatConfig().validateAll();
        if (!vrTomcatConfig.isEmpty()) {
            valid = false;
            System.out.println("********************************************************************************************");
            System.out.println("\n********************************** " + rm.getMessage("silent.installer.validation.tomcat.config.message") + " ***********************************\n");
            vrTomcatConfig.forEach((message) -> {
                System.out.println(message.formattedText());
            });
            System.out.println("\n********************************************************************************************");
        }

        //validating LDAP Details
        LDAPConfig ldapConfig = fiConfig.getLdapConfig();
        ValidationResult vrLDAPConfig = ldapConfig.validateAll();

        //IIS requires auto configuration; Apache with SSL or without auto configuration is configured manually
        if (vrLDAPConfig.isEmpty()) {
            // These web server rules run only once the base LDAP checks pass. IIS needs
            // autoConfig.enable=true; Apache with both SSL and auto-config gets an error and still
            // goes through the manual prompt; Apache without auto-config goes to the prompt alone.
            // For example, type=apache, ssl.enable=true and autoConfig.enable=true add the error,
            // so the install is refused at the combined check below even if the user answers y.
            if (LDAPConfig.WebServerType.IIS.equals(ldapConfig.getWebServerType()) && !ldapConfig.isEnableAutoCfgForWebServer()) {
                vrLDAPConfig.addError(rm.getMessage("web.server.iis.autoconfig.invalid"));
            } else if (LDAPConfig.WebServerType.APACHE.equals(ldapConfig.getWebServerType()) && ldapConfig.isEnableSSLForWebServer() && ldapConfig.isEnableAutoCfgForWebServer()) {
                vrLDAPConfig.addError(rm.getMessage("web.server.apache.ssl.autoconfig.invalid"));
                // The prompt reads System.in and then closes it, so at most one of these branches
                // may run per process, which the else-if chain ensures.
                boolean bManuallyConf = manuallyConfigureApache();
                if (!bManuallyConf) {
                    valid = false;
                    System.out.println("\n****************************** " + rm.getMessage("apache.manual.config.silent.cancel") + " ******************************\n");
                }
            } else if (!ldapConfig.isEnableAutoCfgForWebServer() && LDAPConfig.WebServerType.APACHE.equals(ldapConfig.getWebServerType())) {
                // Apache managed outside the installer: the user must confirm the manual setup
                // before validation can pass.
                boolean bManuallyConf = manuallyConfigureApache();
                if (!bManuallyConf) {
                    valid = false;
                    System.out.println("\n****************************** " + rm.getMessage("apache.manual.config.silent.cancel") + " ******************************\n");
                }
            }
        }

        // Checked even when the LDAP config has already failed, so both sets of messages print
        // together under one heading.
        ValidationResult vrLDAPPropertyMappingConfig = fiConfig.getLDAPPropertyMappingConfig().validateAll();

        if (!vrLDAPConfig.isEmpty() || !vrLDAPPropertyMappingConfig.isEmpty()) {
            valid = false;
            System.out.println("*********************************** " + rm.getMessage("silent.installer.validation.ldap.config.message") + " ************************************\n");
            vrLDAPConfig.forEach((message) -> {
                System.out.println(message.formattedText());
            });
            vrLDAPPropertyMappingConfig.forEach((message) -> {
                System.out.println(message.formattedText());
            });
            System.out.println("\n********************************************************************************************\n");
        }

        // PrizmDoc answers are validated last; a failure here blocks the install like any other
        // section.
        ValidationResult prizmDocVR = fiConfig.getPrizmDocConfig().validateAll();
        if (!prizmDocVR.isEmpty()) {
            valid = false;
            System.out.println("********************************* " + rm.getMessage("silent.installer.validation.prizmdoc.config.message") + " **********************************\n");
            prizmDocVR.forEach((message) -> {
                System.out.println(message.formattedText());
            });
            System.out.println("\n********************************************************************************************\n");
        }

        return valid;
    }

    /**
     * This method prompts the user on the console with the instructions for
     * manually configuring Apache when insalling Falcon Silently
     *
     * @return boolean value, if the user has restarted Apache web server ->
     * true, false otherwise
     */
    private boolean manuallyConfigureApache() throws IOException {
        /*
         * Manually configure Apache
         */
        String instructions = installHelper.generateManualInstructionsForApache();

        // The instructions go to both the log and the console, then the user is asked until they
        // type y or n, matched ignoring case. Scanner.next reads one whitespace-delimited token,
        // so yes or any other word repeats the prompt. Returns true only for y. If input ends
        // before a y or n, next throws NoSuchElementException, which propagates out of validation
        // and launchSilentInstaller.
        Scanner sc = new Scanner(System.in);
        String sHasConfAndRestart = null;

        logger.log(Level.INFO, "\n********************************************************************************************\n");
        logger.log(Level.INFO, rm.getMessage("apache.manual.config.intro.silent"));
        logger.log(Level.INFO, "\n********************************************************************************************\n");
        logger.log(Level.INFO, instructions);
        logger.log(Level.INFO, "\n********************************************************************************************\n");

        System.out.println(rm.getMessage("apache.manual.config.intro.silent"));
        System.out.println("\n********************************************************************************************\n");
        System.out.println(instructions);

        do {
            System.out.print(rm.getMessage("apache.manual.config.silent.check"));
            sHasConfAndRestart = sc.next();
        } while (!sHasConfAndRestart.equalsIgnoreCase("y") && !sHasConfAndRestart.equalsIgnoreCase("n"));
        // Closing the Scanner also closes System.in, so no later console read in this process will
        // get input.
        sc.close();

        if (sHasConfAndRestart.equalsIgnoreCase("n")) {
            return false;
        } else {
            logger.log(Level.INFO, "Apache server has been manually configured and restarted to enable ssl.");
            System.out.println("\n********************************************************************************************\n");
            return true;
        }
    }

    /**
     * This initiates the Falcon Installation if everything is fine in the
     * answer file provided by the user for installation. Also handles switching
     * falcon configs from the defaults to the one provided in the answer file.
     * Initiates DB Creation, Tomcat Installation, IIS bridge, search server
     * installation and Falcon ingestion.
     */
    public void startFalconInstallation() {
        // Runs the install as an ordered chain: search server choice, config switch, database,
        // server configuration, search server and Falcon-Tomcat install, web server, object
        // ingest, ScanServices, PrizmDoc, Falcon2 and an optional patch. Each step waits for the
        // previous one, and any stored worker exception is rethrown right after its wait, so the
        // first failure skips every later step. Both catch blocks print the failure and return
        // normally, so callers never see an exception.
        try {
            // Must run first: it sets searchServer and enableFullTextSearch, which the
            // configuration manager, the switch blocks below and the FalconInstallerIngest
            // constructor all read.
            setSearchServer();
            // switch falcon configs to user configs
            ConfigurationManager configManager = ConfigurationManager.getInstance();
            // The configuration manager receives searchServer before updateAll writes the user
            // values over the defaults.
            installHelper.initConfigurationManager(configManager, searchServer);
            configManager.updateAll();
            LDAPConfig ldapConfig = fiConfig.getLdapConfig();
            TomcatConfig tomcatConfig = fiConfig.getTomcatConfig();

            // set the context roots for Falcon and ScanServices
            installHelper.setContextRootForFalcon(tomcatConfig.getFalconContextRoot());
            // Both context roots come from getTomcatConfig, where a missing ScanServices entry
            // falls back to the literal ScanServices and a given one is trimmed.
            installHelper.setContextRootForConnectKey(tomcatConfig.getConnectkeyContextRoot());

            //update the configurations
            System.out.println(rm.getMessage("message.configs.updated") + "\n");

            // On systems other than Windows the VC runtime step and its status line are skipped.
            if (SystemUtils.IS_OS_WINDOWS) {
                //installing Visual C++ Runtime Library
                installHelper.installVCLibrary();
                System.out.println(rm.getMessage("installation.status.vclib.success") + "\n");
            }

            //parse config and create database
            AntFalconBuilder afb = new AntFalconBuilder();
            // parseConfig runs before loadDatabase on the same builder, which every later step
            // also uses.
            afb.parseConfig();
            System.out.println(rm.getMessage("installation.status.parse.config.success") + "\n");
            // The create flag comes from the database.create entry for SQL Server, SQL Express and
            // PostgreSQL; the Oracle reader does not set it, so Oracle uses whatever value the
            // config object already holds.
            afb.loadDatabase(fiConfig.getDatabaseConfig().isCreateDatabase(), false);
            logger.log(Level.INFO, "Database Created.");
            System.out.println(rm.getMessage("installation.status.database.created") + "\n");
            System.out.print(rm.getMessage("installation.status.falcon.configuring.server"));

            // Runs the server configuration off the calling thread so this one can print a dot
            // every 3 seconds until it ends; any Exception is stored in the shared reference for
            // the check after the loop.
            Thread tConfigureServer = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        afb.configureServer();
                    } catch (Exception e) {
                        exception.set(e);
                    }
                }
            });

            tConfigureServer.setUncaughtExceptionHandler(this);
            tConfigureServer.start();
            while (tConfigureServer.isAlive()) {
                //Waiting for the thread for configuring server to load.
                Thread.sleep(3000);
                System.out.print(".");
            }

            // Rethrows the stored exception with its runtime type, so a FalconInstallException
            // reaches the first catch below and anything else the generic one.
            if (exception.get() != null) {
                throw exception.get();
            }
            System.out.println(rm.getMessage("installation.status.success") + "\n");

            // Install order is the search server binaries, then Falcon-Tomcat, then the IIS
            // bridge; the search servers are started only after all of these are in place.
            if (searchServer != null) {
                switch (searchServer) {
                    case IDOL: {
                        //Installing IDOL
                        logger.log(Level.INFO, "Installing IDOL...");
                        System.out.print(rm.getMessage("installation.status.idol.installing"));
                        // waitForThread runs its own 2-second dot loop and prints the success text
                        // itself, so no status line follows here.
                        waitForThread(() -> {
                            afb.installIDOL();
                        });
                        logger.log(Level.INFO, "Installed IDOL successfully");
                    }
                    break;
                    case SOLR: {
                        //Installing Solr
                        logger.log(Level.INFO, "Installing Solr...");
                        System.out.print(rm.getMessage("installation.status.solr.installing"));
                        waitForThread(() -> {
                            afb.installSolr();
                        });
                        logger.log(Level.INFO, "Installed Solr successfully");
                    }
                    break;
                }
            }

            //installing Falcon-Tomcat
            logger.log(Level.INFO, "Installing Falcon-Tomcat...");
            System.out.print(rm.getMessage("installation.status.falcon.installing"));
            waitForThread(() -> {
                afb.installFalcon();
            });
            logger.log(Level.INFO, "Installed Falcon-Tomcat successfully");

            WebServerType webServerType = ldapConfig.getWebServerType();
            // The bridge is installed only when the installer manages the web server and it is
            // IIS; Apache is never bridged here, and an externally managed IIS is left alone.
            if (ldapConfig.isEnableAutoCfgForWebServer() && WebServerType.IIS.equals(webServerType)) {
                // install the iis bridge
                logger.log(Level.INFO, "Installing IIS Bridge...");
                System.out.print(rm.getMessage("installation.status.iis.bridge.installing"));
                waitForThread(() -> {
                    afb.installIISBridge();
                });
                logger.log(Level.INFO, "IIS Bridge Installed Successfully");

            }

            if (searchServer != null) {
                switch (searchServer) {
                    case IDOL: {
                        //starting IDOL server
                        logger.log(Level.INFO, "Starting IDOL server...");
                        System.out.print(rm.getMessage("installation.status.idol.starting"));
                        waitForThread(() -> {
                            afb.startIDOL();
                        });
                        logger.log(Level.INFO, "IDOL server started successfully");
                    }
                    break;
                    case SOLR: {
                        //starting Solr server
                        logger.log(Level.INFO, "Starting Solr server...");
                        System.out.print(rm.getMessage("installation.status.solr.starting"));
                        waitForThread(() -> {
                            // Solr is configured for Falcon only after it has been started, within
                            // the same case.
                            afb.startSolr();
                        });
                        logger.log(Level.INFO, "Solr server started successfully");
                        //configuring Solr
                        logger.log(Level.INFO, "Configuring Solr for Falcon....");
                        System.out.print(rm.getMessage("installation.status.solr.configuring"));
                        waitForThread(() -> {
                            afb.configureSolr();
                        });
                        logger.log(Level.INFO, "Solr configured for Falcon successfully");
                    }
                    break;
                }
            }

            // short pause before starting Falcon Tomcat
            Thread.sleep(5000);

            // starting Falcon Tomcat
            logger.log(Level.INFO, "Starting Falcon Tomcat...");
            System.out.print(rm.getMessage("installation.status.falcon.starting"));
            // Starting Falcon, creating fiIngest and waiting for Tomcat share this thread;
            // waitForTomcatStartup polls the configured host and port for up to five minutes, so
            // the loop below ends only once Tomcat listens or the timeout fails. Only
            // FalconInstallException is caught here; unchecked throwables reach uncaughtException.
            Thread tStartingFalcon = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        afb.startFalcon();

                        // The ingest, ScanServices and Falcon2 steps below read this field, so
                        // they rely on this statement having run; if startFalcon fails first, the
                        // stored exception stops the chain before they are reached.
                        fiIngest = new FalconInstallerIngest(fiConfig, enableFullTextSearch);
                        waitForTomcatStartup(tomcatConfig.getHostName(), tomcatConfig.getPort());
                    } catch (FalconInstallException e) {
                        exception.set(e);
                    }
                }
            });
            tStartingFalcon.setUncaughtExceptionHandler(this);
            tStartingFalcon.start();
            while (tStartingFalcon.isAlive()) {
                Thread.sleep(3000);
                System.out.print(".");
            }

            if (exception.get() != null) {
                throw exception.get();
            }

            logger.log(Level.INFO, "Successfully Started Falcon Tomcat");
            System.out.println(rm.getMessage("installation.status.success") + "\n");

            // With auto-config off the web server is expected to be running already and is only
            // probed; a stopped server fails with the key error.iis.not.started for IIS and
            // error.apache.not.started for any other type. With it on, the helper starts the
            // server and waits for it.
            if (!ldapConfig.isEnableAutoCfgForWebServer()) {
                //external control of web server status
                logger.log(Level.INFO, "Web Server " + webServerType.name().toLowerCase() + " control external");
                if (!FalconInstallerUtil.isWebServerRunning(ldapConfig.getWebServerType(), ldapConfig.getWebServerHost(), ldapConfig.getWebServerPort())) {
                    logger.log(Level.SEVERE, webServerType.name().toLowerCase() + " server not started.");
                    throw new FalconInstallException("error." + (WebServerType.IIS.equals(webServerType) ? "iis" : "apache") + ".not.started");
                }
            } else {
                // startup web server
                logger.log(Level.INFO, "Starting Web Server " + webServerType.name().toLowerCase());
                // The status key is built from the lower-cased enum name, so IIS gives
                // installation.status.iis.starting and each WebServerType needs a matching
                // resource entry.
                System.out.print(rm.getMessage("installation.status." + webServerType.name().toLowerCase() + ".starting"));
                installHelper.startupWebServer(webServerType, ldapConfig.getWebServerHome(), ldapConfig.getLINUXDist());
                installHelper.waitForWebServerStartup(ldapConfig);
                System.out.println(rm.getMessage("installation.status.success") + "\n");
            }

            /**
             * Installing Falcon Objects
             */
            System.out.print(rm.getMessage("installation.status.falcon.objects.installing"));
            // Object ingest against the running server; this wait polls every 5 seconds instead of
            // 3.
            Thread tInstallingFalconObjects = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        fiIngest.doIngest();
                    } catch (Exception e) {
                        exception.set(e);
                    }
                }
            });
            tInstallingFalconObjects.setUncaughtExceptionHandler(this);
            tInstallingFalconObjects.start();
            while (tInstallingFalconObjects.isAlive()) {
                Thread.sleep(5000);
                System.out.print(".");
            }

            if (exception.get() != null) {
                throw exception.get();
            }

            System.out.println(rm.getMessage("installation.status.success") + "\n");

            logger.log(Level.INFO, "Installing ScanServices...");
            System.out.print(rm.getMessage("installation.status.scanservices.installing"));
            // A failure here also sets errorWhileLicensingFalcon, which trims the failure output
            // in the catch at the end of this method.
            Thread scanServicesThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        fiIngest.installScanServices();
                    } catch (Exception e) {
                        exception.set(e);
                        errorWhileLicensingFalcon = true;

                    }
                }
            });
            scanServicesThread.setUncaughtExceptionHandler(this);
            scanServicesThread.start();
            while (scanServicesThread.isAlive()) {
                Thread.sleep(5000);
                System.out.print(".");
            }

            if (exception.get() != null) {
                throw exception.get();
            }

            System.out.println(rm.getMessage("installation.status.success") + "\n");
            logger.log(Level.INFO, "ScanServices is enabled successfully");


            logger.log(Level.INFO, "Starting PrizmDoc Installation...");
            System.out.print(rm.getMessage("installation.status.prizmdoc.install"));
            // Picks the PrizmDoc installer by OS; on a system that is neither Windows nor Linux
            // success stays false, so this step fails with installation.prizmdoc.failed.
            // getPrizmDocConfig reads prop again at this point, and the failure line is printed by
            // this thread before the main thread reports the error.
            Thread tStartingPrizmDoc = new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean success = false;
                    try {
                        if (SystemUtils.IS_OS_WINDOWS) {
                            success = installHelper.installPrizmDocWindows(getPrizmDocConfig());
                        } else if (SystemUtils.IS_OS_LINUX) {
                            success = installHelper.installPrizmDocLinux(getPrizmDocConfig());
                        }
                        if (!success) {
                            throw new FalconInstallException("installation.prizmdoc.failed");
                        }
                    } catch (FalconInstallException e) {
                        exception.set(e);
                        logger.log(Level.INFO, "Exception while installing PrizmDoc client: " + e.getMessage(), e);
                        System.out.println(rm.getMessage("installation.status.failed") + "\n");
                    }
                }
            });
            tStartingPrizmDoc.setUncaughtExceptionHandler(this);
            tStartingPrizmDoc.start();
            while (tStartingPrizmDoc.isAlive()) {
                Thread.sleep(3000);
                System.out.print(".");
            }

            if (exception.get() != null) {
                throw exception.get();
            }

            logger.log(Level.INFO, "Installed PrizmDoc successfully");
            System.out.println(rm.getMessage("installation.status.success") + "\n");


            System.out.print(rm.getMessage("installation.status.falcon2.install"));
            // Falcon2 install reuses fiIngest; any Exception is stored and its failure text
            // printed from this thread.
            Thread falcon2Install = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        fiIngest.installFalcon2();
                    } catch (Exception e) {
                        exception.set(e);
                        logger.log(Level.INFO, "Exception while installing Docushare Lyte: " + e.getMessage(), e);
                        System.out.print(rm.getMessage("installation.status.failed"));
                    }
                }
            });
            falcon2Install.setUncaughtExceptionHandler(this);
            falcon2Install.start();
            while (falcon2Install.isAlive()) {
                Thread.sleep(5000);
                System.out.print(".");
            }

            if (exception.get() != null) {
                throw exception.get();
            }

            System.out.println(rm.getMessage("installation.status.success") + "\n");

            // checking for patch updates
            if (FalconInstallerUtil.canPatch()) {
                // Patching needs Falcon stopped: it is stopped, given a fixed 30-second pause,
                // patched on a worker thread that prints no dots, then started again through
                // waitForThread.
                System.out.println("\n\n********************************************************************************************\n");
                System.out.println("************************** Preparing for Patch install **************************\n");
                //Stop falcon tomcat
                System.out.print("Stopping Falcon");
                waitForThread(() -> {
                    afb.stopFalcon();
                });
                Thread.sleep(30000);

                Thread patchInstall = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            boolean success = false;
                            // The patch installer receives the install directory and the LDAP
                            // config; a false return is turned into error.installing.patch so it
                            // flows through the same exception path as a thrown failure.
                            success = FalconSilentInstallManager.getFalconPatchSilentInstaller().launchSilentInstaller(InstallerConstants.INSTALL_DIR, fiConfig.getLdapConfig());

                            if (!success) {
                                throw new FalconInstallException("error.installing.patch");
                            }
                        } catch (Exception e) {
                            exception.set(e);
                            logger.log(Level.INFO, "Exception while patching: " + e.getMessage(), e);
                            System.out.print(rm.getMessage("installation.status.failed"));
                        }
                    }
                });
                patchInstall.setUncaughtExceptionHandler(this);
                patchInstall.start();
                while (patchInstall.isAlive()) {
                    Thread.sleep(5000);
                }

                if (exception.get() != null) {
                    throw exception.get();
                }

                //restart falcon
                System.out.print("Restart Falcon");
                waitForThread(() -> {
                    afb.startFalcon();
                });
            }
            // These lines sit after the canPatch block and run whether or not a patch was applied.
            System.out.println("************************** End of Patch install **************************\n");
            System.out.println(rm.getMessage("installation.status.success") + "\n");



            //cleanup sensitive data
            if (!InstallerConstants.DEVELOPMENT_MODE) {
                // Reached only after every step succeeded; a failure returns from a catch block
                // first, and in that case the sensitive files stay on disk. In development mode
                // they are kept as well.
                logger.log(Level.INFO, "Deleting sensitive files...");
                installHelper.deleteSensitiveXMLFiles();
            }

        } catch (FalconInstallException fie) {
            // errorWhileLicensingFalcon is true only after the ScanServices step failed; then just
            // the specific message is shown, with no SEVERE log entry and no generic failure
            // lines.
            System.out.println("\n\n" + rm.getErrorMessage(fie));
            if (errorWhileLicensingFalcon == false) {
                logger.log(Level.SEVERE, "Error while installing Falcon.", fie);
                System.out.println("\n" + rm.getMessage("error.unexpected"));
                System.out.println("\n" + rm.getMessage("message.falcon.install.failed"));
            }
            return;
        } catch (Exception e) {
            // Any other failure ends here, including one stored from a worker thread that is not a
            // FalconInstallException.
            logger.log(Level.SEVERE, "Unexpected error encountered while installing Falcon.", e);
            System.out.println("\n" + rm.getMessage("error.unexpected"));
            System.out.println("\n" + rm.getMessage("message.falcon.install.failed") + "\n");
            return;
        }

        System.out.println(rm.getMessage("message.falcon.install.success") + "\n");
        logger.log(Level.INFO, "Installed Falcon successfully");
    }

    /**
     * Runs r on a new thread with this object as uncaught-exception handler and prints a dot every
     * 2 seconds until it ends. A Runnable cannot throw checked exceptions, so failures arrive only
     * as unchecked throwables through uncaughtException. After the wait the shared exception is
     * rethrown if set; otherwise the success text is logged and printed.
     */
    private void waitForThread(Runnable r) throws Exception {
        Thread thread = new Thread(r);
        thread.setUncaughtExceptionHandler(this);
        thread.start();
        while (thread.isAlive()) {
            Thread.sleep(2000);
            System.out.print(".");
        }
        if (exception.get() != null) {
            throw exception.get();
        }
        print(Level.INFO, rm.getMessage("installation.status.success"));
        System.out.println("\n");
    }

    /**
     * Gets Database Config details from the answer file.
     */
    public DatabaseConfig getDatabaseConfig() {
        // The type is matched to a DatabaseType name ignoring case, so postgresql or PostgreSQL
        // both select POSTGRESQL. A missing or unknown value ends the JVM via exitInstallation,
        // which never returns, so valueOf below only ever sees a name that exists.
        String databaseConfigString = prop.getProperty("databaseConfig.database");
        if (databaseConfigString == null) {
            System.out.println(rm.getMessage("silent.db.type.required"));
            exitInstallation();
        } else {
            boolean enumExists = false;
            for (DatabaseType databaseType : DatabaseType.values()) {
                if (databaseType.name().equalsIgnoreCase(databaseConfigString)) {
                    enumExists = true;
                }
            }
            if (!enumExists) {
                System.out.println(rm.getMessage("silent.db.type.invalid"));
                exitInstallation();
            }
        }
        DatabaseType databaseType = DatabaseType.valueOf(prop.getProperty("databaseConfig.database").toUpperCase());
        DatabaseConfig dbConfig;
        switch (databaseType) {
            case ORACLE:
                dbConfig = getOracleConfig();
                break;
            case POSTGRESQL:
                dbConfig = getPostgreSQLConfig();
                break;
            case SQLEXPRESS:
                dbConfig = getSQLExpressConfig();
                break;
            // Any other DatabaseType falls back to the SQL Server reader.
            default:
                dbConfig = getSQLServerConfig();
        }
        return dbConfig;
    }

    /**
     * Gets SQL Express Config details from the answer file.
     */
    public SQLExpressConfig getSQLExpressConfig() {
        // Fills the config object from FalconSilentInstallManager with the sqlexpressConfig.*
        // entries; missing entries are passed on as null.
        SQLExpressConfig sqleConfig = FalconSilentInstallManager.getSQLExpressConfig();

        sqleConfig.setDbHostName(prop.getProperty("sqlexpressConfig.host"));
        sqleConfig.setDbPort(prop.getProperty("sqlexpressConfig.port"));
        sqleConfig.setDbName(prop.getProperty("sqlexpressConfig.databaseName"));
        sqleConfig.setDbInstanceName(prop.getProperty("sqlexpressConfig.instanceName"));
        // Only instanceType=default, in any case, selects the default instance; any other value,
        // or none, selects a named instance.
        if ("default".equalsIgnoreCase(prop.getProperty("sqlexpressConfig.instanceType"))) {
            sqleConfig.setUseDefaultInstance(true);
            sqleConfig.setUseNamedInstance(false);
        } else {
            sqleConfig.setUseDefaultInstance(false);
            sqleConfig.setUseNamedInstance(true);
        }
        sqleConfig.setDbUserName(prop.getProperty("sqlexpressConfig.user"));
        sqleConfig.setDbPassword(prop.getProperty("sqlexpressConfig.password"));
        // new Boolean(String) is true only for the text true in any case; a missing or other value
        // gives false, so database creation and SQL Express install are off unless stated.
        sqleConfig.setCreateDatabase(new Boolean(prop.getProperty("sqlexpressConfig.database.create")));
        sqleConfig.setInstallSQLExpress(new Boolean(prop.getProperty("sqlexpressConfig.install.sqlexpress")));

        return sqleConfig;
    }

    /**
     * Gets SQL Server Config details from the answer file.
     */
    public SQLServerConfig getSQLServerConfig() {
        // Same layout as the SQL Express reader with mssqlConfig.* keys, without the SQL Express
        // install flag.
        SQLServerConfig ssConfig = FalconSilentInstallManager.getSQLServerConfig();
        ssConfig.setDbHostName(prop.getProperty("mssqlConfig.host"));
        ssConfig.setDbPort(prop.getProperty("mssqlConfig.port"));
        ssConfig.setDbName(prop.getProperty("mssqlConfig.databaseName"));
        ssConfig.setDbInstanceName(prop.getProperty("mssqlConfig.instanceName"));
        if ("default".equalsIgnoreCase(prop.getProperty("mssqlConfig.instanceType"))) {
            ssConfig.setUseDefaultInstance(true);
            ssConfig.setUseNamedInstance(false);
        } else {
            ssConfig.setUseDefaultInstance(false);
            ssConfig.setUseNamedInstance(true);
        }
        ssConfig.setDbUserName(prop.getProperty("mssqlConfig.user"));
        ssConfig.setDbPassword(prop.getProperty("mssqlConfig.password"));
        ssConfig.setCreateDatabase(new Boolean(prop.getProperty("mssqlConfig.database.create")));
        return ssConfig;
    }

    /**
     * Gets PostgreSQL Config details from the answer file.
     */
    public PostgreSQLConfig getPostgreSQLConfig() {
        // Reads postgresConfig.* keys; there is no instance name or type, and the database name
        // key is postgresConfig.database.name.
        PostgreSQLConfig pgsqlConfig = FalconSilentInstallManager.getPostgreSQLConfig();
        pgsqlConfig.setDbHostName(prop.getProperty("postgresConfig.host"));
        pgsqlConfig.setDbPort(prop.getProperty("postgresConfig.port"));
        pgsqlConfig.setDbUserName(prop.getProperty("postgresConfig.user"));
        pgsqlConfig.setDbPassword(prop.getProperty("postgresConfig.password"));
        pgsqlConfig.setDbName(prop.getProperty("postgresConfig.database.name"));
        pgsqlConfig.setCreateDatabase(new Boolean(prop.getProperty("postgresConfig.database.create")));
        return pgsqlConfig;
    }

    /**
     * Gets License details from the answer file.
     */
    public LicenseConfig getLicenseConfig() {
        // Only the license file path is taken from the answer file; setSearchServer later reads
        // the fullTextSearch element from that file.
        LicenseConfig licenseConfig = FalconSilentInstallManager.getLicenseConfig();
        licenseConfig.setLicenseFilePath(prop.getProperty("falcon.licenseFilePath"));
        return licenseConfig;
    }

    /**
     * Gets Oracle Config details from the answer file.
     */
    public OracleConfig getOracleConfig() {
        // Oracle entries include SID, service name and two tablespaces; no create-database flag is
        // read for Oracle.
        OracleConfig oracleConfig = FalconSilentInstallManager.getOracleConfig();
        oracleConfig.setDbHostName(prop.getProperty("oracleConfig.host"));
        oracleConfig.setDbPort(prop.getProperty("oracleConfig.port"));
        oracleConfig.setDbUserName(prop.getProperty("oracleConfig.user"));
        oracleConfig.setDbPassword(prop.getProperty("oracleConfig.password"));
        oracleConfig.setDbSID(prop.getProperty("oracleConfig.dbsid"));
        oracleConfig.setDbServiceName(prop.getProperty("oracleConfig.db.service.name"));
        oracleConfig.setIndexTablespace(prop.getProperty("oracleConfig.index.tablespace"));
        oracleConfig.setOverflowTablespace(prop.getProperty("oracleConfig.overflow.tablespace"));
        return oracleConfig;
    }

    /**
     * Gets Tomcat Config details from the answer file.
     */
    public TomcatConfig getTomcatConfig() {
        // The scheme must name a URIScheme ignoring case or the JVM exits; host, port, context
        // root and content store are copied as given.
        TomcatConfig tomcatConfig = FalconSilentInstallManager.getTomcatConfig();

        String tomcatConfigSchemeString = prop.getProperty("tomcatConfig.scheme");
        if (tomcatConfigSchemeString == null) {
            System.out.println(rm.getMessage("silent.tomcat.scheme.required"));
            exitInstallation();
        } else {
            boolean enumExists = false;
            for (URIScheme scheme : URIScheme.values()) {
                if (scheme.name().equalsIgnoreCase(tomcatConfigSchemeString)) {
                    enumExists = true;
                }
            }
            if (!enumExists) {
                System.out.println(rm.getMessage("silent.tomcat.scheme.invalid"));
                exitInstallation();
            }
        }

        tomcatConfig.setContentRoot(prop.getProperty("tomcatConfig.contentStore"));
        tomcatConfig.setFalconContextRoot(prop.getProperty("tomcatConfig.falcon.contextRoot"));
        tomcatConfig.setHostName(prop.getProperty("tomcatConfig.host"));
        tomcatConfig.setPort(prop.getProperty("tomcatConfig.port"));
        tomcatConfig.setScheme(URIScheme.valueOf(prop.getProperty("tomcatConfig.scheme").toUpperCase()));

        String defaultLocale = prop.getProperty("tomcatConfig.defaultLocale");

        Locale locale = null;
        if (defaultLocale != null) {
            // A value such as fr_FR is split at the underscore into language fr and country FR; a
            // value without an underscore, such as de, becomes a language-only Locale.
            if (defaultLocale.contains("_")) {
                String[] split = defaultLocale.split("_");
                locale = new Locale(split[0], split[1]);
            } else {
                locale = new Locale(defaultLocale);
            }
        }

        if (defaultLocale != null) {
            FalconLocale fl;
            // The parsed Locale must match a FalconLocale or the install exits; a missing
            // defaultLocale leaves the config's existing default untouched.
            if ((fl = TomcatConfig.FalconLocale.getFalconLocale(locale)) != null) {
                tomcatConfig.setDefaultLocale(fl);
            } else {
                System.out.println(rm.getMessage("silent.tomcat.default.locale.invalid"));
                exitInstallation();
            }
        }
        tomcatConfig.setDefaultTimeZone(prop.getProperty("tomcatConfig.default.timezone"));
        String connectKeyContextRoot = prop.getProperty("tomcatConfig.scanServices.contextRoot");
        // A missing ScanServices context root defaults to ScanServices; a given one is trimmed, so
        // a padded value loses its spaces.
        if (connectKeyContextRoot == null) {
            connectKeyContextRoot = "ScanServices";
        }
        tomcatConfig.setConnectkeyContextRoot(connectKeyContextRoot.trim());

        return tomcatConfig;
    }

    /**
     * Gets LDAP Config details from the answer file.
     */
    public LDAPConfig getLDAPConfig() {
        // Three checks can end the JVM: the web server type must exist and match a WebServerType,
        // Apache needs a supported version, and the LDAP server type must match an LDAPServerType.
        // Because exitInstallation never returns, the valueOf calls below only see names that
        // exist.
        LDAPConfig ldapConfig = FalconSilentInstallManager.getLDAPConfig();

        String webServerTypeString = prop.getProperty("ldapConfig.webServer.type");
        if (webServerTypeString != null) {
            boolean enumExists = false;
            for (WebServerType webServerType : WebServerType.values()) {
                if (webServerType.name().equalsIgnoreCase(webServerTypeString)) {
                    enumExists = true;
                    break;
                }
            }
            if (!enumExists) {
                System.out.println(rm.getMessage("silent.ldap.web.server.type.invalid"));
                exitInstallation();
            }
        } else {
            System.out.println(rm.getMessage("silent.ldap.web.server.type.required"));
            exitInstallation();
        }

        // The version is required only for Apache; valueByVersion returns null for an unsupported
        // value, and both messages list the supported versions.
        if (WebServerType.APACHE.equals(WebServerType.valueOf(webServerTypeString.trim().toUpperCase()))) {
            String apacheVersion = prop.getProperty("ldapConfig.webServer.apache.version");
            if (apacheVersion != null && !apacheVersion.trim().isEmpty()) {
                WebServerVersion wsVersion = WebServerVersion.valueByVersion(apacheVersion.trim());

                if (wsVersion == null) {
                    System.out.println(rm.getMessage("silent.ldap.apache.version.invalid", WebServerVersion.getSupportedApacheVersionsAsString()));
                    exitInstallation();
                }
                ldapConfig.setWebServerVersion(wsVersion);
            } else {
                System.out.println(rm.getMessage("silent.ldap.apache.version.required", WebServerVersion.getSupportedApacheVersionsAsString()));
                exitInstallation();
            }
        }

        String ldapServerTypeString = prop.getProperty("ldapConfig.server.type");
        if (ldapServerTypeString == null) {
            System.out.println(rm.getMessage("silent.ldap.server.type.required"));
            exitInstallation();
        } else {
            boolean enumExists = false;
            for (LDAPServerType ldapServerType : LDAPServerType.values()) {
                if (ldapServerType.name().equalsIgnoreCase(ldapServerTypeString)) {
                    enumExists = true;
                }
            }
            if (!enumExists) {
                System.out.println(rm.getMessage("silent.ldap.server.type.invalid"));
                exitInstallation();
            }
        }

        // Port rules: an absent entry defaults to 443 when web server SSL is on and 80 otherwise;
        // a present but blank entry stops the install; anything else is trimmed. For example,
        // ssl.enable=TRUE with no port gives 443.
        Boolean enableSSLForWebServer = new Boolean(prop.getProperty("ldapConfig.webServer.ssl.enable"));
        String webServerPort = prop.getProperty("ldapConfig.webServer.port");
        if (webServerPort == null) {
            ldapConfig.setWebServerPort(enableSSLForWebServer ? "443" : "80");
        } else if (webServerPort.trim().isEmpty()) {
            System.out.println(rm.getMessage("silent.ldap.web.server.port.required"));
            exitInstallation();
        } else {
            ldapConfig.setWebServerPort(webServerPort.trim());
        }


        // This flag is stored as the web server auto-config setting for every web server type, and
        // IIS validation requires it to be true.
        Boolean enableAutoConfigForApache = new Boolean(prop.getProperty("ldapConfig.webServer.autoConfig.enable"));
        ldapConfig.setEnableAutoCfgForWebServer(enableAutoConfigForApache);
        ldapConfig.setEnableSSLForWebServer(enableSSLForWebServer);
        ldapConfig.setEnableSSLForLDAPServer(new Boolean(prop.getProperty("ldapConfig.server.ssl.enable")));
        ldapConfig.setWebServerType(WebServerType.valueOf(webServerTypeString.toUpperCase()));
        ldapConfig.setWebServerHost(prop.getProperty("ldapConfig.webServer.host"));
        ldapConfig.setWebServerHome(prop.getProperty("ldapConfig.webServer.home"));
        ldapConfig.setLdapHost(prop.getProperty("ldapConfig.host"));
        ldapConfig.setLdapPort(prop.getProperty("ldapConfig.port"));
        ldapConfig.setLdapServerType(LDAPServerType.valueOf(prop.getProperty("ldapConfig.server.type").toUpperCase()));
        ldapConfig.setAgentDN(prop.getProperty("ldapConfig.agentDN"));
        ldapConfig.setAgentPassword(prop.getProperty("ldapConfig.agent.password"));
        ldapConfig.setCoordinatorDN(prop.getProperty("ldapConfig.coordinatorDN"));
        ldapConfig.setCoordinatorPassword(prop.getProperty("ldapConfig.coordinator.password"));
        ldapConfig.setSiteAdminDN(prop.getProperty("ldapConfig.site.adminDN"));
        ldapConfig.setRootDIT(prop.getProperty("ldapConfig.rootDIT"));
        return ldapConfig;
    }

    /**
     * Gets LDAP Property Config details from the answer file.
     */
    public LDAPPropertyMappingConfig getLDAPPropertyMappingConfig() {
        // Copies the eight ldapPropertyMappingConfig.* entries as given; missing ones are passed
        // on as null and nothing here exits.
        LDAPPropertyMappingConfig ldapPropertyMappingConfig = FalconSilentInstallManager.getLDAPPropertyMappingConfig();
        ldapPropertyMappingConfig.setFirstName(prop.getProperty("ldapPropertyMappingConfig.first.name"));
        ldapPropertyMappingConfig.setLastName(prop.getProperty("ldapPropertyMappingConfig.last.name"));
        ldapPropertyMappingConfig.setUserName(prop.getProperty("ldapPropertyMappingConfig.user.name"));
        ldapPropertyMappingConfig.setEmail(prop.getProperty("ldapPropertyMappingConfig.email"));
        ldapPropertyMappingConfig.setDescription(prop.getProperty("ldapPropertyMappingConfig.description"));
        ldapPropertyMappingConfig.setTitle(prop.getProperty("ldapPropertyMappingConfig.title"));
        ldapPropertyMappingConfig.setSummary(prop.getProperty("ldapPropertyMappingConfig.summary"));
        ldapPropertyMappingConfig.setKeywords(prop.getProperty("ldapPropertyMappingConfig.keywords"));

        return ldapPropertyMappingConfig;
    }

    /**
     * Gets PrizmDoc Config details from the answer file.
     */

    public PrizmConfig getPrizmDocConfig() {
        // This reader never exits: an unknown scheme is skipped and leaves the object's current
        // scheme, and the client host, port and secret key are set, trimmed, only when present. It
        // is also called from the PrizmDoc install thread, so prop is read again at that point.
        PrizmConfig prizmDocConfig = FalconSilentInstallManager.getPrizmDocConfig();
        // Service credentials and install folder are copied as given, possibly null.
        prizmDocConfig.setServiceUser(prop.getProperty("prizm.service.user"));
        prizmDocConfig.setServicePassword(prop.getProperty("prizm.service.password"));
        prizmDocConfig.setInstallFolder(prop.getProperty("prizm.install.folder"));


        prizmDocConfig.setServerHost(prop.getProperty("prizm.server.host"));
        // Scheme text is trimmed and lower-cased before comparing with each lower-cased URIScheme
        // name, so a padded or upper-case value still matches.
        String serverSchemeStr = prop.getProperty("prizm.scheme");
        if (serverSchemeStr != null) {
            serverSchemeStr = serverSchemeStr.trim().toLowerCase();
            for (URIScheme scheme : URIScheme.values()) {
                if (scheme.name().toLowerCase().equals(serverSchemeStr)) {
                    prizmDocConfig.setServerScheme(scheme);
                    break;
                }
            }
        }
        prizmDocConfig.setServerPort(prop.getProperty("prizm.server.port"));


        String prizmClientSchemeStr = prop.getProperty("prizm.client.scheme");
        if (prizmClientSchemeStr != null) {
            prizmClientSchemeStr = prizmClientSchemeStr.trim().toLowerCase();
            for (URIScheme scheme : URIScheme.values()) {
                if (scheme.name().toLowerCase().equals(prizmClientSchemeStr)) {
                    prizmDocConfig.setClientScheme(scheme);
                    break;
                }
            }
        }

        String prizmClientHost = prop.getProperty("prizm.client.host");
        if (prizmClientHost != null) {
            prizmDocConfig.setClientHost(prizmClientHost.trim());
        }

        String prizmClientPort = prop.getProperty("prizm.client.port");
        if (prizmClientPort != null) {
            prizmDocConfig.setClientPort(prizmClientPort.trim());
        }

        String prizmSecretKey = prop.getProperty("prizm.client.secretKey");
        if (prizmSecretKey != null) {
            prizmDocConfig.setSecretKey(prizmSecretKey.trim());
        }

        return prizmDocConfig;
    }

    /**
     * Loads the Answer File provided by the user into java properties.
     *
     * @param answerFilePath - absolute path of the answer file.
     */
    public boolean loadAnswerFile(String answerFilePath) {
        // Reads the file as UTF-8 lines, rebuilds it in memory with each backslash doubled, then
        // loads it into prop. Properties.load treats a backslash as an escape, so doubling keeps
        // Windows paths literal: C:\Falcon\data is written as C:\\Falcon\\data and read back as
        // C:\Falcon\data. It also means unicode escapes and trailing-backslash line continuations
        // are read as plain text.
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            List<String> answers;
            try {
                answers = Files.readAllLines(Paths.get(answerFilePath));
            } catch (FileNotFoundException | NoSuchFileException e) {
                logger.log(Level.SEVERE, "Could not find or access Answer file -> " + e);
                System.out.println("Answer File " + answerFilePath + " not found or cannot be accessed.");
                return false;
            }

            for (String answer : answers) {
                out.write(answer.replace("\\", "\\\\").getBytes(StandardCharsets.UTF_8));
                // Lines are joined with \n, since readAllLines has dropped the original
                // separators.
                out.write("\n".getBytes());
            }

            InputStream is = new ByteArrayInputStream(out.toByteArray());

            // prop is replaced before loading; if load throws, it holds a partly filled object and
            // the method returns false.
            prop = new Properties();
            prop.load(new InputStreamReader(is, StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while loading from Answer file -> " + e);
            return false;
        }
    }

    /**
     * Waits for tomcat startup by connecting to the host at the port specified.
     *
     * @param tomcatHost - host on which tomcat server being run and configured
     * to be installed.
     * @param tomcatPort - port number where tomcat will be listening to.
     */
    public void waitForTomcatStartup(String tomcatHost, String tomcatPort) throws FalconInstallException {
        // Polls every 5 seconds until installHelper sees the port in use. The five-minute limit is
        // checked only after a failed poll, so the timeout throws tomcat.startup.error on the
        // first miss past 300000 ms, after about 60 polls. IOException and InterruptedException
        // are logged and the loop goes on, skipping the timeout check for that round.
        final int FIVE_MINUTES = 300000;
        Date startTime = new Date();
        while (true) {
            try {
                Thread.sleep(5000);
                if (installHelper.isPortInUse(tomcatHost, tomcatPort)) {
                    logger.log(Level.INFO, "Tomcat started successfully(" + (new Date().getTime() - startTime.getTime()) + "ms)...listening in port number " + tomcatPort);
                    break;
                } else {
                    if ((new Date().getTime() - startTime.getTime()) > FIVE_MINUTES) {//five mins
                        logger.log(Level.SEVERE, "Tomcat did not startup within five minutes");
                        throw new FalconInstallException("tomcat.startup.error");
                    }
                }
                System.out.print(".");
            } catch (IOException | InterruptedException e) {
                logger.log(Level.WARNING, "Exception while waiting for tomcat startup...", e);
            }
        }
    }

    /**
     * Receives throwables that escape a worker thread's run method. Only Exception subclasses are
     * kept; an Error is dropped, so the waiting loop finds no stored exception and carries on.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        if (throwable instanceof Exception) {
            exception.set((Exception) throwable);
        }
    }

    /**
     * log the details of the answer file entries in a nicer way.
     */
    public void logDetails() {
        // Writes the read configuration to the log by listing each bean property through
        // java.beans introspection, stopping at Object so getClass is left out. Each get...Config
        // call reads prop again and sets the values on the object again, so the same exit checks
        // run a second time. Reflection errors are logged at INFO and end the dump without
        // affecting the install.
        DatabaseType dbType = fiConfig.getDatabaseConfig().getDatabaseType();
        logger.log(Level.INFO, "Database Type: " + dbType);
        try {
            StringBuilder logDetails;
            logDetails = new StringBuilder();
            logDetails.append("##################LicenseConfig#############################\n");
            for (PropertyDescriptor propertyDescriptor : Introspector.getBeanInfo(getLicenseConfig().getClass(), Object.class).getPropertyDescriptors()) {
                logDetails.append(describeProperty(propertyDescriptor, getLicenseConfig()));
            }
            logDetails.append("\n###################################################################");

            logDetails.append("##################DatabaseConfig#############################\n");
            // The license and database sections introspect the runtime class of the returned
            // object, so a subclass such as OracleConfig lists its own properties; the other
            // sections use the declared class.
            for (PropertyDescriptor propertyDescriptor : Introspector.getBeanInfo(getDatabaseConfig().getClass(), Object.class).getPropertyDescriptors()) {
                logDetails.append(describeProperty(propertyDescriptor, getDatabaseConfig()));
            }
            logDetails.append("\n###################################################################");

            logDetails.append("\n##################LDAPConfig#######################################\n");
            for (PropertyDescriptor propertyDescriptor : Introspector.getBeanInfo(LDAPConfig.class, Object.class).getPropertyDescriptors()) {
                logDetails.append(describeProperty(propertyDescriptor, getLDAPConfig()));
            }
            logDetails.append("\n###################################################################");

            logDetails.append("\n##################TomcatConfig#####################################\n");
            for (PropertyDescriptor propertyDescriptor : Introspector.getBeanInfo(TomcatConfig.class, Object.class).getPropertyDescriptors()) {
                logDetails.append(describeProperty(propertyDescriptor, getTomcatConfig()));
            }
            logDetails.append("\n###################################################################");

            logDetails.append("\n##############LDAPPropertyMappingConfig############################\n");
            for (PropertyDescriptor propertyDescriptor : Introspector.getBeanInfo(LDAPPropertyMappingConfig.class, Object.class).getPropertyDescriptors()) {
                logDetails.append(describeProperty(propertyDescriptor, getLDAPPropertyMappingConfig()));
            }
            logDetails.append("\n###################################################################");

            logDetails.append("\n##############PrizmDocConfig############################\n");
            for (PropertyDescriptor propertyDescriptor : Introspector.getBeanInfo(PrizmConfig.class, Object.class).getPropertyDescriptors()) {
                logDetails.append(describeProperty(propertyDescriptor, getPrizmDocConfig()));
            }
            logDetails.append("\n###################################################################");


            // Logged as one INFO record so all sections stay together in the log.
            logger.log(Level.INFO, "##########Logged Details######################### \n" + logDetails + "\n##############End of Logged Details################################");

        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | IntrospectionException e) {
            logger.log(Level.INFO, "Error logging Answer file details into log file because of " + e);
        }
    }

    /**
     * Formats a bean property for logging, masking passwords and secrets.
     */
    private String describeProperty(PropertyDescriptor propertyDescriptor, Object bean)
            throws IllegalAccessException, InvocationTargetException {
        // Reads the property through its getter and masks non-null values whose name contains
        // password or secret in any case: dbPassword or secretKey print as ********, while a null
        // value still prints as null.
        String name = propertyDescriptor.getName();
        String lowerName = name.toLowerCase();
        Object value = propertyDescriptor.getReadMethod().invoke(bean);
        if (value != null && (lowerName.contains("password") || lowerName.contains("secret"))) {
            value = "********";
        }
        return name + " --> " + value + "\n";
    }

    /**
     * Prints the cannot-proceed banner and ends the JVM with status 0; it never returns, so code
     * after a call only runs for valid input.
     */
    public void exitInstallation() {
        System.out.println("\n" + rm.getMessage("silent.installer.installation.cannot.proceed.message") + "\n");
        System.out.println("*******************************" + rm.getMessage("silent.installer.end.message") + "*******************************");
        System.out.println("\n********************************************************************************************");
        System.exit(0);
    }

    /**
     * answer.file.locale is read as a hyphenated language tag such as fr-FR, unlike
     * tomcatConfig.defaultLocale, which is split at an underscore. The locale is used only if some
     * FalconInstallerLocale has an equal Locale; otherwise English is set, and a missing key,
     * which makes forLanguageTag throw, also falls back to English.
     */
    public void setLocale() {
        try {
            givenLocale = Locale.forLanguageTag(prop.getProperty("answer.file.locale"));
            for (FalconInstallerLocale fiLocale : FalconInstallerLocale.values()) {
                if (fiLocale.getLocale().equals(givenLocale)) {
                    rm.setLocale(givenLocale);
                    return;
                }
            }
            logger.log(Level.WARNING, "Locale not supported. Setting locale to Default -> English");
            rm.setLocale(Locale.ENGLISH);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while setting locale " + e.getMessage());
            logger.log(Level.INFO, "Setting locale to Default -> English");
            rm.setLocale(Locale.ENGLISH);
        }
    }

    /**
     * With fullTextSearch on in the license, a search server must be found or
     * search.server.notfound is thrown. With it off, the IDOL and Solr folders under the install
     * directory are deleted if present. Any other exception is logged and swallowed, leaving both
     * fields with whatever values they had reached.
     */
    private void setSearchServer() throws FalconInstallException{
        try{
            enableFullTextSearch = installHelper.getFalconLicenseElementValue(fiConfig.getLicenseConfig().getLicenseFilePath(), "fullTextSearch");
            logger.log(Level.INFO, "Full Text Search -->" + enableFullTextSearch);
            if (enableFullTextSearch) {
                searchServer = installHelper.getSearchServer();
                if (searchServer == null) {
                    throw new FalconInstallException("search.server.notfound");
                }
            } else {
                logger.log(Level.INFO, "Full text search is disabled. Deleting search servers.");
                // Folder names are looked up through OSSpecificPropertyHelper and appended to
                // INSTALL_DIR with the platform separator.
                Path idolFolder = Paths.get(InstallerConstants.INSTALL_DIR + File.separator + OSSpecificPropertyHelper.getProperty("search.server.idol.folder.name"));
                Path solrFolder = Paths.get(InstallerConstants.INSTALL_DIR + File.separator + OSSpecificPropertyHelper.getProperty("search.server.solr.folder.name"));
                if (Files.isDirectory(idolFolder)) {
                    installHelper.deleteDirectory(idolFolder);
                }
                if (Files.isDirectory(solrFolder)){
                    installHelper.deleteDirectory(solrFolder);
                }
            }
        } catch (FalconInstallException fie) {
            throw fie;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to detect search server to be installed: " + e);
        }
    }

    /**
     * Sends msg to both the log at the given level and the console, without a line break.
     */
    private void print(Level level, String msg) {
        logger.log(level, msg);
        System.out.print(msg);
    }
}
