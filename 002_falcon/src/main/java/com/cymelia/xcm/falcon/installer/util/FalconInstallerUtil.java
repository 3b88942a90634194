package com.cymelia.xcm.falcon.installer.util;

import com.google.inject.Inject;
import com.jgoodies.common.base.SystemUtils;
import com.jgoodies.validation.util.ValidationUtils;
import com.cymelia.docushare.crypto.Crypto;
import com.cymelia.docushare.crypto.CryptoUtils;
import com.cymelia.docushare.util.JDOMUtil;
import com.cymelia.xcm.falcon.installer.config.LDAPConfig;
import com.cymelia.xcm.falcon.installer.config.OSSpecificPropertyHelper;
import com.cymelia.xcm.falcon.installer.config.SearchServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * 
 * Utility class with helper methods for use in installation.
 *
 */
public class FalconInstallerUtil {

	/**
	 * Guice fills static fields only when the injector is asked to inject statics for this class.
	 * Until then every method here that logs or checks a port finds null.
	 */
	@Inject
	private static FalconInstallHelper	installHelper;

	@Inject
	private static Logger               logger;
	
	/**
	 * Encrypts elements having 'encrypt=true' attribute. Found recursively in a
	 * document.
	 * 
	 * @param document configuration file to be encrypted.
	 * @return
	 * @throws UnsupportedEncodingException
	 * @throws Exception
	 */
	public static Document encryptElements(Document document) throws UnsupportedEncodingException, Exception {
		// Works on a deep clone, so the caller's document keeps its plain text.
		Document encryptedDocument = Document.class.cast(document.clone());
		List<Element> toBeEncrypted = JDOMUtil.selectElements(encryptedDocument, "//*[@encrypt='true']");
		for (Element e : toBeEncrypted) {
			// Only the element's own text is replaced, as hex of the encrypted UTF-8 bytes.
			// Matching elements nested inside each other are encrypted separately.
			e.setText(CryptoUtils.toHexString(new Crypto().encrypt(e.getText().getBytes("UTF-8"))));
		}
		return encryptedDocument;
	}

    /**
     * Check if the IIS is installed in the system as the 'World Wide Web Publishing Service' got modified if the
     * IIS is installed.
     * @return true if the IIS is installed, false othwewise.
     */
    public static boolean isIISInstalled() {

        logger.log(Level.INFO, "Checking if IIS is installed...");

        String iisRegQuery = "reg query \"HKLM\\SYSTEM\\CurrentControlSet\\Services\\W3SVC\" /v Description";

        try {
            // Check the registry entry to determine if the IIS is installed/enabled. 
            // It has got information about 'World Wide Web Publishing Service'.
            Process process = Runtime.getRuntime().exec(iisRegQuery);
            // Only standard output is read, since stderr is not merged. The result is non-empty
            // only when the query printed something there.
            String iisRegEntryDesc = getStringFromInputStream(process.getInputStream());

            logger.log(Level.INFO, "############## IIS Registry Entry ["+ iisRegQuery + "]:\n" + iisRegEntryDesc + "\n");

            // No entry means no IIS in the server or something else has gone wrong
            return (iisRegEntryDesc != null && iisRegEntryDesc.length() > 0);

        } catch (IOException ioe) {
            logger.log(Level.SEVERE, "Error finding registry entry for IIS: " + iisRegQuery, ioe );
            return false;
        }
    }

    /**
     * Get the string content for the given input stream.
     * @param is
     * @return String
     */
    public static String getStringFromInputStream(InputStream is) {

        // Each byte read becomes one char without charset decoding, so multi-byte characters come
        // out as several chars. Reading stops when the stream closes, so this blocks until the
        // process closes its output.
        StringWriter sw = new StringWriter();
        try {

            int c = 0;
            while ((c = is.read()) != -1) {
                sw.write(c);
            }
        } catch (IOException ioe) {
            // On a read error, whatever was read so far is still returned.
            logger.log(Level.WARNING, "Error reading input stream...", ioe);
        }

        return sw.toString();

    }


    /**
     * Checks if the service is on system or not.
     * @param serviceName
     *            name of the service to be checked.
     * @return true if the service exists.
     * @throws FalconInstallException
     */
    public static boolean isWindowsServiceExist(String serviceName) throws FalconInstallException {
        try {

            String scQueryCmd = "sc query \"" + serviceName + "\"";

            logger.log(Level.INFO, "########### Service query command: \"" + scQueryCmd + "\"");
            ProcessBuilder builder = new ProcessBuilder("CMD.EXE", "/c", scQueryCmd);

            // merge the output stream and error stream
            builder.redirectErrorStream(true);
            Process p = builder.start();

            // collect the information from the stream
            String result = getStringFromInputStream(p.getInputStream());

            logger.log(Level.INFO, "########### Service query result: " + result);
            // if the result has error code 1060 which means, the service does not exist.
            if (result.contains("1060")) {
                logger.log(Level.WARNING, "########### Service \"" + serviceName + "\" does not exist.");
                return false;

            } else {
                logger.log(Level.WARNING, "########### Service \"" + serviceName + "\" exists.");
                return true;
            }

        } catch (IOException ioe) {
            logger.log(Level.WARNING, "Error reading the input stream...", ioe);
            throw new FalconInstallException("error.service.state.check.error", ioe, new Object[]{serviceName});
        }

    }

    /**
     * Uses Windows service to determine whether the given service is running in the machine.
     * @param serviceName 
     * @return true if the service is running in the machine, false otherwise
     */
    public static boolean isWindowsServiceRunning(String serviceName) throws FalconInstallException {
        try {

            // A missing service raises an error here instead of being reported as not running.
            if (!isWindowsServiceExist(serviceName)) {
                throw new FalconInstallException("error.service.not.found", serviceName);
            }

            logger.log(Level.INFO, "########### Service \"" + serviceName + "\" exist.");
            // By default sc query lists only active services; the space after "type=" is part of
            // sc's syntax. findstr matches substrings, so any listed line containing the name
            // counts.
            String scQueryActiveServicesCmd = "sc query type= service | findstr \"" + serviceName + "\"";
            logger.log(Level.INFO, "########### FINDSTR SC Query: \"" + scQueryActiveServicesCmd + "\"");
            ProcessBuilder builder = new ProcessBuilder("CMD.EXE", "/c", scQueryActiveServicesCmd);

            // merge the output stream and error stream
            builder.redirectErrorStream(true);
            Process p = builder.start();

            // collect the information from the stream
            String result = getStringFromInputStream(p.getInputStream());

            logger.log(Level.INFO, "########### FINDSTR SC Query Result: \"" + result + "\"");
            // Merged error output would also make this non-empty.
            if (result.isEmpty()) {
                logger.log(Level.INFO, "########### Service \"" + serviceName + "\" is not running.");
                return false;
            } else {
                logger.log(Level.INFO, "########### Service \"" + serviceName + "\" is running.");
                return true;
            }

        } catch (IOException ioe) {
            logger.log(Level.WARNING, "Error reading the input stream...", ioe);
            throw new FalconInstallException("error.service.state.check.error", ioe, new Object[]{serviceName});
        }
    }

	/**
	 * Check if Web Server is running in this machine based on webServerType, IP Address(host) and port.
	 * @param webServerType type of web server: Apache or IIS
	 * @param host IP Address of the web server
	 * @param port port number for the web server
	 * @return true if Web Server is running.
	 * @throws FalconInstallException whenever there is an error while checking to determine if web is running. 
	 */
    public static boolean isWebServerRunning(LDAPConfig.WebServerType webServerType, String host, String port)
            throws FalconInstallException {

    	logger.log(Level.INFO, "Check if Web Server is running..."+"Web Server Type: " + webServerType.name()+" on host " + host+" and port "+port);
        // For Apache only the port is checked. For IIS, host and port are ignored and every IIS
        // service must be not stopped.
        if ( (LDAPConfig.WebServerType.APACHE.equals(webServerType))
                && isApacheRunning(host, port)) {

        	logger.log(Level.INFO, "Apache is running in port number: " + port);
            return true;
            
        } else if (LDAPConfig.WebServerType.IIS.equals(webServerType) && isIISRunning(true)) {
            
            return true;
        }
        return false; // no web server is running
    }

	
    /**
     * Check if Apache Web Server is running in this machine by checking whether the given local port is in use.
     * @param webServerHost IP Address of the machine
     * @param webServerPort Apache port of the machine
     * @return true if Apache is running.
     * @throws FalconInstallException whenever there is an error while checking on the Apache state.
     */
    public static boolean isApacheRunning(String webServerHost, String webServerPort)
            throws FalconInstallException {

        logger.log(Level.INFO, "Check if Apache Web Server is running...");

        try {
            // Only the local port is checked; webServerHost is not used.
            if (installHelper.isLocalPortInUse(webServerPort)) {
                logger.log(Level.INFO, "Apache is running in port number: " + webServerPort);
            	return true;
            } else {
            	return false;
            }
        } catch (UnknownHostException uhe) {
            throw new FalconInstallException("ldap." + LDAPConfig.WebServerType.APACHE.name().toLowerCase() + ".state.find.error", uhe);
        } catch (IOException ioe) {
            throw new FalconInstallException("ldap." + LDAPConfig.WebServerType.APACHE.name().toLowerCase() + ".state.find.error", ioe);
        }
    }

    /**
     * Runs 'iisreset.exe /status' to check the state of the internet services.
     * 
     * @param checkAllServices
     *            if true, returns true only if none of the internet services is stopped;
     *            otherwise returns true if any of the services is running
     */
    public static boolean isIISRunning(boolean checkAllServices)
            throws FalconInstallException {
        try {

            // iisreset takes the computer name before /status; the local host name is used.
            String iisresetCmd = "iisreset.exe " + InetAddress.getLocalHost().getHostName() + " /status";
            ProcessBuilder builder = new ProcessBuilder("CMD.EXE", "/c", iisresetCmd);

            // merge the output stream and error stream
            builder.redirectErrorStream(true);
            Process p = builder.start();

            // collect the information from the stream
            BufferedReader bis = new BufferedReader(new InputStreamReader(p.getInputStream()));

            logger.log(Level.INFO, "######### Command to find the IIS status: " + iisresetCmd);
            if (checkAllServices) {

                // Matching is case-insensitive. Output with no STOPPED line, even empty output,
                // counts as running.
                return !bis.lines().filter(w -> w.toUpperCase().contains("STOPPED")).findFirst().isPresent();

            } else {

                return bis.lines().filter(w -> w.toUpperCase().contains("RUNNING")).findFirst().isPresent();
            }

        } catch (IOException | NullPointerException e) {
            throw new FalconInstallException("ldap.iis.status.find.error", e);
        }
    }

	
    /**
     * Reads the port number of Apache from various configuration files, depending on Operating System.
     * On Linux, ports.conf is read for an apache2 installation; otherwise httpd.conf or the SSL conf file is read.
     * @param ldapConfig holds all data provided by user in UI
     * @return String Apache port
     * @throws FalconInstallException if an IO exception occurs while reading conf file of Apache
     */
    public static String readApachePort(LDAPConfig ldapConfig) throws FalconInstallException {

    	String webServerHome = ldapConfig.getWebServerHome();
        boolean sslEnabled = ldapConfig.isEnableSSLForWebServer();
        
        //we have to handle the two Linux flavours separately as the conf file to read varies between them.
        //i.e. for an httpd installation we look at httpd.conf (or the SSL conf file) as the Port number can be found there,
        // for apache2 the ports.conf is read instead as shown below.
        
        Path confFilePath = null;
        OSSpecificPropertyHelper osspHelper = OSSpecificPropertyHelper.getInstance();
        
    	// On Linux, a home path containing "apache2" reads ports.conf directly under it; other
    	// homes use the centos.* keys. Every non-Linux OS uses the windows.* keys.
    	if (SystemUtils.IS_OS_LINUX) {
	    	 if(webServerHome.contains("apache2")){
	             confFilePath = Paths.get(webServerHome,"ports.conf");
	         }else{
	             if(sslEnabled){
	                 String sslConfigFileDir = osspHelper.getValue("centos.apache.conf.d.path");
	                 String sslConfigFile = osspHelper.getValue("centos.apache.ssl.conf.file");
	                 confFilePath = Paths.get(webServerHome,sslConfigFileDir,sslConfigFile);
	             }else{
	                 String httpdConfigFileDir = osspHelper.getValue("centos.apache.conf.path");
	                 String httpdConfigFile = osspHelper.getValue("centos.apache.httpd.conf.file");
	                 confFilePath = Paths.get(webServerHome,httpdConfigFileDir,httpdConfigFile);
	             }
	         }
    	} else {
    		if(sslEnabled){
                String sslConfigFileDir = osspHelper.getValue("windows.apache.ssl.conf.file.dir");
                String sslConfigFile = osspHelper.getValue("windows.apache.ssl.conf.file");
                confFilePath = Paths.get(webServerHome,sslConfigFileDir,sslConfigFile);
            }else{
                String httpdConfigFileDir = osspHelper.getValue("windows.apache.httpd.conf.file.dir");
                String httpdConfigFile = osspHelper.getValue("windows.apache.httpd.conf.file");
                confFilePath = Paths.get(webServerHome,httpdConfigFileDir,httpdConfigFile);
            }
    	}
    	
        String port = null;
        try(BufferedReader reader = Files.newBufferedReader(confFilePath);) {

            String line;

            while ((line = reader.readLine()) != null) {
                // Matches case-insensitively, but only at column 0, so indented Listen lines are
                // skipped. Only the first match is used.
                if (!line.toLowerCase().startsWith("listen")) {
                    continue;
                }

                // skip the "Listen " directive name
                port = line.substring(7);
                int colonIndex = port.indexOf(":");
                logger.log(Level.INFO, "colonIndex -> " + colonIndex);
                
                if(colonIndex != -1){
                    port = port.substring(colonIndex + 1).trim();
                    logger.log(Level.INFO, "[1]port substring -> " + port);
                }
                
                int spaceIndex = port.indexOf(" ");
                logger.log(Level.INFO, "spaceIndex -> " + spaceIndex);
               
                //if there is protocol name such as https mentioned in the conf line,removing it 
                //so that the final string just has port
                if(spaceIndex != -1){
                    port = port.substring(0, spaceIndex).trim();
                    logger.log(Level.INFO, "[2]port substring -> " + port);
                }
                
                break;
            }


            // Fails when no Listen line was found or the remainder is not numeric.
            if (port != null && ValidationUtils.isNumeric(port.trim())) {
                logger.log(Level.INFO, "Read Apache port is: " + port);
            } else {
                throw new FalconInstallException("ldap.apache.port.find.error");
            }
            
            return port;

        } catch (IOException ioe) {
            logger.log(Level.WARNING, "Could not find apache port because of exception " + ioe); 
            throw new FalconInstallException("ldap.apache.port.find.error", ioe);
        }
    }

	
    /**
     * Reads the IIS port number for the default web site.
     * @return String IIS Server port number
     * @throws FalconInstallException if an IO exception occurs while reading IIS port number. 
     */
    public static String readIISPort() throws FalconInstallException {
        
        try {
            
            // Reads the bindings of site W3SVC/1 only.
            String cscriptCmd = "CSCRIPT.EXE %SYSTEMDRIVE%\\Inetpub\\AdminScripts\\adsutil.vbs GET W3SVC/1/ServerBindings";
            ProcessBuilder builder = new ProcessBuilder("CMD.EXE", "/c", cscriptCmd);

            // merge stdout and stderr
            builder.redirectErrorStream(true);

            Process p = builder.start();
            // collect the output
            String result = getStringFromInputStream(p.getInputStream());

            logger.log(Level.INFO, "############ Output from the command " + cscriptCmd + ":\n" + result);


            // The port lies between the first quote-colon and the first colon-quote. For a binding
            // printed as ":80:" in quotes, i is at the opening quote, j at the last colon, and
            // substring(i + 2, j) gives "80". If either marker is absent, substring throws an
            // unchecked exception rather than FalconInstallException.
            int i = result.indexOf("\":");
            int j = result.indexOf(":\"");


            String port = result.substring((i + 2), j);

            logger.log(Level.INFO, "IIS port number is..." + port);

            // port is never null here, so only the numeric check can fail.
            if (port == null || !ValidationUtils.isNumeric(port.trim())) {
                throw new FalconInstallException("ldap.iis.port.find.error");
            }
            return port;

        } catch (IOException ioe) {
            
            throw new FalconInstallException("ldap.iis.port.find.error", ioe);
        }

    }

    /**
     * Reads the current user's Desktop value from Shell Folders. Throws FalconInstallException
     * when the query fails, REG_SZ is absent or the value is empty; an IOException is logged and
     * ends in the same throw.
     */
    public static String getDesktopPath() throws FalconInstallException {
        
        try {
            
            String REGSTR_TOKEN = "REG_SZ";
            String desktopRegQuery = "reg query \"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\" /v DESKTOP";
            ProcessBuilder builder = new ProcessBuilder("CMD.EXE", "/c", desktopRegQuery);

            // merge stdout and stderr
            builder.redirectErrorStream(true);
            
            Process p = builder.start();
            // collect the output
            String result = getStringFromInputStream(p.getInputStream());

            logger.log(Level.INFO, "############ Output from the command " + desktopRegQuery + ":\n" + result);

            String desktopPath = null;

            int i = result.indexOf(REGSTR_TOKEN);
            if (i != -1) {

                // Everything after the first REG_SZ up to the end is taken and trimmed, so a path
                // containing spaces is kept whole.
                desktopPath = result.substring((i + REGSTR_TOKEN.length())).trim();

                logger.log(Level.INFO, "############ Desktop Path is..." + desktopPath);
            }

            if (desktopPath != null && !desktopPath.isEmpty()) {
                return desktopPath;
            }

        } catch (IOException ioe) {
            logger.log(Level.SEVERE, "Exception thrown while finding the desktop path: ", ioe);
        }
        logger.log(Level.WARNING, "############ Failed to detect the Desktop folder path...");
        throw new FalconInstallException("error.find.desktop.path");
    }
	
    /**
     * dataType is the type token, such as REG_SZ, that precedes the data in reg output. The
     * returned data may be empty. Throws when the token is not found or the query cannot run.
     */
    public static String getRegistryData(String keyName, String dataType, String valueName) throws FalconInstallException {
        
        try {
            
            String regQuery = new StringBuilder().append("REG QUERY \"").append(keyName).append("\""    )
                                                 .append(" /v ")         .append(valueName)                                      .toString();
            
            ProcessBuilder builder = new ProcessBuilder("CMD.EXE", "/c", regQuery);

            // merge stdout and stderr
            builder.redirectErrorStream(true);
            
            Process p = builder.start();
            // collect the output
            String result = getStringFromInputStream(p.getInputStream());

            logger.log(Level.INFO, "############ Output from the command " + regQuery + ":\n" + result);

            String regData = null;

            int i = result.indexOf(dataType);
            if (i != -1) {

                regData = result.substring((i + dataType.length())).trim();

                logger.log(Level.INFO, "############ Registry data is (can be empty): " + regData);
                return regData;
            }

        } catch (IOException ioe) {
            logger.log(Level.SEVERE, "Exception while looking up registry data ", ioe);
            throw new FalconInstallException("error.registry.data.query", ioe);
        }
        logger.log(Level.WARNING, "############ Failed to find the registry data");
        
        throw new FalconInstallException("error.registry.data.query");
    }

	
    /**
     * /f overwrites an existing value without prompting. The command's output is only logged, so a
     * failing REG ADD throws nothing here.
     */
    public static void updateRegistryData(String keyName, String valueName, String data) throws FalconInstallException {
        
        try {
            
            String regAdd = new StringBuilder().append("REG ADD \"").append(keyName).append("\""    )
                                               .append(" /v ")           .append(valueName)                  
                                               .append(" /d \"")         .append(data)
                                               .append("\" /f")                                      .toString();
            
            logger.log(Level.INFO, "Running command: " + regAdd);

            ProcessBuilder builder = new ProcessBuilder("CMD.EXE", "/c", regAdd);

            // merge stdout and stderr
            builder.redirectErrorStream(true);
            
            Process p = builder.start();
            // collect the output
            String result = getStringFromInputStream(p.getInputStream());

            logger.log(Level.INFO, "Output from the command " + regAdd + ":\n" + result);


        } catch (IOException ioe) {
            logger.log(Level.SEVERE, "Exception while updating registry data ", ioe);
            throw new FalconInstallException("error.registry.data.update", ioe);
        }
    }
	

    /**
     * Creates a file from a template file.
     * @param templateFilePath path of the template file.
     * @param destFilePath desitnation file path.
     * @return File destination file.
     * @throws IOException
     */
    public static File createFileFromTemplate(String templateFilePath, String destFilePath) throws IOException {
    	File destDBConfig = new File(destFilePath);
    	// A path without a leading "/" resolves against this class's package. An existing
    	// destination is overwritten.
    	Files.copy(FalconInstallerUtil.class.getResourceAsStream(templateFilePath), destDBConfig.toPath(), StandardCopyOption.REPLACE_EXISTING);
    	return destDBConfig;
    }

    /**
     * Trims a given string.
     * @param str string to be trimmed.
     * @return trimmed string.
     */
	public static String trim(String str){
		return str != null ? str.trim() : null;
	}
	/**
    * Recursively walks the <b>nested</b> exceptions by calling
    * getCause() until an instance of the matching class
    * passed is found or the nesting is exhausted.
    *
    * @param expected
    * @param exc
    */
   public static boolean isCause(final Class<? extends Throwable> expected, final Throwable exc) {
       // A null exc gives false, since isInstance(null) is false. The check includes exc itself,
       // not only its causes.
       return expected.isInstance(exc) || (exc != null && isCause(expected, exc.getCause()));
   }

	public static void backupFile(String fileName, Path sourcePath,Path destPath) throws IOException {
		
		// Seconds resolution: two backups of one file within the same second overwrite each other
		// because of REPLACE_EXISTING. Name shape: file.yyyyMMddHHmmss.bak on Windows, .bkp
		// elsewhere.
		String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		String backupFileExt = SystemUtils.IS_OS_WINDOWS ? "bak" : "bkp";
		String backupFileName = fileName+"."+timestamp+"."+backupFileExt;
		Path sourceFilePath = Paths.get(sourcePath.toString(), fileName);
		Path backupFilePath = Paths.get(destPath.toString(), backupFileName);
		// Logged before the copy, so the message appears even if the copy fails.
		logger.log(Level.INFO, "Backup file created: "+backupFilePath);
		// COPY_ATTRIBUTES keeps the original's timestamps on the backup.
		Files.copy(sourceFilePath, backupFilePath, StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.COPY_ATTRIBUTES);
	    
	}

	public static void backupFile(String fileName, Path filePath) throws IOException {
		// Places the backup in the same directory as the original.
		backupFile(fileName, filePath,filePath);
	}
	
    public static String readResourceFile(String resourcePath) throws IOException {
    	
    	StringBuilder builder = new StringBuilder();
    	// Decoded with the platform default charset. Line endings become "\n", and a final "\n" is
    	// always added; an empty resource gives "".
    	try(BufferedReader br = new BufferedReader(new InputStreamReader(FalconInstallerUtil.class
							    .getResourceAsStream(resourcePath)));) {

			String line;
			while ((line = br.readLine()) != null) {
				builder.append(line+"\n");
			}
			
			return builder.toString();
		} 	
	}
    
	/**
	 * The command runs without a shell, in workingDir. Returns false when it has not ended within
	 * timeout minutes; the process is not stopped then.
	 */
	public static boolean executeCommand(String workingDir, long timeout, String... command) throws IOException, InterruptedException {
		
		ProcessBuilder builder = new ProcessBuilder(command);
		builder.directory(new File(workingDir));
		builder.redirectErrorStream(true);
		Process process = builder.start();
		return waitFor(process, timeout);
	
	}

	/**
	 * Logs the process's output on a thread of its own and waits at most timeout minutes for the process to end.
	 */
	public static boolean waitFor(Process process, long timeout) throws InterruptedException {
		// Draining output on its own thread keeps the process from blocking on a full pipe while
		// this thread waits.
		Thread outputReader = new Thread(() -> {
			try (BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));){
				String line = null;
				while ((line = br.readLine()) != null) {
					logger.log(Level.INFO, line);
				}
			} catch (IOException ioe) {
				logger.log(Level.WARNING, "Error reading input stream...", ioe);
			}
		});
		// Daemon, so an unfinished reader never keeps the JVM alive.
		outputReader.setDaemon(true);
		outputReader.start();

		return process.waitFor(timeout, TimeUnit.MINUTES);
	}
    
	
    /**
     * Windows runs through CMD /C and Linux through bash -c. On any other OS nothing runs and ""
     * is returned. Lines are joined with no separator. There is no timeout, and start or read
     * failures are only logged.
     */
    public static String executeCommand(String execCommand) {
        ProcessBuilder builder = null;
        Process process = null;
        StringBuilder returnString = new StringBuilder();

        if (SystemUtils.IS_OS_WINDOWS) {
            logger.log(Level.INFO, "Executing command: " + execCommand);
            String[] cmdCommand = { "CMD.EXE", "/C", execCommand };
            builder = new ProcessBuilder(cmdCommand);
        } else if (SystemUtils.IS_OS_LINUX) {
            logger.log(Level.INFO, "Executing command: " + execCommand);
            String[] shellCommand = { "/bin/bash", "-c", execCommand };
            builder = new ProcessBuilder(shellCommand);
        }
        
        if(builder != null) {
            // merge stdout and stderr
            builder.redirectErrorStream(true);

            try {
                process = builder.start();
            } catch (IOException e) {
                logger.log(Level.INFO, "Error while executing command: " + e);
            }

            if(process != null) {
                try(BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));) {
                    
                    String line;
                    while ((line = br.readLine()) != null) {
                        returnString.append(line);
                    }
                } catch (IOException ioe) {
                    logger.log(Level.INFO, "Error while executing command: " + ioe);
                }
            }
        }
        logger.log(Level.INFO, "Return string for command (can be empty): " + returnString);
        return returnString.toString();

    }
	
    public static List<String> removeTrailingBlankLines(List<String> strList) {
        // Starts past the last element. After previous(), next() returns that same element, so
        // remove() deletes it. Works in place on the caller's list, which must support remove, and
        // returns it. Whitespace-only lines are dropped until the first non-blank one.
        ListIterator<String> li = strList.listIterator(strList.size()); // reverse iterator

        while(li.hasPrevious()) {
            li.previous();
            
            // hasNext() is true after previous() just after the li.previous() call
            if(!li.hasNext()) continue; 
            
            String nextLine = li.next(); // li is pointing to the last line
            if(nextLine.replaceAll("\\s+", "").isEmpty()) { // if current line is blank then remove it
                li.remove();
            } else {
                break;
            }
        }
        
        return strList;
    }

    /**
     * Returns the IDOL Server path
     * @return
     */
    public static String getIDOLServerPath() {
        
        // Builds the path without checking that the folder exists, unlike
        // getSearchServerPath(SearchServer).
        return Paths.get(InstallerConstants.INSTALL_DIR + File.separator 
                + OSSpecificPropertyHelper.getProperty("search.server.idol.folder.name")).toString();
    }
    
    public static String getSolrServerPath() {
        
        return Paths.get(InstallerConstants.INSTALL_DIR + File.separator 
                + OSSpecificPropertyHelper.getProperty("search.server.solr.folder.name")).toString();
    }
    
    /**
     * Returns the selected search server path
     * @param searchServer the search server
     * @return the selected search server path
     */
    public static String getSearchServerPath(SearchServer searchServer) {
        // Returns null for a null server, a missing folder or any other constant.
        if (searchServer != null) {
            switch (searchServer) {
                case IDOL:
                    Path idolFolder = Paths.get(InstallerConstants.INSTALL_DIR + File.separator 
                            + OSSpecificPropertyHelper.getProperty("search.server.idol.folder.name"));
                    if (Files.isDirectory(idolFolder)) {
                        return idolFolder.toString();
                    }
                    break;
                case SOLR:
                    Path solrFolder = Paths.get(InstallerConstants.INSTALL_DIR + File.separator 
                    + OSSpecificPropertyHelper.getProperty("search.server.solr.folder.name"));
                    if (Files.isDirectory(solrFolder)) {
                        return solrFolder.toString();
                    }
                    break;
            }
        }
        return null;
    }
    
    /**
     * Returns the currently installed search server path
     */
    public String getSearchServerPath() {
        Path solrFolder = Paths.get(InstallerConstants.INSTALL_DIR + File.separator 
                + OSSpecificPropertyHelper.getProperty("search.server.solr.folder.name"));
        if (Files.isDirectory(solrFolder)) {
            return solrFolder.toString();
        } else {
            Path idolFolder = Paths.get(InstallerConstants.INSTALL_DIR + File.separator 
                    + OSSpecificPropertyHelper.getProperty("search.server.idol.folder.name"));
            if (Files.isDirectory(idolFolder)) {
                return idolFolder.toString();
            }
        }
        return "";
    }

    /**
     * Reads the timezones from the resources/elfSchema.xml file and returns them.
     * 
     * @return a list of all the timezones.
     * @throws IOException
     * @throws JDOMException
     */
    public static List<String> getFalconTimeZones() throws JDOMException, IOException {

	logger.log(Level.INFO, "Reading elfSchema.xml....");
	Document document = JDOMUtil
		.jdomParse(FalconInstallerUtil.class.getResourceAsStream("/resources/elfSchema.xml"));
	List<String> timeZones = new ArrayList<>();
	List<Element> menuItems = JDOMUtil.selectElements(document,
		"classes/class[@name='com.cymelia.xcm.elf.User']/property[@name='timezone']/type/menuItems/item");
	if (menuItems != null) {
	    logger.log(Level.INFO, "Timezone menuitems found..." + menuItems.size());
	    for (Element item : menuItems) {
		String value = item.getChildText("value");
		logger.log(Level.INFO, "##### Timezone: " + value);
		timeZones.add(value);
	    }
	} else {
	    logger.log(Level.WARNING, "Timezone menuitems not found");
	}
	// Sorted case-insensitively, not in file order.
	Collections.sort(timeZones, String.CASE_INSENSITIVE_ORDER);
	return timeZones;

    }
    
    /**
     * Returns true if some patches are supported.
     * 
     * @return
     */
    public static boolean canPatch() {
	boolean result = false;

	File lp = new File(InstallerConstants.INSTALL_DIR + File.separator + "languagePacks");
	File patch = new File(InstallerConstants.INSTALL_DIR + File.separator + "patches");

	// True if either directory exists, whatever it contains.
	if (lp.isDirectory() || patch.isDirectory()) {
	    result = true;
	}

	return result;
    }
}
