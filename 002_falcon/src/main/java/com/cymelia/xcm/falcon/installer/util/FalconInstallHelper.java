/*
 * Carries out the machine-level install steps that the configuration objects do not cover. These
 * include renaming the deployed web application folders to the chosen context roots, starting or
 * restarting the web server, installing runtimes, SQL Express and the Prizm client, and checking
 * ports and services. It also builds the text of manual web server setup instructions. Most
 * methods read the injected FalconInstallerConfig, run external commands through
 * FalconInstallerUtil, ProcessBuilder or Runtime.exec, and report failure as a
 * FalconInstallException carrying a resource key. The private instruction generators share the
 * static stepCount, which generateManualInstructionsForApache resets and each generator advances.
 * Several flows depend on order: auth type before configurations, extraction before SQL Express
 * setup, and package install before the Prizm config edit.
 */
package com.cymelia.xcm.falcon.installer.util;

import static com.cymelia.xcm.falcon.installer.util.InstallerConstants.FALCON_APACHE_HTDOCS;
import static com.cymelia.xcm.falcon.installer.util.InstallerConstants.HTTP_AUTH_TYPE;
import static com.cymelia.xcm.falcon.installer.util.InstallerConstants.INSTALL_DIR;
import static com.cymelia.xcm.falcon.installer.util.InstallerConstants.PRIZM_CLIENT_AUTO_START_SCRIPT;
import static com.cymelia.xcm.falcon.installer.util.InstallerConstants.PRIZM_CLIENT_INSTALLER_FILE_DIR;
import static com.cymelia.xcm.falcon.installer.util.InstallerConstants.PRIZM_CLIENT_LINUX_YML_DIR;
import static com.cymelia.xcm.falcon.installer.util.InstallerConstants.PRIZM_CLIENT_RESTART_SCRIPT;
import static com.cymelia.xcm.falcon.installer.util.InstallerConstants.PRIZM_CLIENT_START_SCRIPT;
import static com.cymelia.xcm.falcon.installer.util.InstallerConstants.PRIZM_CLIENT_WINDOWS_INSTALLER_FILE;
import static com.cymelia.xcm.falcon.installer.util.InstallerConstants.SQLEXPRESS_INSTALLER_FILE;
import static com.cymelia.xcm.falcon.installer.util.InstallerConstants.SQLEXPRESS_INSTALLER_FILE_DIR;
import static com.cymelia.xcm.falcon.installer.util.InstallerConstants.SQLEXPRESS_INSTALL_DIR;
import static com.cymelia.xcm.falcon.installer.util.InstallerConstants.SQLEXPRESS_SETUP_FILE;
import static com.cymelia.xcm.falcon.installer.util.InstallerConstants.TOMCAT_HOME;
import static com.cymelia.xcm.falcon.installer.util.InstallerConstants.VCLIB_PATH;
import static com.cymelia.xcm.falcon.installer.util.InstallerConstants.WEBAPPS_PATH;

import com.google.inject.Inject;
import com.jgoodies.common.base.SystemUtils;
import com.cymelia.docushare.util.JDOMUtil;
import com.cymelia.xcm.falcon.installer.config.AmberProperties;
import com.cymelia.xcm.falcon.installer.config.ApacheConfigManager;
import com.cymelia.xcm.falcon.installer.config.ConfigurationManager;
import com.cymelia.xcm.falcon.installer.config.ContentStoreProperties;
import com.cymelia.xcm.falcon.installer.config.DatabaseConfig;
import com.cymelia.xcm.falcon.installer.config.DatabaseProperties;
import com.cymelia.xcm.falcon.installer.config.DirectoryService;
import com.cymelia.xcm.falcon.installer.config.FalconInstallerConfig;
import com.cymelia.xcm.falcon.installer.config.FalconService;
import com.cymelia.xcm.falcon.installer.config.IISWebConfig;
import com.cymelia.xcm.falcon.installer.config.LDAPConfig;
import com.cymelia.xcm.falcon.installer.config.LDAPConfig.AuthType;
import com.cymelia.xcm.falcon.installer.config.LDAPConfig.WebServerType;
import com.cymelia.xcm.falcon.installer.config.LDAPPropertyMappingConfig;
import com.cymelia.xcm.falcon.installer.config.LocalhostProperties;
import com.cymelia.xcm.falcon.installer.config.OSSpecificPropertyHelper;
import com.cymelia.xcm.falcon.installer.config.PrizmConfig;
import com.cymelia.xcm.falcon.installer.config.SQLExpressConfig;
import com.cymelia.xcm.falcon.installer.config.SearchServer;
import com.cymelia.xcm.falcon.installer.config.SetupDocushare;
import com.cymelia.xcm.falcon.installer.config.TomcatConfig;
import com.cymelia.xcm.falcon.installer.config.URIScheme;
import com.cymelia.xcm.falcon.installer.config.WorkerMountProperties;
import com.cymelia.xcm.falcon.installer.ui.ResourceManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.file.FileSystemException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

public class FalconInstallHelper {
    
    /**
     * Source of every user choice read here: database, directory, Tomcat and web server settings.
     * It is filled by field injection after construction, so it is still null inside the
     * constructor.
     */
    @Inject
    private FalconInstallerConfig fiConfig;

    /**
     * Turns message keys and their arguments into the text of the manual instruction steps and
     * error messages.
     */
    @Inject
    private ResourceManager rm;
    
    @Inject
    private Logger logger;

    /**
     * Lookup of OS-specific settings, such as config file directories and names; it is fetched
     * once when the class loads and shared by all instances.
     */
    private static OSSpecificPropertyHelper osspHelper = OSSpecificPropertyHelper.getInstance();

    /**
     * Used twice: as the template resource name under /resources, and as the name of the filled
     * file written into the SQL Express installer directory.
     */
    private static String SQL_EXPRESS_CONFIG_FILE = "sqlexpress_configuration.txt";

    /**
     * Number of the next manual instruction step. It is static, so every instance shares it, and
     * generateManualInstructionsForApache resets it to 1 on each call.
     */
    private static int stepCount = 1;

    /**
     * Private but marked for injection, so instances come only from the injector, which then fills
     * the annotated fields.
     */
    @Inject
    private FalconInstallHelper(){}
    
    /**
     * Fills the given manager with the seven common configuration objects in this order, then adds
     * web server specific ones. ApacheConfigManager is added only for APACHE with auto
     * configuration enabled. WorkerMountProperties and IISWebConfig are added for IIS whatever
     * that flag says. Any other server type gets only the common seven. The same manager is
     * returned so calls can chain.
     */
    public ConfigurationManager initConfigurationManager(ConfigurationManager configManager, SearchServer searchServer) {
        DatabaseConfig databaseConfig = fiConfig.getDatabaseConfig();
        LDAPConfig ldapConfig = fiConfig.getLdapConfig();
        TomcatConfig tomcatConfig = fiConfig.getTomcatConfig();
        LDAPPropertyMappingConfig ldapPropertyMappingConfig = fiConfig.getLDAPPropertyMappingConfig(); 
        String falconContextRoot = tomcatConfig.getFalconContextRoot();
        String connectKeyContextRoot = tomcatConfig.getConnectkeyContextRoot();
        
        // The auth type on ldapConfig is resolved here, before that object is handed to
        // DirectoryService and to the Apache configuration below.
        setAuthType(ldapConfig);

        configManager.addConfiguration(new SetupDocushare());
        configManager.addConfiguration(new FalconService());
        configManager.addConfiguration(new DirectoryService(ldapConfig, ldapPropertyMappingConfig));
        configManager.addConfiguration(new LocalhostProperties(databaseConfig, tomcatConfig, searchServer));
        configManager.addConfiguration(new AmberProperties(fiConfig));
        configManager.addConfiguration(new ContentStoreProperties(tomcatConfig.getContentRoot()));
        configManager.addConfiguration(new DatabaseProperties(databaseConfig));
        
        if(LDAPConfig.WebServerType.APACHE.equals(ldapConfig.getWebServerType())
                && ldapConfig.isEnableAutoCfgForWebServer()){
            configManager.addConfiguration(new ApacheConfigManager(fiConfig));
        }
        
        // IIS gets the worker mount and web config entries even when automatic web server
        // configuration is off.
        if(LDAPConfig.WebServerType.IIS.equals(ldapConfig.getWebServerType())) {
            configManager.addConfiguration(new WorkerMountProperties(falconContextRoot, connectKeyContextRoot));
            configManager.addConfiguration(new IISWebConfig(falconContextRoot, connectKeyContextRoot));
        }
        
        return configManager;
    }
    
    /** 
     * Set ROOT as the context root if contextRoot is empty or ROOT,
     * otherwise rename the default xcm web application to contextRoot
     */
    public void setContextRootForFalcon(String contextRoot) throws FalconInstallException {
        // The application is deployed as webapps/xcm; every branch below starts from that folder.
        Path defaultContextRootFile = Paths.get(WEBAPPS_PATH, "xcm");
        // Null, empty and ROOT in any case all mean the server root. Files.move without options
        // fails when its target exists, so the current ROOT is moved aside to ROOT_OLD first. If
        // ROOT_OLD already exists or ROOT is absent, that first move throws and nothing is
        // renamed.
        if(contextRoot == null || contextRoot.isEmpty()  
                || contextRoot.equalsIgnoreCase("ROOT")) {
            Path root = Paths.get(WEBAPPS_PATH, "ROOT");
            Path  oldRoot = Paths.get(WEBAPPS_PATH, "ROOT_OLD");
            try {
                Files.move(root, oldRoot);
                Files.move(defaultContextRootFile, root);
            } catch (IOException ioe) {
                logger.log(Level.SEVERE, "Unable to set ROOT as the context root", ioe);
                // The IO cause is only logged; the caller receives the generic error.unexpected
                // key.
                throw new FalconInstallException("error.unexpected");
            }
        } else if(!contextRoot.equalsIgnoreCase("xcm")){
            Path newContextRoot = Paths.get(WEBAPPS_PATH, contextRoot);
            try {
                Files.move(defaultContextRootFile, newContextRoot);
            } catch (IOException ioe) {
                logger.log(Level.SEVERE, "Unable to rename " + defaultContextRootFile + " to " 
                        + newContextRoot, ioe);
                throw new FalconInstallException("error.unexpected");
            }
        }
    }

    /**
     * Renames webapps/ScanServices to the requested root unless the root already is ScanServices,
     * compared ignoring case. contextRoot must be non-null, and an empty value gets no special
     * meaning, unlike the Falcon variant. The move fails when a folder with the new name already
     * exists.
     */
    public void setContextRootForConnectKey(String contextRoot) throws FalconInstallException {
        if(!contextRoot.equalsIgnoreCase("ScanServices")) {
            Path defaultContextRootPath = Paths.get(WEBAPPS_PATH, "ScanServices");
            Path newContextRootPath = Paths.get(WEBAPPS_PATH, contextRoot);
            try {
                Files.move(defaultContextRootPath, newContextRootPath);
            } catch (IOException ioe) {
                logger.log(Level.SEVERE, "Unable to rename " + defaultContextRootPath + " to " 
                        + newContextRootPath, ioe);
                throw new FalconInstallException("error.unexpected");
            }
        }
    }
    
    /**
     * Starts the web server and returns only on success; otherwise it throws error.iis.startup or
     * error.apache.startup. Windows Apache and IIS run a command built with ProcessBuilder and
     * judge it by FalconInstallerUtil.waitFor. Linux Apache runs a distribution-specific command
     * and judges it by its output text. linuxDist must be 1 or 2, and any other value on Linux is
     * rejected as an unsupported OS.
     */
    public void startupWebServer(final WebServerType webServerType, final String webServerHome,
            final int linuxDist) throws FalconInstallException {
        logger.log(Level.INFO, "Start of FalconInstallHelper.startupWebServer");
        try {
            ProcessBuilder builder;           
            switch(webServerType) {
                case APACHE:
                    if (SystemUtils.IS_OS_WINDOWS) {
                        logger.log(Level.INFO, "Starting Apache web server....");
                        // httpd.exe is run from the server's bin folder, so the working directory
                        // is set there instead of giving a full path.
                        String apacheBinDir = webServerHome + File.separator + "bin";
                        String[] command = {"CMD.EXE", "/C", "httpd.exe", "-k", "start"};
                        builder = new ProcessBuilder(command);
                        builder.redirectErrorStream(true);
                        builder.directory(new File(apacheBinDir));
                   } else if (SystemUtils.IS_OS_LINUX) {
                       //Set web server startup command for linux based on which distribution used
                       //For linux distribution using 'apache2' web server, startup command should be changed.
                       String startupCommand = "";
                        // Value 1 uses the init script, named apache2 when the server home
                        // contains apache2 (for example /etc/apache2) and httpd otherwise. Value 2
                        // uses apachectl.
                        switch(linuxDist){
                        case 1:
                            startupCommand = "/etc/init.d/httpd start";
                            if(webServerHome.contains("apache2")) {
                              startupCommand = "/etc/init.d/apache2 start";
                            }
                            break;
                       case 2:
                            startupCommand = "apachectl start";
                            break;
                       default:
                            logger.log(Level.SEVERE, "Unknown Linux environment.");
                            throw new FalconInstallException("error.falcon.os.unsupported");
                        }
                        // Linux success is judged only by the returned text: output containing
                        // failed or No such file or directory is an error. Anything else returns
                        // at once and skips the waitFor check below.
                        String result = FalconInstallerUtil.executeCommand(startupCommand);

                        if(result.contains("failed") || result.contains("No such file or directory")){
                            logger.log(Level.SEVERE, "Error in Apache startup --> ", result);
                            throw new FalconInstallException("error.apache.startup");
                        }
                        return;
                    } else {
                        throw new FalconInstallException("error.falcon.os.unsupported");
                    }
                    // Reached only from the Windows branch, which is the only Apache branch that
                    // fills builder.
                    break;
                case IIS:
                    logger.log(Level.INFO, "Starting IIS web server....");
                    // iisreset is given the local host name and /start. An UnknownHostException
                    // from the name lookup is an IOException, so it ends in the startup error
                    // below.
                    String[] command = {"CMD.EXE", "/C", "iisreset.exe ", InetAddress.getLocalHost().getHostName(), "/start"};
                    builder = new ProcessBuilder(command);
                    builder.redirectErrorStream(true);
                    break;
                default:
                    logger.log(Level.SEVERE, "Unsupported web server type...." + webServerType);
                    throw new FalconInstallException("error.webserver.type.unsupported", webServerType);
                }
            logger.log(Level.INFO, "FalconInstallHelper.startWebServer: get process");
            Process process = builder.start();
            logger.log(Level.INFO, "FalconInstallHelper.startWebServer: process = " + process);

            logger.log(Level.INFO, "FalconInstallHelper.startWebServer: call the start");

            // The returned flag alone decides the outcome; false falls through to the exception
            // after the catch.
            final boolean success = FalconInstallerUtil.waitFor(process, 1);
            logger.log(Level.INFO, "FalconInstallHelper.startWebServer: success = " + success);
            if (success)
                return;   // SUCCESS
            
        } catch (IOException | InterruptedException ioe) {
            logger.log(Level.INFO, "FalconInstallHelper.startWebServer: in catch");
            logger.log(Level.SEVERE, "Error in web server startup.", ioe);
        }
        logger.log(Level.INFO, "FalconInstallHelper.startWebServer: throwing exception");
        throw new FalconInstallException("error." 
                + (WebServerType.IIS.equals(webServerType)?"iis":"apache")
                + ".startup");
    }
    
    /**
     * Restarts IIS on the local host with iisreset /restart. It follows the IIS branch of
     * startupWebServer: the same waitFor success rule, and error.iis.startup for any failure or
     * caught IO or interruption error.
     */
    public void restartIIS() throws Exception {
        try {
           logger.log(Level.INFO, "Restarting IIS web server....");
            String[] command = {"CMD.EXE", "/C", "iisreset.exe ", InetAddress.getLocalHost().getHostName(), "/restart"};
            ProcessBuilder builder = new ProcessBuilder(command);
            builder.redirectErrorStream(true);
            logger.log(Level.INFO, "restartIIS: get process");
            Process process = builder.start();
            logger.log(Level.INFO, "restartIIS: process = " + process);

            logger.log(Level.INFO, "restartIIS: waiting for the process to complete");

            final boolean success = FalconInstallerUtil.waitFor(process, 1);
            logger.log(Level.INFO, "restartIIS: success = " + success);
            if (success)
                return;   // SUCCESS
        } catch (IOException | InterruptedException ioe) {
            logger.log(Level.INFO, "restartIIS: in catch");
            logger.log(Level.SEVERE, "Error in IIS startup.", ioe);
        }
        
        logger.log(Level.INFO, "restartIIS: throwing exception");
        throw new FalconInstallException("error.iis.startup");
    }
    
    /**
     * Builds the home page URL from the web server settings. It uses https when web server SSL is
     * on and http otherwise, then the host, the port unless it is 80 or 443, the context root when
     * set, and the fixed home page path. For example, SSL off, host web01, port 8080 and root xcm
     * give the http scheme followed by web01:8080/xcm/spyglass/falcon2/HomePage.
     */
    public String getFalconHomeURL() {
        TomcatConfig tomcatConfig = fiConfig.getTomcatConfig();
        LDAPConfig ldapConfig = fiConfig.getLdapConfig();
        URIScheme scheme = fiConfig.getLdapConfig().isEnableSSLForWebServer()?URIScheme.HTTPS:URIScheme.HTTP;
        StringBuilder falconURL = new StringBuilder(scheme.name().toLowerCase() + "://" + ldapConfig.getWebServerHost());
        String port = ldapConfig.getWebServerPort();
        // The port is compared as text and without regard to scheme, so 443 is dropped for http
        // too and 80 for https.
        if (!"80".equals(port) && !"443".equals(port))
        {
            falconURL.append(":"+port);
        }
        String falconContextRoot = tomcatConfig.getFalconContextRoot();
        // A null or empty root adds nothing, so the page path sits directly under the host and
        // port.
        if (falconContextRoot != null && !falconContextRoot.isEmpty()) {
            falconURL.append("/"+falconContextRoot);
        }
        falconURL.append("/spyglass/falcon2/HomePage");
        return falconURL.toString();
    }

    /**
     * Follows the same scheme, host, port and context root rules as getFalconHomeURL, but stops
     * before the page path. getFalconAdminLicensePage builds on this value.
     */
    public String getFalconContextRootURL() {
        TomcatConfig tomcatConfig = fiConfig.getTomcatConfig();
        LDAPConfig ldapConfig = fiConfig.getLdapConfig();
        URIScheme scheme = fiConfig.getLdapConfig().isEnableSSLForWebServer()?URIScheme.HTTPS:URIScheme.HTTP;
        StringBuilder falconContextRootURL = new StringBuilder(scheme.name().toLowerCase() + "://" + ldapConfig.getWebServerHost());
        String port = ldapConfig.getWebServerPort();
        if (!"80".equals(port) && !"443".equals(port))
        {
            falconContextRootURL.append(":"+port);
        }
        String falconContextRoot = tomcatConfig.getFalconContextRoot();
        if (falconContextRoot != null && !falconContextRoot.isEmpty()) {
            falconContextRootURL.append("/"+falconContextRoot);
        }
        return falconContextRootURL.toString();
    }

    /**
     * Appends the admin license page path to the context root URL, so it follows that method's
     * port and root rules.
     */
    public String getFalconAdminLicensePage(){
        return getFalconContextRootURL() + "/spyglass/admin/index/siteConfiguration/License";
    }

    /**
     * Returns true when the port is already in use
     * @throws IOException 
     */
    public boolean isPortInUse(String host,String port) throws IOException {
        // A completed TCP connect to host and port means something is listening there, and a
        // refused connection (ConnectException) means the port is free. Other IO failures,
        // including an unknown host, propagate to the caller, and a non-numeric port throws
        // NumberFormatException. Try-with-resources closes the probe socket right after the
        // connect.
        try{
            final InetAddress addr = InetAddress.getByName(host);

            //Try to open a port to check if port is in use
            try (Socket socket = new Socket(addr, Integer.parseInt(port))) {
                logger.log(Level.INFO, "Port is in use: " + port + " on host " +host);
                return true;
            }
            catch (ConnectException ce){
                logger.log(Level.INFO, "ConnectException: Port on host " +host+" not in use: "+port, ce);
                logger.log(Level.INFO, "ConnectException: Port on host " +host+" not in use: "+port, ce.getMessage());
                return false;
            }
        }
        catch(UnknownHostException uhe) {
            throw uhe;
        }catch(IOException ioe) {
            throw ioe;
        }
    }

    /**
     * Verify whether port is in use in local machine.
     */
    public boolean isLocalPortInUse(String port) throws IOException {
        // Tests by binding a ServerSocket on all local addresses. If the bind throws for any
        // reason, including lack of permission, the port counts as taken. A successful bind is
        // closed at once so the probe does not keep the port.
        ServerSocket socket = null;
        boolean portTaken = false;
        try {
            socket = new ServerSocket(Integer.parseInt(port));
        } catch (IOException e) {
            portTaken = true;
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    /*Ignore any exception while closing*/
                }
            }
        }
        if (portTaken) {
            logger.log(Level.INFO, "Local port is in use: " + port);
        } else {
            logger.log(Level.INFO, "Local port is free: " + port);
        }
        return portTaken;
    }

    /**
     * Returns the boolean value of the given element in the license file,
     * or true when the value is not a boolean.
     * @throws JDOMException
     * @throws IOException
     */
    public boolean getFalconLicenseElementValue(String licenseFilePath, String element) throws JDOMException, IOException{
        // Scans only the direct children of the root element; when several match, the last one's
        // trimmed text wins. Parse and IO errors are logged and rethrown unchanged.
        try {
            String elementValue = "";
            logger.log(Level.INFO, "Getting IDOL details from..."+licenseFilePath);
            File licenseFile = new File(licenseFilePath);
            Document document = JDOMUtil.jdomParse(licenseFile);
            Element root = document.getRootElement();
            for(Element menuNode : JDOMUtil.getElementChildren(root)) {
                if(menuNode.getName().equals(element)){
                    elementValue = menuNode.getTextTrim();
                }
            }
            logger.log(Level.INFO, "Element " + element + " property in " + licenseFilePath + " set to --> " + elementValue);

            // Only true or false, in any case, yield that boolean. For example, text False returns
            // false, while text 1, empty text or a missing element all return true.
            if(elementValue.equalsIgnoreCase("true") || elementValue.equalsIgnoreCase("false")){
                Boolean result = Boolean.valueOf(elementValue);
                return result;
            }

            return true;
        } catch (JDOMException | IOException e) { 
            logger.log(Level.INFO, "Exception getting idol details from falconLicense file..."+e);
            throw e;
        }

    }

    /**
     * To copy the license file to config directory
     */
    public void copyLicenseFileToConfigDirectory(String licenseFilePath) {
        // Copies the file to INSTALL_DIR/config/falconLicense.xml and overwrites an earlier copy.
        // Any failure, such as a missing source file or config folder, is only logged, so the
        // caller cannot tell whether the copy happened.
        try {
            Path sourceLicensePath = Paths.get(licenseFilePath);
            Path destinationLicensePath = Paths.get(INSTALL_DIR + File.separator
                    + "config" + File.separator + "falconLicense.xml");
            Files.copy(sourceLicensePath, destinationLicensePath, StandardCopyOption.REPLACE_EXISTING);
            logger.log(Level.INFO, "License File Copied");
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while copying license to config folder " + e);
        }
    }

    /**
     * Removes a directory tree: on Windows with rmdir /S /Q run by FalconInstallerUtil, whose
     * result is not checked, and elsewhere by walking the tree. Every exception is caught and
     * logged, so the method never reports failure.
     */
    public void deleteDirectory(final Path dirToDel) {
        try {
            logger.log(Level.INFO, "Deleting directory --> " + dirToDel);
            if (SystemUtils.IS_OS_WINDOWS) {
                String delCommand = "rmdir /S /Q \"" + dirToDel + "\"";
                FalconInstallerUtil.executeCommand(delCommand);            
            } else {
                // Files are deleted as they are visited and each directory after its contents, so
                // a directory is already empty when it is removed, unless a file delete failed.
                Files.walkFileTree(dirToDel, new SimpleFileVisitor<Path>() {
                    @Override 
                    public FileVisitResult postVisitDirectory(final Path dir, final IOException e) throws IOException { 
                        if (e == null) {
                            try {
                                Files.delete(dir);
                            } catch (FileSystemException e1) {
                                logger.log(Level.INFO, "Some files could not be deleted --> " + e1);
                            }
                            return FileVisitResult.CONTINUE; 
                        } else {
                            // directory iteration failed; propagate exception
                            logger.log(Level.INFO, "Exception while iterating directory " + dirToDel + "");
                            // A failure to list a directory ends the walk; the outer catch logs
                            // it.
                            throw e; 
                        }
                    }

                    @Override 
                    public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) throws IOException {
                        try {
                            Files.delete(file);
                        } catch (FileSystemException e) {
                            logger.log(Level.INFO, "Exception while deleting file --> " + e);
                        }
                        return FileVisitResult.CONTINUE; 
                    }
                });
                logger.log(Level.INFO, "End of Deleting directory structure.");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while deleting directory " + e);
        }
    }
    /**
     * Deletes the listed config files; deleteIfExists turns a missing file into a no-op. The list
     * holds only DirectoryService.xml. Because the try wraps the loop, a failure would skip later
     * entries, and errors are only logged.
     */
    public void deleteSensitiveXMLFiles(){
        
        ArrayList<String> filesToDelete = new ArrayList<String>();

        filesToDelete.add(INSTALL_DIR + File.separator + "config" + File.separator + "DirectoryService.xml");

        try {
            for (String filePathString : filesToDelete) {
                logger.log(Level.INFO, "Deleting file " + filePathString);
                Path filePath = Paths.get(filePathString);
                Files.deleteIfExists(filePath);
            }

            logger.log(Level.INFO, "Deleting Sensitive files complete.");
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while deleting file " + e);
        }
    }

    //Install VC Library
    public void installVCLibrary() throws FalconInstallException{
        // On 64-bit Windows (os.arch containing 64, such as amd64) it installs each missing
        // runtime in turn: the x64 2010 and 2008 packages always, and the x86 2010 package only
        // for an APACHE web server. On Windows with an arch containing 32 it throws
        // falcon.compatability.issue. On Linux it only logs, and on any other OS it does nothing.
        logger.log(Level.INFO, "Installing VCLIbrary for Windows");
        if(SystemUtils.IS_OS_WINDOWS && (System.getProperty("os.arch")).contains("64")){
            logger.log(Level.INFO, "**************Windows Platform**************");
            logger.log(Level.INFO, "Installing VC++....");
            Map<String, String> winEnv = System.getenv();
            logger.log(Level.INFO, "Windows env...."+winEnv);
            logger.log(Level.INFO, "Windows version...."+System.getProperty("os.arch"));
            // Each package is checked in the registry first, so an installed runtime is not run
            // again.
            if(!isVCLibInstalled("vcredist_x64_2010.exe"))
            {
               installLibrary("vcredist_x64_2010.exe");
            }
           if(!isVCLibInstalled("vcredist_x64_2008.exe"))
           {
              installLibrary("vcredist_x64_2008.exe");
           }
         
           if (LDAPConfig.WebServerType.APACHE.equals(fiConfig.getLdapConfig().getWebServerType())){ 
              if(!isVCLibInstalled("vcredist_x86_2010.exe"))
              {
                  installLibrary("vcredist_x86_2010.exe");
              } 
           }
       }
       else {
           if(SystemUtils.IS_OS_WINDOWS && (System.getProperty("os.arch")).contains("32")) {
               throw new FalconInstallException("falcon.compatability.issue"); 
           } else if (SystemUtils.IS_OS_LINUX){
                  logger.log(Level.INFO, "Working In Linux Platform: Skipping VC++ Library Installation Process");  
           }
       }
    
    }

    /**
     * Installs SQL Express in a fixed order, each step needing the one before. It extracts the
     * package, writes a configuration file from a template and runs setup with it. It then
     * confirms the instance's service exists, writes a fixed TCP port to the registry and restarts
     * the service. IO failures and interruptions become error.sqlexpress.install with the cause
     * attached.
     */
    public void installSQLExpress(SQLExpressConfig sqleConfig) throws FalconInstallException {
        try {
            // Extraction runs the package from its own directory with /q /u and /x: naming
            // SQLEXPRESS_INSTALL_DIR, where setup is run from later. FalconInstallerUtil reports
            // success as a boolean.
            boolean success = FalconInstallerUtil.executeCommand(SQLEXPRESS_INSTALLER_FILE_DIR, 1,
                                SQLEXPRESS_INSTALLER_FILE,"/q","/u", "/x:" + SQLEXPRESS_INSTALL_DIR);
            logger.log(Level.INFO, "Extracting SQL Express installer file... Done? " + success);
            if(!success) {
                logger.log(Level.SEVERE, "Error while extracting SQL Express setup file");
                throw new FalconInstallException("error.sqlexpress.extract");
            }

            // The default instance is named MSSQLServer; otherwise the configured name is used.
            // The name also sets the service name MSSQL$name that is checked below and by
            // restartSQLExpress.
            String instanceName = sqleConfig.isUseDefaultInstance()?"MSSQLServer":sqleConfig.getDbInstanceName();

            Object[] args = {instanceName, sqleConfig.getDbUserName()};
            // MessageFormat fills {0} with the instance name and {1} with the database user. As in
            // any MessageFormat pattern, single quotes in the template act as quoting, and braces
            // must be balanced.
            String configFileContent = FalconInstallerUtil.readResourceFile("/resources/" + SQL_EXPRESS_CONFIG_FILE);
            String formattedLine = MessageFormat.format(configFileContent, args);

            Path sqleConfigFilePath = Paths.get(SQLEXPRESS_INSTALLER_FILE_DIR, SQL_EXPRESS_CONFIG_FILE);

            // getBytes uses the platform default charset. REPLACE_EXISTING lets a rerun overwrite
            // the file left by an earlier attempt.
            Files.copy(new ByteArrayInputStream(formattedLine.getBytes()), 
                   sqleConfigFilePath, StandardCopyOption.REPLACE_EXISTING);

            logger.log(Level.INFO, "SQL Exress installation start time: " + new Date());
            // The same database password is passed to both /AGTSVCPASSWORD and /SAPWD. The start
            // and end times are logged around this long-running call.
            boolean done = FalconInstallerUtil.executeCommand(SQLEXPRESS_INSTALL_DIR, 1,
                               SQLEXPRESS_SETUP_FILE, "/Q","/ConfigurationFile=" + sqleConfigFilePath.toString(),
                               "/AGTSVCPASSWORD=" + sqleConfig.getDbPassword(),
                               "/SAPWD=" + sqleConfig.getDbPassword());
            logger.log(Level.INFO, "SQL Exress installation end time: " + new Date());
            logger.log(Level.INFO, "SQL Express Installation... Done? " + done);

            if(!done) {
                logger.log(Level.SEVERE, "Error while installing SQL Express");
                throw new FalconInstallException("error.sqlexpress.install");
            }

            String serviceName = "MSSQL$"+instanceName;
            //Check if service created
            if(!FalconInstallerUtil.isWindowsServiceExist(serviceName)) {
                logger.log(Level.SEVERE, "Error while installing SQL Express. Service " + serviceName + " is not found.");
                throw new FalconInstallException("error.sqlexpress.install");
            }

            // The restart comes after the registry update so the service starts again with the new
            // port settings in place.
            updateTcpPortForSQLExpress(instanceName, sqleConfig.getDbPort());
            restartSQLExpress(instanceName);
        } catch (IOException | InterruptedException e) {
            logger.log(Level.SEVERE, "Exception while installing SQL Express" , e);
            throw new FalconInstallException("error.sqlexpress.install", e);
        }
    }

    /**
     * Runs the Windows Prizm client installer silently, passing the service account, install
     * folder and server scheme, host and port as key=value arguments, with its log in output.log.
     * The log line above repeats the command with the password masked. The catch below also
     * catches the FalconInstallException thrown for a false result, so failure shows only as a
     * false return.
     */
    public boolean installPrizmDocWindows(PrizmConfig prizmDocConfig) throws FalconInstallException {
        boolean done = false;
        logger.log(Level.INFO,
                    "Executing.. " + PRIZM_CLIENT_WINDOWS_INSTALLER_FILE + " " +
                    "ServiceUser=" + prizmDocConfig.getServiceUser() + " \n" +
                    "ServicePassword="+ "********"+ " " +
                    "InstallFolder="+ prizmDocConfig.getInstallFolder()+ " " +
                    "PrizmScheme="+ prizmDocConfig.getServerScheme()+ " \n" +
                    "PrizmHost="+ prizmDocConfig.getServerHost()+ " " +
                    "PrizmPort="+ prizmDocConfig.getServerPort()+ " \n" +
                    "-s" +" "+
                    "-l" +" "+
                    "output.log"
                  );

        try {
           logger.log(Level.INFO, "PrizmDocClient installation start time: " + new Date());
           done = FalconInstallerUtil.executeCommand(PRIZM_CLIENT_INSTALLER_FILE_DIR, 1,
                      PRIZM_CLIENT_WINDOWS_INSTALLER_FILE,
                      "ServiceUser=" + prizmDocConfig.getServiceUser(),
                      "ServicePassword="+ prizmDocConfig.getServicePassword(),
                      "InstallFolder="+ prizmDocConfig.getInstallFolder(),
                      "PrizmScheme="+ prizmDocConfig.getServerScheme(),
                      "PrizmHost="+ prizmDocConfig.getServerHost(),
                      "PrizmPort="+ prizmDocConfig.getServerPort(),
                      "-s",
                      "-l",
                      "output.log"
                      );

               logger.log(Level.INFO, "PrizmDocClient installation end time: " + new Date());
               logger.log(Level.INFO, "PrizmDocClient Installation... Done? " + done);

               if(!done) {
                   logger.log(Level.SEVERE, "Error while installing PrizmDocClient");
                   throw new FalconInstallException("error.prizmdoc.install");
               }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return done;
    }

    /**
     * Installs whichever of the two Prizm client parts is missing, then configures and starts the
     * pas part after installing it, and writes a boot start script once both parts are present. It
     * returns true when both parts were already installed or now install and configure
     * successfully. IO and interruption failures print the stack trace and return false.
     */
    public boolean installPrizmDocLinux(PrizmConfig prizmDocConfig) {
        boolean installSuccessPrizmPas = false,
                  installSuccessPrizmContent = false,
                  updateConfigResult = false,
                  installSuccess = false;

        try {
            // Index 0 reports the content part and index 1 the pas part, as filled in by
            // isPrizmDocInstalled.
            boolean[] isPrizmInstalled = isPrizmDocInstalled(); //check if PRIZMDOC already exists
            if (isPrizmInstalled[0] && isPrizmInstalled[1]) {
                logger.log(Level.INFO,"PrizmDoc client already installed. Skipping Installation.");
                return true;
            }
            if(!isPrizmInstalled[0]) {
                //to install prizm-content RPM
                installSuccessPrizmContent = instPrizmClientComponent("prizm-content",PRIZM_CLIENT_INSTALLER_FILE_DIR);
                logger.log(Level.INFO,"PrizmDoc client component:prizm-content installed.");
            }
            else {
                installSuccessPrizmContent = true;
            }

            if(!isPrizmInstalled[1]) {
                //to install prizm-pas RPM
                installSuccessPrizmPas = instPrizmClientComponent("prizm-pas",PRIZM_CLIENT_INSTALLER_FILE_DIR);

                //to update the prizm-pas config file
                updateConfigResult = configPrizmClient(prizmDocConfig);
                logger.log(Level.INFO,"PrizmDoc client component:prizm-pas installed.");

                if(updateConfigResult){
                        // A one-second pause after the config write before the start script runs;
                        // the script's output is only logged, not checked.
                        Thread.sleep(1000);
                        String successStr = FalconInstallerUtil.executeCommand(PRIZM_CLIENT_START_SCRIPT);
                        logger.log(Level.INFO,successStr);
                }
                // pas counts as installed only if both the RPM install and the config rewrite
                // succeeded.
                installSuccessPrizmPas = (installSuccessPrizmPas && updateConfigResult);
            }
            else {
                installSuccessPrizmPas = true;
            }
            installSuccess = (installSuccessPrizmContent && installSuccessPrizmPas);

            if(installSuccess) {
                // The auto-start script is written only when it is absent, so a rerun keeps an
                // existing one.
                if (!(new File(PRIZM_CLIENT_AUTO_START_SCRIPT)).exists()) {
                    //to create an script to auto start pas after server reboot
                    configAutoStartPrizmLinux();
                }
            }
        } catch (IOException e) {
               e.printStackTrace();
               return false;
        }
        catch (InterruptedException e) {
               e.printStackTrace();
               return false;
        }
        return installSuccess ;
    }

    //To install prizm-content (or prizm-pas) RPM file
    public boolean instPrizmClientComponent(String component, String installExePath)throws IOException, InterruptedException {
        // Installs each regular file in installExePath whose lower-cased name contains component
        // and ends with rpm, one yum call each. The non-short-circuit & keeps installing after a
        // failure, and the result is true only if at least one file matched and all succeeded.
        // installExePath must be an existing directory, since listFiles returns null otherwise.
        // For example, prizm-pas matches prizm-pas-x.rpm but not prizm-content.rpm.
        File rpmFolder = new File(installExePath);

        File[] listOfFiles = rpmFolder.listFiles();
        boolean instResult = true;
        int instCount = 0;
        for (int i = 0; i < listOfFiles.length; i++) {
          if (listOfFiles[i].isFile()
              && (listOfFiles[i].getName().toLowerCase()).contains(component)
              && (listOfFiles[i].getName().toLowerCase()).endsWith("rpm")) {
            boolean bRes = installRpm(listOfFiles[i].getCanonicalPath());
            instCount++;
            instResult = instResult & bRes;
          }
        }
        if(instCount>0){
         return instResult;
        }
        return false;
      }

    //yum install command To install prizm-content (or prizm-pas) RPM file
    public boolean installRpm(String installExePath) throws IOException, InterruptedException{
          // Runs yum install -y --nogpgcheck on the given file without a shell, so the path stays
          // one argument even with spaces. Standard output is logged to its end before standard
          // error is read, and then an exit code of 0 means success.
          Runtime rt = Runtime.getRuntime();
          String[] cmd =  {
            "yum", "install", "-y", "--nogpgcheck", installExePath
          };
          Process ps = rt.exec(cmd);
          BufferedReader readerStd = new BufferedReader(new InputStreamReader(ps.getInputStream()));
          BufferedReader readerErr = new BufferedReader(new InputStreamReader(ps.getErrorStream()));
          String line = null;
          while((line=readerStd.readLine())!=null){
              logger.log(Level.INFO, line);
          }
          while((line=readerErr.readLine())!=null){
              logger.log(Level.INFO, line);
          }
          if (ps.waitFor() == 0) return true;
          return false;
     }

     /**
      * Rewrites pcc.nix.yml from a fresh backup copy, so the edits always start from the file as
      * it stands when this runs. It returns false if the backup copy fails, for example when
      * pcc.nix.yml is missing. Otherwise it tries the rewrite up to five times and returns true
      * after the first attempt that reads and writes without an exception.
      */
     private boolean configPrizmClient(PrizmConfig pdc){
          //to update prizm client config file after prizm-pas installation
          String ymlBakFilePath = PRIZM_CLIENT_LINUX_YML_DIR+ File.separator +"pcc.nix.yml.bak";
          String ymlFilePath = PRIZM_CLIENT_LINUX_YML_DIR+ File.separator +"pcc.nix.yml";

          File ymlBak = new File(ymlBakFilePath);
          File yml = new File(ymlFilePath);

          int i = 0;
          int maxTry = 5;

          boolean bUpdateConfigStatus = false;

          // Files.copy without options refuses an existing target, so a backup left from an
          // earlier run is removed first.
          if(ymlBak.exists()){
          ymlBak.delete();
          }
          BufferedReader br = null;
          BufferedWriter bw = null;

          try{
          java.nio.file.Files.copy(yml.toPath(), ymlBak.toPath());
          }catch (IOException e) {
              e.printStackTrace();
              return false;
          }

          // Each attempt pauses, deletes the current file and rewrites it line by line from the
          // backup. A failed attempt is printed, and the next one starts over from the backup.
          for(;i<maxTry && !bUpdateConfigStatus;i++){
              try {
                  Thread.sleep(200);
                    if(yml.exists()){
                        yml.delete();
                    }
                    Thread.sleep(100);

                  String line = "";
                  br = new BufferedReader(new FileReader(ymlBak));
                  bw = new BufferedWriter(new FileWriter(ymlFilePath));

                  while((line=br.readLine())!=null){
                      // Only lines naming a pccServer key are changed, and only their default
                      // values: localhost becomes the server host and 18681 the port.
                      if(line.contains("pccServer.hostName")){
                          line = line.replace("localhost", pdc.getServerHost());
                      }
                      if(line.contains("pccServer.port")){
                          line = line.replace("18681", pdc.getServerPort());
                      }
                      if(line.contains("pccServer.scheme")){
                          // For example, with scheme HTTPS the line pccServer.scheme: http becomes
                          // pccServer.scheme: https. An existing https is matched whole through
                          // the optional s and replaced the same way.
                          line = line.replaceAll("http([s])?", pdc.getServerScheme().name().toLowerCase());
                      }
                      // Every line is written with a \n ending, whatever line endings the source
                      // used.
                      bw.write(line+"\n");
                  }
                  bUpdateConfigStatus = true;
              } catch (Exception e) {
                  e.printStackTrace();
              }finally{
                  try {
                      // Both streams are closed after every attempt, successful or not, before the
                      // next attempt reopens them.
                      if(br!=null) br.close();
                  } catch (IOException e) {
                    e.printStackTrace();
                  }

                  try {
                      if(bw!=null) bw.close();
                  } catch (IOException e) {
                    e.printStackTrace();
                  }
              }
          }
          return bUpdateConfigStatus;
     }

    /**
     * Lists installed packages through yum. It sets index 0 when any line contains
     * prizm-contentconnect and index 1 when any line contains prizm-pas. Standard error is only
     * logged and the exit code is not checked, so a failed listing yields two false values.
     */
    private boolean[] isPrizmDocInstalled() throws IOException, InterruptedException {
        boolean[] bool = new boolean[2];
        bool[0] = false;
        bool[1] = false;
        String cmd = "yum list installed";
        Process ps = executeCommand(cmd);
        BufferedReader readerStd = new BufferedReader(new InputStreamReader(ps.getInputStream()));
        BufferedReader readerErr = new BufferedReader(new InputStreamReader(ps.getErrorStream()));
        String line = null;
        while((line=readerStd.readLine())!=null){
            if(line.contains("prizm-contentconnect")){
                bool[0] = true;
                logger.log(Level.INFO, "prizm-contentconnect is Installed");
            }
            if(line.contains("prizm-pas")){
                bool[1] = true;
                logger.log(Level.INFO, "prizm-pas is Installed");
            }
        }
        while((line=readerErr.readLine())!=null){
            logger.log(Level.INFO, line);
        }
        return bool;
    }

    /**
     * Writes a shell script with a chkconfig header (run levels 345, start and stop priorities 20
     * and 80) whose body runs PRIZM_CLIENT_RESTART_SCRIPT. It makes the script executable and then
     * registers the pas service with chkconfig. A write failure is only logged, and registration
     * is still attempted.
     */
    private void configAutoStartPrizmLinux() throws IOException, InterruptedException{
        logger.log(Level.INFO, "Create auto start prizm script");
        File pas = new File(PRIZM_CLIENT_AUTO_START_SCRIPT);
        String conf =  "#!/bin/sh \n#chkconfig: 345 20 80\n#description: startup prizmdoc client\n"+PRIZM_CLIENT_RESTART_SCRIPT;
        FileWriter fw = null;
        BufferedWriter bw = null;
          try{
              fw = new FileWriter(pas);
              bw = new BufferedWriter(fw);
              bw.write(conf);
          }
          catch(Exception e){
              System.out.println("Error creating AutoStartPrizm script");
              logger.log(Level.SEVERE, e.getMessage());
          }finally{
              try{
              if(bw!=null)bw.close();
              if(fw!=null)fw.close();
              }catch(Exception e)
              {
                  logger.log(Level.SEVERE, e.getMessage());
              }
          }

          if(pas.exists()){
              // With ownerOnly set to false, the execute bit is set for every user, not just the
              // owner.
              pas.setExecutable(true,false);
          }

          // A two-second pause before the registration; the chkconfig output is only logged.
          Thread.sleep(2000);
          String cmdResult = FalconInstallerUtil.executeCommand("chkconfig --add pas");
          logger.log(Level.INFO, cmdResult);

          return;
    }
    /**
     * Treats the Prizm client as installed when sc qc finds the PrizmApplicationServices service,
     * judged by SUCCESS appearing in the command output. It is static, so it uses no injected
     * state.
     */
    public static boolean isPrizmWindowsInstalled(){
        boolean isInstalled = false;
        String cmdResult = FalconInstallerUtil.executeCommand("sc qc PrizmApplicationServices");
        if(cmdResult.contains("SUCCESS")){
            return true;
        }
        return isInstalled;
    }

    /**
     * Runtime.exec with a single string splits the command on whitespace and runs it without a
     * shell, so pipes, redirection and quoting are not interpreted. The caller owns the returned
     * process and its streams.
     */
    public Process executeCommand(String cmd) throws IOException {
        Runtime rt = Runtime.getRuntime();
        Process ps = rt.exec(cmd);
        return ps;
    }

    /**
     * Reads the instance's internal key name from the registry list of instance names and builds
     * from it the path to the instance's IPAll TCP settings. It then writes the given port to
     * TcpPort and sets TcpDynamicPorts to an empty value.
     */
    public void updateTcpPortForSQLExpress(String instanceName, String port) throws FalconInstallException {
        String dataType = "REG_SZ";
        String regInstanceName = FalconInstallerUtil.getRegistryData("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Microsoft SQL Server\\Instance Names\\SQL",
                                         dataType, instanceName);
        logger.log(Level.INFO, "SQL Express instance name in regisry: " + regInstanceName);
        // MessageFormat puts the registry name into {0}; the key text has no quotes or other
        // braces, so the rest passes through unchanged.
        String regKeySQLServerTcpIPALL = MessageFormat.format("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Microsoft SQL Server\\{0}\\MSSQLServer\\SuperSocketNetLib\\Tcp\\IPAll",
                regInstanceName);
        FalconInstallerUtil.updateRegistryData(regKeySQLServerTcpIPALL, "TcpPort", port); //Set TCP Port
        FalconInstallerUtil.updateRegistryData(regKeySQLServerTcpIPALL, "TcpDynamicPorts", "");//Clear TCP Dynamic Ports
    }

    /**
     * Stops and starts the instance's service in one cmd line; && runs the start only if the stop
     * succeeded. Reading all output blocks until cmd exits. After that the service must report
     * running, or error.sqlexpress.restart is thrown.
     */
    public void restartSQLExpress(String instanceName) throws FalconInstallException {
        String serviceName = "MSSQL$" + instanceName;
        String restartSQLECommand = "NET STOP " + serviceName
                + " && "  + "NET START " + serviceName;
        ProcessBuilder builder = new ProcessBuilder("CMD.EXE", "/c", restartSQLECommand);
        builder.redirectErrorStream(true);
        try {
            logger.log(Level.INFO, "Restarting SQL Express...." + new Date());
            final Process p = builder.start();
            String result = FalconInstallerUtil.getStringFromInputStream(p.getInputStream());
            logger.log(Level.INFO, result);
            logger.log(Level.INFO, "Waiting for the SQL Express to start...." + new Date());
            logger.log(Level.INFO, "SQL Express started...." + new Date());
        } catch (IOException e) {
            logger.log(Level.INFO, "Exception while restarting SQL Express: ", e);
            throw new FalconInstallException("error.sqlexpress.restart", e);
        }

        if(FalconInstallerUtil.isWindowsServiceRunning(serviceName)) {
            logger.log(Level.INFO, "Service " + serviceName + " is running....");
        } else {
            throw new FalconInstallException("error.sqlexpress.restart");
        }
    }

    /**
     * Checks the three search server services one by one and keeps going after a stopped one, so
     * each is logged; it returns false if any is not running. On any OS other than Windows no
     * check is made and true is returned. Errors from the check are logged and rethrown.
     */
    public boolean isIDOLServicesRunning() throws FalconInstallException{
        boolean isRunning = true;
        //Windows: Check if idol services [idol index, idol dish, idol file system fetch] appear in services
        if(SystemUtils.IS_OS_WINDOWS){
            logger.log(Level.INFO, "********** Checking IDOL services state in Windows - START **********");
            try {
                if(!FalconInstallerUtil.isWindowsServiceRunning("AutonomyDiSH")){
                     logger.log(Level.WARNING, "AutonomyDiSH is not running. Please check.");
                     isRunning = false;
                }
                if(!FalconInstallerUtil.isWindowsServiceRunning("AutonomyIDOLServer")){
                    logger.log(Level.WARNING, "AutonomyIDOLServer is not running. Please check.");
                    isRunning = false;
               }
                if(!FalconInstallerUtil.isWindowsServiceRunning("AutonomyFileSystemFetch")){
                    logger.log(Level.WARNING, "AutonomyFileSystemFetch is not running. Please check.");
                    isRunning = false;
               }
            } catch (FalconInstallException fie) {
                logger.log(Level.WARNING, "Error while checking IDOL services state in windows.", fie);
                throw fie;
            }
            logger.log(Level.INFO, "********** Checking IDOL services state in Windows - END **********");
        }
        return isRunning;
    }

    /**
     * Follows the same pattern as isIDOLServicesRunning for the single falcon-solr service, and
     * returns true without checking on other platforms.
     */
    public boolean isSolrServiceRunning() throws FalconInstallException{
        boolean isRunning = true;
        //Windows: Check if falcon-solr services appear in services
        if(SystemUtils.IS_OS_WINDOWS){
            logger.log(Level.INFO, "********** Checking Solr service state in Windows - START **********");
            try {
                if(!FalconInstallerUtil.isWindowsServiceRunning("falcon-solr")){
                     logger.log(Level.WARNING, "falcon-solr is not running. Please check.");
                     isRunning = false;
                }
            } catch (FalconInstallException fie) {
                logger.log(Level.WARNING, "Error while checking Solr service state in windows.", fie);
                throw fie;
            }
            logger.log(Level.INFO, "********** Checking Solr service state in Windows - END **********");
        }
        return isRunning;
    }

    /**
     * Runs a runtime installer from VCLIB_PATH with /q. Only an exception counts as failure; the
     * command's result is not examined. The error argument is the file name before its first dot,
     * so vcredist_x64_2010.exe gives vcredist_x64_2010.
     */
    private void installLibrary(String sVCLibraryInstaller)throws FalconInstallException{
       String libDirectory  = VCLIB_PATH;  
       String sCommandLine = libDirectory + File.separator
               + sVCLibraryInstaller + " /q";
       logger.log(Level.INFO, "VCLibraryInstallAction.installLibrary: create Process to install " + sVCLibraryInstaller + " in the machine");
       if(libDirectory != null) {
          try {
              FalconInstallerUtil.executeCommand(sCommandLine);
              logger.log(Level.SEVERE, "Successfully completed installation of " + sVCLibraryInstaller);
          }
          catch (Exception ioe) {
              logger.log(Level.SEVERE, "Exception while installing VC library", ioe);
              throw new FalconInstallException("error.vc.installed.Failure", 
                      sVCLibraryInstaller.substring(0,sVCLibraryInstaller.indexOf(".")));
          }
      }
      else{
          logger.log(Level.INFO, "VCLibraryInstallAction.installLibrary: VC++ Installation folder is not present in the required path: " + libDirectory);
      }
    }

    /**
     * Picks a registry query per package. The x64 and x86 2010 packages read Version under their
     * VCRedist keys. Any other name, here the 2008 package, reads DisplayVersion under a fixed
     * uninstall key. The library counts as installed when the query writes anything to standard
     * output; a query that cannot start is logged and counts as not installed.
     */
    private boolean isVCLibInstalled(String libraryname) {
        logger.log(Level.INFO, "Checking if VC++ Library already installed");
        String vcLibRegQuery = "reg query \"HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{8220EEFE-38CD-377E-8595-13398D740ACE}\" "
        + "/v DisplayVersion";
        if(libraryname.equalsIgnoreCase("vcredist_x64_2010.exe")){
            logger.log(Level.INFO, "Checking if VC++ vcredist_x64_2010 already installed");
            vcLibRegQuery = "reg query \"HKLM\\SOFTWARE\\Wow6432Node\\Microsoft\\VisualStudio\\10.0\\VC\\VCRedist\\x64\" "
                    + "/v Version";
        }else if(libraryname.equalsIgnoreCase("vcredist_x86_2010.exe")){
            logger.log(Level.INFO, "Checking if VC++ vcredist_x86_2010 already installed");
            vcLibRegQuery = "reg query \"HKLM\\SOFTWARE\\Wow6432Node\\Microsoft\\VisualStudio\\10.0\\VC\\VCRedist\\x86\" "
                    + "/v Version";
        }else{
            logger.log(Level.INFO, "Checking if VC++ vcredist_x64_2008 already installed");
        }
        String vcEntryDesc = "";
        try {
            Process process = Runtime.getRuntime().exec(vcLibRegQuery);
            vcEntryDesc = FalconInstallerUtil.getStringFromInputStream(process.getInputStream());
            logger.log(Level.INFO, "############## vcLib Registry Entry [" + vcLibRegQuery + "]:\n" + vcEntryDesc +"\n");
            if(vcEntryDesc!=null && vcEntryDesc.length()>0){
                logger.log(Level.INFO,"############## VC++ Library is Installed already in the machine: Version No: "
                                                              +vcEntryDesc.substring(vcEntryDesc.indexOf("REG")));
                logger.log(Level.INFO, "VC++ Runtime Library - "+libraryname+" is already present."
                        +"So SKIP the installation");
            }
        } catch (IOException ioe) {
            logger.log(Level.SEVERE, "Error finding registry entry for VC Library: " + vcLibRegQuery, ioe);
        }

        return (vcEntryDesc!=null && vcEntryDesc.length()>0);
    }

    /**
     * Builds the full text a user follows to configure Apache by hand. It resolves the auth type,
     * resets the shared step counter, and appends the steps for the platform: on Windows the
     * falcon, LDAP and httpd conf, then SSL when enabled and the login form copy for FORM auth. On
     * Linux the steps depend on the distribution, and Windows with SSL and FORM numbers its steps
     * 1 to 5. Marking the method synchronized stops two calls on the same instance from
     * interleaving their counter updates.
     */
    public synchronized  String generateManualInstructionsForApache() throws IOException {
        LDAPConfig ldapConfig = fiConfig.getLdapConfig();

        setAuthType(ldapConfig);
        logger.log(Level.INFO, "Authentication type is " + ldapConfig.getAuthType());

        ApacheConfigManager apacheConfMgr = new ApacheConfigManager(fiConfig);
        StringBuilder message = new StringBuilder();
        // The reset is needed because stepCount is static and each generator below takes the next
        // number with stepCount++.
        stepCount = 1;

        if(SystemUtils.IS_OS_WINDOWS){
            message.append(generateWindowsFalconConf(apacheConfMgr));
            message.append(generateWindowsLdapConf(apacheConfMgr));
            message.append(generateWindowsHttpdConf(apacheConfMgr));
            if(ldapConfig.isEnableSSLForWebServer()) {
                message.append(generateWindowsSSLConf(apacheConfMgr));
            }
            if(AuthType.FORM.equals(ldapConfig.getAuthType())) {
                message.append(generateWindowsCopyLoginFormsInst());
            }
        } else if (SystemUtils.IS_OS_LINUX) {
            // Ubuntu yields steps 1 to 6 whether or not SSL is on. The LDAP conf and its link take
            // two, the module links one, jk.load one, and the SSL or site conf with its link two.
            switch(ldapConfig.getLINUXDist()){
                case 1: //Ubuntu distribution
                    message.append(generateUbuntuLDAPConf(apacheConfMgr));
                    message.append(generateUbuntuSoftLinkCreationInst());
                    message.append(generateUbuntuEditJKModuleInst());
                    if(ldapConfig.isEnableSSLForWebServer()){
                        message.append(generateUbuntuSSLConf(apacheConfMgr));
                    } else {
                        message.append(generateUbuntuSitesEnabledConf(apacheConfMgr));
                    }
                    break;
                // CentOS: falcon and LDAP conf, then SSL when enabled, and for FORM auth the base
                // and session module updates plus the login form copy.
                case 2: //CentOS distribution
                    message.append(generateCentOSFalconConf(apacheConfMgr));
                    message.append(generateCentOSLDAPConf(apacheConfMgr));
                    if(ldapConfig.isEnableSSLForWebServer()) {
                        message.append(generateCentOSSSLConf(apacheConfMgr));
                    }
                    if(AuthType.FORM.equals(ldapConfig.getAuthType())) {
                        message.append(generateCentOSBaseConf(apacheConfMgr));
                        message.append(generateCentOSSessionConf(apacheConfMgr));
                        message.append(generateCentOSCopyLoginFormsInst());
                    }
                    break;
                default:
                    // Any other distribution value puts the unsupported OS message in place of the
                    // steps.
                    message.append(rm.getMessage("error.falcon.os.unsupported"));
                    break;
            }
        }
        message.append("\n");
        return message.toString();
    }

    /**
     * Windows step for the falcon conf file. Its path is the server home joined with the directory
     * and file named in the OS-specific properties, and its whole content comes ready-made from
     * ApacheConfigManager.
     */
    private StringBuilder generateWindowsFalconConf(ApacheConfigManager apacheConfMgr) throws IOException {
        StringBuilder message = new StringBuilder();

        String falconConfigFileDir = osspHelper.getValue("windows.apache.falcon.conf.file.dir");
        String falconConfigFile = osspHelper.getValue("windows.apache.falcon.conf.file");
        Path falconConfigFilePath = Paths.get(fiConfig.getLdapConfig().getWebServerHome(), falconConfigFileDir, falconConfigFile);
        String formattedLine = apacheConfMgr.getWindowsFalconConf();

        message.append(rm.getMessage("apache.manual.config.step",stepCount++, falconConfigFilePath));
        message.append(formattedLine);
        return message;
    }

    /**
     * Same layout as the falcon conf step for the LDAP conf file; the step header comes before the
     * content.
     */
    private StringBuilder generateWindowsLdapConf(ApacheConfigManager apacheConfMgr) throws IOException {
        StringBuilder message = new StringBuilder();

        String ldapConfigFileDir = osspHelper.getValue("windows.apache.ldap.conf.file.dir");
        String ldapConfigFile = osspHelper.getValue("windows.apache.ldap.conf.file");
        Path ldapConfigFilePath = Paths.get(fiConfig.getLdapConfig().getWebServerHome(), ldapConfigFileDir, ldapConfigFile);
        message.append(rm.getMessage("apache.manual.config.step", stepCount++, ldapConfigFilePath));

        String formattedLine = apacheConfMgr.getWindowsLDAPConf();
        message.append(formattedLine);
        return message;
    }

    /**
     * Unlike the whole-file steps, the httpd conf content is the updated line list for the
     * existing file at that path, and each line is written with a newline.
     */
    private StringBuilder generateWindowsHttpdConf(ApacheConfigManager apacheConfMgr) throws IOException {
        StringBuilder message = new StringBuilder();

        String httpdConfigFileDir = osspHelper.getValue("windows.apache.httpd.conf.file.dir");
        String httpdConfigFile = osspHelper.getValue("windows.apache.httpd.conf.file");
        Path httpdConfigFilePath = Paths.get(fiConfig.getLdapConfig().getWebServerHome(), httpdConfigFileDir, httpdConfigFile);

        List<String> newHttpdLines = apacheConfMgr.getWindowsUpdatedHttpdConf(httpdConfigFilePath);
        message.append(rm.getMessage("apache.manual.config.step", stepCount++, httpdConfigFilePath));
        for (String line:newHttpdLines) {
            message.append(line+"\n");
        }
        return message;
    }

    /**
     * The SSL conf step follows the httpd pattern: ApacheConfigManager receives the existing
     * file's path and returns the lines to show.
     */
    private StringBuilder generateWindowsSSLConf(ApacheConfigManager apacheConfMgr) throws IOException {
        StringBuilder message = new StringBuilder();
        String sslConfigFileDir = osspHelper.getValue("windows.apache.ssl.conf.file.dir");
        String sslConfigFile = osspHelper.getValue("windows.apache.ssl.conf.file");
        Path sslConfigFilePath = Paths.get(fiConfig.getLdapConfig().getWebServerHome(), sslConfigFileDir, sslConfigFile);
        List<String> newSSLConfLines = apacheConfMgr.getWindowsUpdatedSSLConf(sslConfigFilePath);
        message.append(rm.getMessage("apache.manual.config.step", stepCount++, sslConfigFilePath));
        for (String line:newSSLConfLines) {
            message.append(line+"\n");
        }
        return message;
    }

    /**
     * Tells the user to copy the FALCON_APACHE_HTDOCS folder into the document root under the
     * server home. The intro text takes the step number, and the copy line names the source and
     * the target.
     */
    private StringBuilder generateWindowsCopyLoginFormsInst() {
        StringBuilder message = new StringBuilder();

        String documentRoot = fiConfig.getLdapConfig().getWebServerHome() +
                File.separator + osspHelper.getValue("windows.apache.htdocs.dir");
        message.append(rm.getMessage("apache.manual.config.htdocs.copy.intro", stepCount++));
        message.append("\n\n");
        message.append(rm.getMessage("apache.manual.config.htdocs.copy", FALCON_APACHE_HTDOCS, documentRoot));
        return message;
    }

    /**
     * The CentOS falcon conf file lives in the conf.d directory under the server home, like the
     * SSL and LDAP conf files.
     */
    private StringBuilder generateCentOSFalconConf(ApacheConfigManager apacheConfMgr) throws IOException {
        //Generate Falcon conf file
        String falconConfigFileDir = osspHelper.getValue("centos.apache.conf.d.path");
        String falconConfigFile = osspHelper.getValue("centos.apache.falcon.conf.file");
        Path falconConfigFilePath = Paths.get(fiConfig.getLdapConfig().getWebServerHome(), falconConfigFileDir, falconConfigFile);
        String formattedLine = apacheConfMgr.getCentOSFalconConf();

        StringBuilder message = new StringBuilder();
        message.append(rm.getMessage("apache.manual.config.step", stepCount++, falconConfigFilePath));
        message.append(formattedLine);
        return message;
    }

    /**
     * Lines come from ApacheConfigManager for the existing SSL conf file, one per output line.
     */
    private StringBuilder generateCentOSSSLConf(ApacheConfigManager apacheConfMgr)  throws IOException {
       String sslConfigFileDir = osspHelper.getValue("centos.apache.conf.d.path");
       String sslConfigFile = osspHelper.getValue("centos.apache.ssl.conf.file");
       Path sslConfigFilePath = Paths.get(fiConfig.getLdapConfig().getWebServerHome(), sslConfigFileDir, sslConfigFile);
       List<String> newSSLConfLines = apacheConfMgr.getCentOSUpdatedSSLConf(sslConfigFilePath);
       StringBuilder message = new StringBuilder();

       message.append(rm.getMessage("apache.manual.config.step", stepCount++, sslConfigFilePath));
       for (String line:newSSLConfLines) {
           message.append(line+"\n");
       }
       return message;
    }

    /**
     * Unlike the other CentOS steps, the LDAP conf text is formatted here from a template read
     * through ApacheConfigManager. The template receives {0} the LDAP URL, {1} the agent DN, {2}
     * the agent password, {3} the falcon root and {4} the connect key root.
     */
    private StringBuilder generateCentOSLDAPConf(ApacheConfigManager apacheConfMgr) throws IOException {
        StringBuilder message = new StringBuilder();
        String ldapConfigFileDir = osspHelper.getValue("centos.apache.conf.d.path");
        String ldapConfigFile = osspHelper.getValue("centos.apache.ldap.conf.file");
        Path ldapConfigFilePath = Paths.get(fiConfig.getLdapConfig().getWebServerHome(), ldapConfigFileDir, ldapConfigFile);
        String falconContextRoot = fiConfig.getTomcatConfig().getFalconContextRoot();

        String ldapURL = fiConfig.getLdapConfig().isEnableSSLForLDAPServer()?"ldaps://{0}:{1}/{2}?{3}?sub?(objectClass=*)":"ldap://{0}:{1}/{2}?{3}?sub?(objectClass=*)";
        // ldaps is used when SSL to the directory server is enabled. For example, host dir1, port
        // 389, root DIT dc=corp and user name attribute uid, without SSL, give the ldap scheme
        // followed by dir1:389/dc=corp?uid?sub?(objectClass=*).
        ldapURL = MessageFormat.format(ldapURL, fiConfig.getLdapConfig().getLdapHost(), fiConfig.getLdapConfig().getLdapPort(),
                fiConfig.getLdapConfig().getRootDIT(), fiConfig.getLDAPPropertyMappingConfig().getUserName());

        // An empty falcon root adds no prefix, so paths sit at the server root; otherwise a slash
        // is prepended, so xcm gives /xcm. The root must be non-null.
        String falconAppRoot = falconContextRoot.isEmpty()?"":"/"+falconContextRoot;
        String connectKeyAppRoot="/"+fiConfig.getTomcatConfig().getConnectkeyContextRoot();
        Object[] args = {ldapURL, fiConfig.getLdapConfig().getAgentDN(), fiConfig.getLdapConfig().getAgentPassword(),falconAppRoot, connectKeyAppRoot};
        String formattedLine = MessageFormat.format(FalconInstallerUtil.readResourceFile(apacheConfMgr.getCentOSHttpdLDAPTemplateFile()), args);

        message.append(rm.getMessage("apache.manual.config.step", stepCount++, ldapConfigFilePath));
        message.append(formattedLine);
        return message;
    }

    /**
     * The base module conf step changes existing lines, so it uses the step.update message; the
     * file sits in conf.modules.d under the server home.
     */
    private StringBuilder generateCentOSBaseConf(ApacheConfigManager apacheConfMgr) throws IOException {
        StringBuilder message = new StringBuilder();
        String baseConfigFile = osspHelper.getValue("centos.apache.base.conf.file");
        String confModuleDir = osspHelper.getValue("centos.apache.conf.modules.d.path");
        Path baseConfigFilePath = Paths.get(fiConfig.getLdapConfig().getWebServerHome(), confModuleDir, baseConfigFile);
        List<String> newConfLines = apacheConfMgr.getCentOSUpdatedBaseConf(baseConfigFilePath);

        //Generate the contents of the base conf file that need to be updated
        message.append(rm.getMessage("apache.manual.config.step.update", stepCount++, baseConfigFilePath));
        for(String line:newConfLines) {
            message.append(line+"\n");
        }
        return message;
    }

    /**
     * The session module conf step follows the same update pattern and directory as the base conf
     * step.
     */
    private StringBuilder generateCentOSSessionConf(ApacheConfigManager apacheConfMgr) throws IOException {
        StringBuilder message = new StringBuilder();
        String sessionConfigFile = osspHelper.getValue("centos.apache.session.conf.file");
        String confModuleDir = osspHelper.getValue("centos.apache.conf.modules.d.path");
        Path sessionConfigFilePath = Paths.get(fiConfig.getLdapConfig().getWebServerHome(), confModuleDir, sessionConfigFile);
        List<String> newConfLines = apacheConfMgr.getCentOSUpdatedSessionConf(sessionConfigFilePath);

        message.append(rm.getMessage("apache.manual.config.step.update",  stepCount++, sessionConfigFilePath));
        for(String line:newConfLines) {
            message.append(line+"\n");
        }
        return message;
    }

    /**
     * Unlike on Windows, the CentOS document root comes straight from the OS properties and is not
     * placed under the server home.
     */
    private StringBuilder generateCentOSCopyLoginFormsInst() {
        StringBuilder message = new StringBuilder();

        String documentRoot = osspHelper.getValue("centos.apache.html.dir");
        message.append(rm.getMessage("apache.manual.config.htdocs.copy.intro", stepCount++));
        message.append("\n\n");
        message.append(rm.getMessage("apache.manual.config.htdocs.copy", FALCON_APACHE_HTDOCS, documentRoot));
        return message;
    }

    /**
     * Two steps: the SSL conf file in the available directory, then a link into the enabled
     * directory made with ln -fs, which replaces an existing link.
     */
    private StringBuilder generateUbuntuSSLConf(ApacheConfigManager apacheConfMgr) throws IOException {
        StringBuilder message = new StringBuilder();
        String sslConfigFileDir = osspHelper.getValue("ubuntu.apache.ssl.conf.file.available.dir");
        String sslConfigFile = osspHelper.getValue("ubuntu.apache.ssl.conf.file");
        Path sslConfigFilePath = Paths.get(fiConfig.getLdapConfig().getWebServerHome(), sslConfigFileDir, sslConfigFile);
        List<String> newSSLConfLines = apacheConfMgr.getUbuntuUpdatedSSLConf(sslConfigFilePath);

        message.append(rm.getMessage("apache.manual.config.step", stepCount++, sslConfigFilePath));
        for(String line:newSSLConfLines) {
            message.append(line+"\n");
        }
        message.append(rm.getMessage("apache.manual.config.linux.link", stepCount++, sslConfigFilePath,
                "ln -fs " +sslConfigFilePath +" "+ Paths.get(fiConfig.getLdapConfig().getWebServerHome(),
                        osspHelper.getValue("ubuntu.apache.ssl.conf.file.enabled.dir"), sslConfigFile)));

        return message;
    }

    /**
     * Two steps, as for SSL: the LDAP conf text in the available directory, then its ln -fs link
     * in the enabled directory.
     */
    private StringBuilder generateUbuntuLDAPConf(ApacheConfigManager apacheConfMgr)
            throws IOException {
        StringBuilder message = new StringBuilder();
        String ldapConfigFileDir = osspHelper.getValue("ubuntu.apache.ldap.conf.file.available.dir");
        String ldapConfigFile = osspHelper.getValue("ubuntu.apache.ldap.conf.file");

        Path ldapConfigFilePath = Paths.get(fiConfig.getLdapConfig().getWebServerHome(),
                ldapConfigFileDir, ldapConfigFile);

        String formattedLine = apacheConfMgr.getUbuntuLDAPConf();
        message.append(rm.getMessage("apache.manual.config.step", stepCount++, ldapConfigFilePath));
        message.append(formattedLine);
        message.append(rm.getMessage("apache.manual.config.linux.link", stepCount++, ldapConfigFilePath,
                "ln -fs " +ldapConfigFilePath +" "+ Paths.get(fiConfig.getLdapConfig().getWebServerHome(),
                        osspHelper.getValue("ubuntu.apache.ldap.conf.file.enabled.dir"), ldapConfigFile)));

        return message;
    }

    /**
     * Used for Ubuntu when SSL is off, in place of the SSL conf: a file step followed by a link
     * step.
     */
    private StringBuilder generateUbuntuSitesEnabledConf(ApacheConfigManager apacheConfMgr)
            throws IOException {
        StringBuilder message = new StringBuilder();
        String sitesConfigFileDir = osspHelper.getValue("ubuntu.apache.sites.conf.file.available.dir");
        String sitesConfigFile = osspHelper.getValue("ubuntu.apache.sites.conf.file");
        Path sitesConfigFilePath = Paths.get(fiConfig.getLdapConfig().getWebServerHome(),
                sitesConfigFileDir, sitesConfigFile);
        String formattedLine = apacheConfMgr.getUbuntuSitesEnabledConf();

        message.append(rm.getMessage("apache.manual.config.step", stepCount++, sitesConfigFilePath));
        message.append(formattedLine+"\n");
        message.append(rm.getMessage("apache.manual.config.linux.link", stepCount++, sitesConfigFilePath,
                "ln -fs " +sitesConfigFilePath +" "+ Paths.get(fiConfig.getLdapConfig().getWebServerHome(),
                        osspHelper.getValue("ubuntu.apache.sites.conf.file.enabled.dir"), sitesConfigFile)));

        return message;
    }

    /**
     * Reads the live mods-enabled/jk.load, which must exist, and shows its corrected text.
     * Uncommented lines loading mod_jk.so get a leading #. A LoadModule line for mod_jk_u14_x64.so
     * under TOMCAT_HOME is appended unless an uncommented one is already present. The file on disk
     * is not changed.
     */
    private StringBuilder generateUbuntuEditJKModuleInst() throws IOException {
        //Generate content of jk.load
        StringBuilder message = new StringBuilder();
        String filePath = fiConfig.getLdapConfig().getWebServerHome() + File.separator + "mods-enabled" + File.separator + "jk.load";
        File file = new File(filePath);
        BufferedReader input = new BufferedReader(new FileReader(file));
        List<String> list = new ArrayList<String>();

        for (String line = input.readLine(); line != null; line = input.readLine()) {
            // edit the LoadModule for jk_module
            if (line.contains("mod_jk.so") && !(line.contains("#"))) {
                line = "#" + line;
            }
            list.add(line+"\n");
        }
        boolean isPresent = false;
        for(String check : list){
            if(check.contains("mod_jk_u14_x64.so") && !(check.contains("#"))) {
                isPresent = true;
            }
        }
        if(!isPresent) {
            // This line is added last and without a newline, and nothing else is appended to this
            // step after it.
            list.add("LoadModule jk_module " + TOMCAT_HOME + File.separator + "bin" + File.separator + "native" + File.separator + "apache2.4" + File.separator + "mod_jk_u14_x64.so");
        }

        String[] str = list.toArray(new String[0]);
        //Update message
        message.append(rm.getMessage("apache.manual.config.step", stepCount++, filePath));
        for (int i = 0; i < str.length; i++) {
            message.append(str[i]);
        }
        input.close();
        return message;
    }

    /**
     * One numbered step that holds four ln -fs commands, numbered 1 to 4 by a local counter. They
     * link ldap.load, authnz_ldap.load, jk.load and jk.conf from mods-available into mods-enabled.
     */
    private StringBuilder generateUbuntuSoftLinkCreationInst() {
        StringBuilder message = new StringBuilder();
        final String APACHE_UBUNTU_LDAP_LOAD_FILE = "ldap.load";
        final String APACHE_UBUNTU_AUTHNZ_LDAP_LOAD_FILE = "authnz_ldap.load";
        final String APACHE_UBUNTU_JK_LOAD = "jk.load";
        final String APACHE_UBUNTU_JK_CONF = "jk.conf";

        String apacheModsEnabledDir = fiConfig.getLdapConfig().getWebServerHome() + File.separator + "mods-enabled";
        String apacheModsAvailableDir = fiConfig.getLdapConfig().getWebServerHome() + File.separator + "mods-available";

        int link = 1;

        message.append(rm.getMessage("apache.manual.config.linux.link.intro", stepCount++));
        message.append(rm.getMessage("apache.manual.config.linux.link", link++, apacheModsEnabledDir,
                "ln -fs " +apacheModsAvailableDir+ File.separator + APACHE_UBUNTU_LDAP_LOAD_FILE+
                " " + apacheModsEnabledDir + File.separator + APACHE_UBUNTU_LDAP_LOAD_FILE));
        message.append(rm.getMessage("apache.manual.config.linux.link", link++, apacheModsEnabledDir,
                "ln -fs " +apacheModsAvailableDir+ File.separator + APACHE_UBUNTU_AUTHNZ_LDAP_LOAD_FILE+
                " " + apacheModsEnabledDir + File.separator + APACHE_UBUNTU_AUTHNZ_LDAP_LOAD_FILE));
        message.append(rm.getMessage("apache.manual.config.linux.link", link++, apacheModsEnabledDir,
                "ln -fs " +apacheModsAvailableDir+ File.separator + APACHE_UBUNTU_JK_LOAD+
                " " + apacheModsEnabledDir + File.separator + APACHE_UBUNTU_JK_LOAD));
        message.append(rm.getMessage("apache.manual.config.linux.link", link++, apacheModsEnabledDir,
                "ln -fs " +apacheModsAvailableDir+ File.separator + APACHE_UBUNTU_JK_CONF+
                " " + apacheModsEnabledDir + File.separator + APACHE_UBUNTU_JK_CONF));
        return message;
    }

    /**
     * Finds the installed search server by its folder under INSTALL_DIR. The Solr folder is
     * checked first, so it wins when both exist. null means neither folder is present, and callers
     * must handle that.
     */
    public SearchServer getSearchServer() {
        //At this check which search server is being installed- SOLR or IDOL?
        Path solrFolder = Paths.get(INSTALL_DIR + File.separator +
                OSSpecificPropertyHelper.getProperty("search.server.solr.folder.name"));
        if(Files.isDirectory(solrFolder)){
            return SearchServer.SOLR;
        }

        Path idolFolder = Paths.get(INSTALL_DIR + File.separator +
                OSSpecificPropertyHelper.getProperty("search.server.idol.folder.name"));
        if(Files.isDirectory(idolFolder)){
            return SearchServer.IDOL;
        }
        return null;
    }

    /**
     * Resets the auth type to BASIC and keeps it for IIS and for Apache versions other than 2.4,
     * so the result never depends on an earlier call. For 2.4, HTTP_AUTH_TYPE is matched against
     * the AuthType names ignoring case, so form selects FORM. An empty or unmatched value leaves
     * BASIC.
     */
    public void setAuthType(LDAPConfig ldapConfig) {
        ldapConfig.setAuthType(AuthType.BASIC);

        //IIS always uses the default auth type
        if(LDAPConfig.WebServerType.IIS.equals(ldapConfig.getWebServerType())) {
            return;
        }

        if(LDAPConfig.WebServerVersion.APACHE_2_4.equals(ldapConfig.getWebServerVersion())) {
            //Apply the configured auth type
            String authTypeStr = HTTP_AUTH_TYPE;
            if(authTypeStr!=null && !authTypeStr.isEmpty()) {
                for(AuthType at:AuthType.values()) {
                    if(at.name().toLowerCase().equals(authTypeStr.toLowerCase())){
                        logger.log(Level.INFO, "############ System auth type is " + at.name());
                        ldapConfig.setAuthType(at);
                        return;
                    }
                }
            }
            logger.log(Level.INFO, "############ System auth type is not set");
        } else {
            logger.log(Level.INFO, "############ System auth type is ignored. It is read only for Apache 2.4.x.");
        }
    }

    /**
     * Waits five seconds, then polls the web server every five seconds and prints a dot for each
     * miss. It returns once the server answers. After more than two minutes (120000 ms from the
     * start) it logs and also returns normally. The not-started exception below is reached only
     * when a sleep is interrupted.
     */
    public void waitForWebServerStartup(LDAPConfig ldapConfig) throws FalconInstallException {
        final int TWO_MINUTES = 1000*60*2;
        Date startTime = new Date();
        try {
            Thread.sleep(5000);
            while(true) {
                if(FalconInstallerUtil.isWebServerRunning(ldapConfig.getWebServerType(), ldapConfig.getWebServerHost(), ldapConfig.getWebServerPort())) {
                    logger.log(Level.INFO, "Web server started successfully");
                    return;
                } else if(new Date().getTime()-startTime.getTime()>TWO_MINUTES) {
                    logger.log(Level.SEVERE, "Web server did not startup within two minutes");
                    return; // Skip further actions
                }
                System.out.print(".");
                Thread.sleep(5000);
            }
        } catch (InterruptedException e) {
            logger.log(Level.WARNING, "Exception while waiting for web server startup...", e);
        }
        throw new FalconInstallException("error." 
                + (WebServerType.IIS.equals(ldapConfig.getWebServerType())?"iis":"apache")
                + ".not.started");
    }
}
