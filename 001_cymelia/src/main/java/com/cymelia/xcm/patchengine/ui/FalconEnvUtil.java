package com.cymelia.xcm.patchengine.ui;

import com.google.inject.Inject;
import com.cymelia.xcm.patchengine.impl.FalconPatchConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/*
 * This is a Falcon Environment Utility. It will:
 * 1. Get the OS
 * 2. Get the OS Architecture (32 bit/64 bit)
 * 3. Get the JRE Architecture (32 bit/64 bit)
 * 4. Get the database type from the JDBC configuration file
 * 5. Get the install type of a jar
 */

public class FalconEnvUtil {

	private Logger logger = Logger.getLogger("falconPatchEngine.logs");

	@Inject
	private InstallerGUIUtil guiUtil;
	/**
	 * Set only by getOSName and kept between calls. It stays null on an OS that matches none of
	 * the three prefixes.
	 */
	private String OS_Version = null;

	protected void logMessage(String message) {
		System.out.println(message);
	}

	/*
	 * This method will return the Current Operating System.
	 * 
	 * The possible Operating Systems are:
	 * - Windows
	 * - Linux
	 * - Solaris
	 * - null when it could not be detected
	 * 
	 * This will write on the log.
	 */
	public String getOSName() {

		boolean windows = System.getProperty("os.name").startsWith("Windows");
		boolean linux = System.getProperty("os.name").startsWith("Linux");
		// Solaris JVMs report an os.name starting with "Sun", e.g. "SunOS".
		boolean solaris = System.getProperty("os.name").startsWith("Sun");

		if (windows) {
			OS_Version = "Windows";
		} else {
			if (linux) {
				OS_Version = "Linux";
			} else {
				if (solaris) {
					OS_Version = "Solaris";
				}
			}
		}

		// This if statement is for checking whether it determined the OS
		// version
		if (OS_Version != null) {
			logger.log(Level.INFO, "OS version detected is -->" + OS_Version);
		} else {
			logger.log(Level.SEVERE, "OS version could not be detected.");
		}

		return OS_Version;
	}

	/*
	 * This method will return the Current JRE Architecture.
	 * 
	 * This will write on the log.
	 */

	public String getJREArchitecture() {

		// Holds "32" or "64" on JVMs that set this property, and null otherwise.
		String JREArch = System.getProperty("sun.arch.data.model");

		// This if statement is for checking whether it determined the JRE
		// Version
		if (JREArch != null) {
			logger.log(Level.INFO, "JRE Architecture detected is -->" + JREArch);
		} else {
			logger.log(Level.SEVERE, "JRE architecture could not be detected.");
		}

		return JREArch;
	}

	/*
	 * This method will return the Current OS Architecture. The possible values
	 * are 32 or 64.
	 * 
	 * This will write on the log.
	 */

	public String getOSArchitecture() throws IOException {

		String OS_Arch = null;
		String sPrintCommand = null;
		String[] sCommand = null;

		// getOSName must have run first, since OS_Version is only assigned there.
		if (OS_Version.equals("Windows")) {
			sCommand = new String[] { "cmd.exe", "/c", "wmic OS get OSArchitecture" };
		} else if (OS_Version.equals("Linux")) {
			sCommand = new String[] { "arch" };
		} else if (OS_Version.equals("Solaris")) {
			sCommand = new String[] { "isainfo", "-v" };
		}

		ProcessBuilder fromProcessBuilder = new ProcessBuilder(sCommand);

		// Merging stderr lets a single read drain all output, so an error message is also scanned
		// for "64".
		fromProcessBuilder.redirectErrorStream(true);

		Process fromProcess = fromProcessBuilder.start();

		// Reads until the process closes its output. The exit code is not checked.
		sPrintCommand = getStringFromInputStream(fromProcess.getInputStream());

		// Any output without "64", including empty output or an error message, yields "32", so
		// OS_Arch is never null past this point. Example: "x86_64" or "64-bit" gives "64".
		if (sPrintCommand.contains("64")) {
			OS_Arch = "64";
		} else {
			OS_Arch = "32";
		}

		// This if statement is for checking whether it determined the OS
		// architecture
		if (OS_Arch != null) {
			logger.log(Level.INFO, "OS Architecture detected is -->" + OS_Arch + " bit.");
		} else {
			logger.log(Level.SEVERE, "OS architecture (32 bit or 64 bit) could not be detected.");
		}

		return OS_Arch;
	}

	/*
	 * This returns the proper format of the process stream.
	 */

	private String getStringFromInputStream(InputStream is) {

		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();

		String line;
		try {

			br = new BufferedReader(new InputStreamReader(is));
			while ((line = br.readLine()) != null) {
				// Lines are joined with no separator, so the whole output is searched as one
				// string.
				sb.append(line);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return sb.toString();

	}

	/*
	 * This method will return the Current Database type running on Falcon.
	 * The possible Database Types are:
	 * - Oracle
	 * - MySQL
	 * - DB2
	 * - PostgreSQL
	 * - SQLServer
	 * - UNKNOWN
	 * 
	 * This will write on the log.
	 */

	public String getDatabaseType(String installDir) {

		// The path is joined by plain concatenation with no separator added, so installDir and the
		// constant must fit together as is.
		File jdbcConfigFile = new File(installDir + FalconPatchConstants.FALCON_JDBC_CONFIG_FILE_PATH);
		SAXBuilder builder = new SAXBuilder();
		// Do not resolve external entities or DTDs
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		String _sDataBaseType = "";

		try {

			logger.log(Level.INFO, "FalconEnvUtil.getDatabaseType: Getting information on Database Type");

			Document doc = null;

			doc = builder.build(jdbcConfigFile);
			Element rootNode = doc.getRootElement();
			// A missing dbprovider attribute gives "". The same "" is kept when the file cannot be
			// read or parsed, and both cases end as "UNKNOWN".
			_sDataBaseType = rootNode.getAttributeValue("dbprovider", "");

			logger.log(Level.INFO, "FalconEnvUtil.getDatabaseType: Database Type is " + _sDataBaseType);

		} catch (IOException io) {

			logger.log(Level.SEVERE, "FalconEnvUtil.getDatabaseType: Could not find or load Database Type from file located at "
					+ jdbcConfigFile);

			System.out.println(io.getMessage());

		} catch (JDOMException e) {

			logger.log(Level.SEVERE, "FalconEnvUtil.getDatabaseType: Could not find or load Database Type from file located at "
					+ jdbcConfigFile);

			System.out.println(e.getMessage());
		}

		logger.log(Level.INFO, "FalconEnvUtil.getDatabaseType: Database Type Returning  " + _sDataBaseType);

		// Matching ignores case, and the canonical spelling is returned, e.g. "oracle" becomes
		// "Oracle".
		if (_sDataBaseType.equalsIgnoreCase("Oracle")) {
			return "Oracle";
		} else if (_sDataBaseType.equalsIgnoreCase("DB2")) {
			return "DB2";
		} else if (_sDataBaseType.equalsIgnoreCase("MySQL")) {
			return "MySQL";
		} else if (_sDataBaseType.equalsIgnoreCase("PostgreSQL")) {
			return "PostgreSQL";
		} else if (_sDataBaseType.equalsIgnoreCase("SQLServer")) {
			return "SQLServer";
		} else {
			return "UNKNOWN";
		}
	}

	/*
	 * This method will return the Install Type.
	 * The known Install Types are:
	 * - fc_patch
	 * - ds_upgrade
	 * - ds_downgrade
	 * - ds_maintainance
	 * - ds_web_upgrade
	 * - ds_license
	 * Any other value is returned as read from the jar.
	 * 
	 * This will write on the log.
	 */

	public String getInstallType(String filePath) {

		String _sInstallType = "";

		File _FalconJarInstallConfig = new File(filePath);

		// The "type" property is read from the jar. Known values are returned in canonical lower
		// case, others unchanged.
		_sInstallType = guiUtil.getJarFileProperty(_FalconJarInstallConfig, "type");

		logger.log(Level.INFO, "FalconEnvUtil.getInstallType: Install Type is " + _sInstallType);

		if (_sInstallType.equalsIgnoreCase("fc_patch")) {
			return "fc_patch";
		} else if (_sInstallType.equalsIgnoreCase("ds_upgrade")) {
			return "ds_upgrade";
		} else if (_sInstallType.equalsIgnoreCase("ds_downgrade")) {
			return "ds_downgrade";
		} else if (_sInstallType.equalsIgnoreCase("ds_maintainance")) {
			return "ds_maintainance";
		} else if (_sInstallType.equalsIgnoreCase("ds_web_upgrade")) {
			return "ds_web_upgrade";
		} else if (_sInstallType.equalsIgnoreCase("ds_license")) {
			return "ds_license";
		} else {
			return _sInstallType;
		}
	}

	/*
	 * This method returns the IDOL bit. It always returns 32.
	 */

	public String getIDOLbit(String filePath) {

		// filePath is ignored.
		return "32";
	}
}
