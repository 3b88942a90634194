/*
 * Gathers patch jars from two folders under the working directory, plus any jar listed earlier or
 * added by the user, and reads each jar's manifest/patchControl.properties entry for display
 * names, display order and version. The jar versions are then checked against the installed
 * product's config file. The class also tells whether the Tomcat service is stopped, either from
 * Windows service-query output or by trying a TCP connection to the configured port, and reads
 * build versions from property files. The UpdatesConfig bean inside updatesConfigAdapter is the
 * shared state: getJarFileList reads its displayed jars and added file, then writes the merged
 * list back. Methods that use rm or rootDirectoryConfig need injection to have finished.
 */
package com.cymelia.xcm.falcon.patch.silent;

import com.google.inject.Inject;
import com.jgoodies.binding.beans.BeanAdapter;
import com.cymelia.xcm.falcon.installer.ui.ResourceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class PatchUtil {
	@Inject
	private ResourceManager rm;
	/**
	 * setLogger attaches a file handler to this logger, and each call adds one more handler, so
	 * calling it twice writes every record to two handlers.
	 */
	private Logger logger = Logger.getLogger(PatchUtil.class.getName());
	@Inject
	private RootDirectoryConfig rootDirectoryConfig;
	/**
	 * Wraps the UpdatesConfig created in the constructor; getJarFileList writes its merged list
	 * back here, so the list carries over and grows across calls instead of being rebuilt from
	 * disk.
	 */
	private BeanAdapter<UpdatesConfig> updatesConfigAdapter;
	File jarFiles[];
	/**
	 * Captured at construction from the working directory; both jar roots and the no-argument
	 * build-version file path are resolved against it.
	 */
	File classPathRoot = new File(System.getProperty("user.dir"));
	File jarFilesRootPath1 = new File(classPathRoot.getAbsolutePath()
			+ FalconPatchConstants.JAR_FILES_ROOT_PATH1);
	File jarFilesRootPath2 = new File(classPathRoot.getAbsolutePath()
			+ FalconPatchConstants.JAR_FILES_ROOT_PATH2);
	/**
	 * Entry path inside each jar; validateJar and getJarFileProperty build
	 * jar:file:<path>!/manifest/patchControl.properties URLs from it.
	 */
	final String jarPropertyFilePath = "/manifest/patchControl.properties";
	final String falconConfigFilePath = FalconPatchConstants.FALCON_CONFIG_FILE_PATH;

	@Inject
	public PatchUtil() {
		updatesConfigAdapter = new BeanAdapter<UpdatesConfig>(
				new UpdatesConfig());
	}

	public void setLogger(String falconHome) {
		// Parent handlers are switched off only after the FileHandler is created. If creation
		// fails, the logger keeps its parent handlers, so the error below is still emitted
		// somewhere.
		String falconPatchEngineLogFile = falconHome
				+ FalconPatchConstants.FALCON_LOG_FILE_PATH + File.separator
				+ "falconPatchEngine.logs";
		FileHandler fh;
		try {
			fh = new FileHandler(falconPatchEngineLogFile);
			SimpleFormatter formatter = new SimpleFormatter();
			fh.setFormatter(formatter);
			logger.addHandler(fh);
			logger.setUseParentHandlers(false);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error creating  Logfile at  -->"
					+ falconPatchEngineLogFile);
		}
	}

	public boolean validateFalconVersionWithSelectedJars(
			LinkedHashMap<File, String> selectedJarFilesMap) {
		File falconConfigFile = new File(
				rootDirectoryConfig.getFalconRootDirectory()
						+ falconConfigFilePath);
		String falconVersion = getFalconConfigFileProperty(falconConfigFile,
				"version");

		ArrayList<File> selectedJarFiles = new ArrayList<File>();

		if (!selectedJarFilesMap.isEmpty()) {
			for (Map.Entry<File, String> entry : selectedJarFilesMap.entrySet()) {

				selectedJarFiles.add(entry.getKey());
			}
		}
		LinkedHashMap<File, String> jarVersions = getJarVersionsForSelectedJars(selectedJarFiles);

		if (!jarVersions.isEmpty()) {

			for (Map.Entry<File, String> entry : jarVersions.entrySet()) {

				// The first mismatching jar ends the loop with false; later jars are not checked
				// or logged.
				if (!entry.getValue().equalsIgnoreCase(falconVersion)) {
					logger.log(Level.SEVERE, "Falcon version -->"
							+ falconVersion
							+ " didn't match with jar version "
							+ entry.getValue() + " for jar file"
							+ entry.getKey());
					System.out.println("returning false");
					return false;
				}

			}
		}
		return true;
	}

	/**
	 * Runs the Windows service query for falcon-tomcat and returns false only when a STATE line
	 * reports RUNNING, STARTED or STARTING. If no STATE line appears (for example the service is
	 * unknown) or the command throws, the method falls through and returns true.
	 */
	public boolean isFalconStopped() {
		try {
			String sCommandLine = "sc query falcon-tomcat";

			logger.log(Level.INFO,
					"Checking if Falcon Tomcat service is running with the command --> "
							+ sCommandLine);

			Process p = Runtime.getRuntime().exec(sCommandLine);
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					p.getInputStream()));
			String line = reader.readLine();
			while (line != null) {
				// The query output indents its fields, so the line is trimmed before the prefix
				// test.
				if (line.trim().startsWith("STATE")) {
					if (line.contains("RUNNING") || line.contains("STARTED")
							|| line.contains("STARTING")) {
						logger.log(Level.SEVERE,
								"Falcon Tomcat service is running !");
						return false;
					}
				}
				line = reader.readLine();
			}
		} catch (Exception e) {
			logger.log(
					Level.SEVERE,
					"Exception while checking if falcon is stopped with this message --> "
							+ e.getMessage());
		}
		logger.log(Level.INFO,
				"Falcon Tomcat service is not running. Continue with Installation...");
		return true;
	}

	/**
	 * Loads a properties file under the working directory and returns its build_version, or null
	 * if the file or key is missing. Both branches return the same value; the if only picks which
	 * message is logged.
	 */
	public String getBuildVersion() {
		String buildVersionFilePath = null;
		Properties configProp = new Properties();
		try {

			buildVersionFilePath = classPathRoot.getAbsolutePath()
					+ FalconPatchConstants.FALCON_PATCH_BUILD_VERSION_FILE_PATH;
			FileInputStream fis = new FileInputStream(buildVersionFilePath);
			configProp.load(fis);
		} catch (Exception e) {

			logger.log(Level.SEVERE,
					"Could not find or load Falcon Build version file from "
							+ buildVersionFilePath
							+ " because of this exception --> "
							+ e.getMessage());
		}
		if (configProp.getProperty("build_version") != null) {
			logger.log(
					Level.INFO,
					" Falcon file Property(build_version) is "
							+ configProp.getProperty("build_version"));

			return configProp.getProperty("build_version");
		} else {
			logger.log(Level.SEVERE,
					"Could not find build_version property in Falcon file from "
							+ buildVersionFilePath);
		}

		return configProp.getProperty("build_version");

	}

	/**
	 * Joins major, minor, maint, level and build with dots, e.g. 5, 1, 0, 2, 345 gives
	 * "5.1.0.2.345". An IOException from loading propagates to the caller. If getValue yields null
	 * for a key, StringBuilder appends the text "null" in its place.
	 */
	public static String getVersionFromBuildProperty(String filePath)
			throws IOException {

		PropertyFileWrapper _pfwBuild = new PropertyFileWrapper();
		_pfwBuild.load(filePath);

		StringBuilder version = new StringBuilder();
		version.append(_pfwBuild.getValue("major"));
		version.append(".");
		version.append(_pfwBuild.getValue("minor"));
		version.append(".");
		version.append(_pfwBuild.getValue("maint"));
		version.append(".");
		version.append(_pfwBuild.getValue("level"));
		version.append(".");
		version.append(_pfwBuild.getValue("build"));

		return version.toString();
	}

	/**
	 * A jar counts as valid when the properties entry exists and loads; none of its keys are
	 * checked.
	 */
	public boolean validateJar(File jarFile) {
		URL fileURL = null;
		Properties configProp = new Properties();

		try {

			fileURL = new URL("jar:file:" + jarFile.getAbsolutePath() + "!"
					+ jarPropertyFilePath);

			configProp.load(fileURL.openStream());
			logger.log(Level.INFO, "Valid Jar file found at "
					+ jarFile.getAbsolutePath());
			return true;
		} catch (Exception e) {

			logger.log(
					Level.WARNING,
					"Could not find or load patchControlProperties file from "
							+ fileURL + " because of this exception --> "
							+ e.getMessage());
			return false;
		}

	}

	/**
	 * Lists jars, orders them by display_order, then maps each to display_<locale>, falling back
	 * to display. Jars with neither key are left out, and the LinkedHashMap keeps the sorted
	 * order. Each jar's properties entry is reopened for every comparison and lookup.
	 */
	public LinkedHashMap<File, String> getJarListDisplayNamesSorted() {
		LinkedHashMap<File, String> jarDisplayNames = new LinkedHashMap<File, String>();

		ArrayList<File> jarFiles = getJarFileList();
		ArrayList<File> jarFilesSorted = sortJarListByDisplayOrder(jarFiles);
		if (jarFilesSorted.size() != 0) {
			logger.log(Level.INFO,
					"Getting information on Display names for Jar files present at "
							+ jarFilesRootPath1.getAbsolutePath() + " and "
							+ jarFilesRootPath2.getAbsolutePath());
			for (File currentFile : jarFilesSorted) {
				String propertyValue;

				propertyValue = getJarFileProperty(currentFile, "display_"
						+ rm.getLocale());

				if (propertyValue == null) {
					propertyValue = getJarFileProperty(currentFile, "display");
				}

				if (propertyValue != null) {
					jarDisplayNames.put(currentFile, propertyValue);
				}
			}
		}

		return jarDisplayNames;
	}

	/**
	 * Same name lookup as the sorted variant, but for caller-given paths kept in input order with
	 * no sorting. The try covers only File construction, so a null path throws there, ends the
	 * loop, and keeps only the files added before it.
	 */
	public LinkedHashMap<File, String> getJarListDisplayNames(
			ArrayList<String> jarFiles) {
		LinkedHashMap<File, String> jarDisplayNames = new LinkedHashMap<File, String>();

		ArrayList<File> selectedJarFiles = new ArrayList<File>();
		try {
			for (String currentJar : jarFiles) {
				File currentJarFile = new File(currentJar);
				selectedJarFiles.add(currentJarFile);

			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,
					"Could not find jar file because of the exception --> "
							+ e.getMessage());
		}

		if (selectedJarFiles.size() != 0) {
			logger.log(Level.INFO,
					"Getting information on Display names for Jar files present at "
							+ jarFilesRootPath1.getAbsolutePath() + " and "
							+ jarFilesRootPath2.getAbsolutePath());
			for (File currentFile : selectedJarFiles) {
				String propertyValue;

				propertyValue = getJarFileProperty(currentFile, "display_"
						+ rm.getLocale());

				if (propertyValue == null) {
					propertyValue = getJarFileProperty(currentFile, "display");
				}

				if (propertyValue != null) {
					jarDisplayNames.put(currentFile, propertyValue);
				}
			}
		}

		return jarDisplayNames;
	}

	/**
	 * Sorts the given list in place and returns the same list. A jar with no display_order ranks
	 * as 9999, so it lands after numbered jars. Collections.sort is stable, so ties keep their
	 * prior order; e.g. orders 2, none, 1 become 1, 2, none. A non-numeric display_order throws
	 * NumberFormatException out of the sort.
	 */
	public ArrayList<File> sortJarListByDisplayOrder(ArrayList<File> jarFiles) {
		if (jarFiles.size() != 0) {
			Collections.sort(jarFiles, new Comparator<File>() {

				@Override
				public int compare(File o1, File o2) {
					int iDisplayOrder1 = 9999;
					int iDisplayOrder2 = 9999;

					String sDisplayOrder1 = getJarFileProperty(o1,
							"display_order");
					String sDisplayOrder2 = getJarFileProperty(o2,
							"display_order");
					if (sDisplayOrder1 != null) {
						iDisplayOrder1 = Integer.parseInt(sDisplayOrder1);
					}
					if (sDisplayOrder2 != null) {
						iDisplayOrder2 = Integer.parseInt(sDisplayOrder2);
					}

					return iDisplayOrder1 - iDisplayOrder2;
				}
			});
		}
		logger.log(Level.INFO, "Sorted Jar file list is --> " + jarFiles);
		return jarFiles;
	}

	/**
	 * Looks up only the locale-specific key with no fallback to display, so it can return null for
	 * a jar that the map-building methods would still name.
	 */
	public String getJarFileDisplayName(File jarFile) {
		logger.log(Level.INFO,
				"Getting information on Display name for Jar file " + jarFile);

		String propertyValue = getJarFileProperty(jarFile, "display_"
				+ rm.getLocale());
		return propertyValue;
	}

	/**
	 * Keeps the input order and leaves out jars with no version property; a load failure inside
	 * getJarFileProperty also shows up here as a missing entry.
	 */
	public LinkedHashMap<File, String> getJarVersionsForSelectedJars(
			ArrayList<File> jarFiles) {
		LinkedHashMap<File, String> jarVersions = new LinkedHashMap<File, String>();

		if (jarFiles.size() != 0) {
			logger.log(Level.INFO,
					"Getting information on Version for Jar files present at "
							+ jarFilesRootPath1.getAbsolutePath() + " and "
							+ jarFilesRootPath2.getAbsolutePath());
			for (File currentFile : jarFiles) {
				String propertyValue;

				propertyValue = getJarFileProperty(currentFile, "version");

				if (propertyValue != null) {
					jarVersions.put(currentFile, propertyValue);
				}
			}
		}

		return jarVersions;
	}

	/**
	 * The order is fixed: jars already displayed, then jars from root 1, then root 2, then the
	 * added file. contains uses File.equals, a path comparison, to skip duplicates. The filter
	 * matches only a lowercase ".jar" suffix. listFiles returns null when a root is missing or not
	 * a directory.
	 */
	public ArrayList<File> getJarFileList() {
		ArrayList<File> alreadyDisplayed = updatesConfigAdapter.getBean()
				.getDisplayedJarFiles();
		ArrayList<File> jarFileList = new ArrayList<File>();
		if (!alreadyDisplayed.isEmpty()) {
			jarFileList.addAll(alreadyDisplayed);
		}

		File[] jarFiles1 = jarFilesRootPath1.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".jar");
			}
		});
		File[] jarFiles2 = jarFilesRootPath2.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".jar");
			}
		});

		if (jarFiles1 == null) {
			logger.log(Level.WARNING, "No Jar files found at "
					+ jarFilesRootPath1);
		}
		if ((jarFiles1 != null) && (jarFiles1.length != 0)) {

			for (File jarFile : jarFiles1) {
				if (!jarFileList.contains(jarFile)) {
					jarFileList.add(jarFile);
				}

			}
		}
		if (jarFiles2 == null) {
			logger.log(Level.WARNING, "No Jar files found at "
					+ jarFilesRootPath2);
		}
		if ((jarFiles2 != null) && (jarFiles2.length != 0)) {
			for (File jarFile : jarFiles2) {
				if (!jarFileList.contains(jarFile)) {
					jarFileList.add(jarFile);
				}
			}
		}

		// The added file goes last even if it lies outside both roots; a duplicate is only logged.
		File addedFile = updatesConfigAdapter.getBean().getAddedFile();
		if (addedFile != null) {
			if (!jarFileList.contains(addedFile)) {
				jarFileList.add(addedFile);
				logger.log(Level.INFO, "Added jar file was " + addedFile);
			} else {
				logger.log(Level.WARNING, "Added jar file " + addedFile
						+ " was already present in the list");
			}
		}

		if (jarFileList.size() == 0) {
			logger.log(Level.WARNING, "No Jar files found in the installation folder");
		}
		// Storing the list back means the next call starts from it, so a jar deleted from disk
		// stays listed.
		updatesConfigAdapter.getBean().setDisplayedJarFiles(jarFileList);
		return jarFileList;
	}

	/**
	 * A load failure is logged and leaves configProp empty, so the method returns null, which
	 * callers treat as a missing property. The jar is reopened on every call.
	 */
	public String getJarFileProperty(File jarFile, String propertyName) {
		URL fileURL = null;
		Properties configProp = new Properties();
		String jarFilePath = null;
		try {
			jarFilePath = "jar:file:" + jarFile.getAbsolutePath() + "!"
					+ jarPropertyFilePath;
			fileURL = new URL(jarFilePath);
			configProp.load(fileURL.openStream());

			logger.log(Level.INFO, "PatchControlProperties file loaded from "
					+ fileURL + " located at " + jarFilePath);
		} catch (Exception e) {

			logger.log(Level.SEVERE,
					"Could not find or load patchControlProperties file from "
							+ fileURL + " located at " + jarFilePath
							+ " because of this exception --> "
							+ e.getMessage());
		}
		if (configProp.getProperty(propertyName) != null) {
			logger.log(
					Level.INFO,
					" Jar file Property(" + propertyName + ") is "
							+ configProp.getProperty(propertyName));
		} else {
			logger.log(
					Level.WARNING,
					"Could not find " + propertyName
							+ " property in patchControlProperties file from "
							+ fileURL);
		}
		return configProp.getProperty(propertyName);
	}

	public String getFalconConfigFileProperty(File configFile,
			String propertyName) {

		Properties configProp = new Properties();
		try {
			FileInputStream fis = new FileInputStream(configFile);
			configProp.load(fis);
		} catch (Exception e) {

			logger.log(Level.SEVERE,
					"Could not find or load Falcon config file from "
							+ configFile + " because of this exception --> "
							+ e.getMessage());
		}
		if (configProp.getProperty(propertyName) != null) {
			logger.log(
					Level.INFO,
					" Falcon Config file Property(" + propertyName + ") is "
							+ configProp.getProperty(propertyName).substring(0,
									Math.min(8, configProp.getProperty(propertyName).length())));

			return configProp.getProperty(propertyName).substring(0,
					Math.min(8, configProp.getProperty(propertyName).length()));
		} else {
			logger.log(
					Level.SEVERE,
					"Could not find " + propertyName
							+ " property in Falcon config file from "
							+ configFile);
		}

		return configProp.getProperty(propertyName);

	}

	/**
	 * Returns true only when a TCP connection to host:port succeeds; try-with-resources closes
	 * that socket at once. Refusal, an unknown host or other I/O errors give false. A null or
	 * non-numeric port throws NumberFormatException from Integer.parseInt, which none of the
	 * catches handle.
	 */
	public boolean isPortInUse(String host, String port) {
		// Assume no connection is possible.
		boolean result = false;
		try {
			InetAddress addr = InetAddress.getByName(host);
			try (Socket socket = new Socket(addr, Integer.parseInt(port))) {
				// Port in use
				logger.log(Level.INFO, "Port is in use: " + port
						+ " on host " + host);
				result = true;
			} catch (ConnectException ce) {

				// Port not in use
				logger.log(Level.INFO, "ConnectException: Port on host " + host
						+ " not in use: " + port, ce);
				logger.log(Level.INFO, "ConnectException: Port on host " + host
						+ " not in use: " + port, ce.getMessage());
			}
		} catch (UnknownHostException uhe) {
			logger.log(Level.INFO, "UnknownHostException: Host " + host
					+ " not found", uhe.getMessage());
		} catch (IOException ioe) {
			logger.log(Level.INFO, "IOException", ioe.getMessage());
		}

		return result;
	}

	/**
	 * Reads the Tomcat port from config.properties in fcHome and returns true when nothing on
	 * localhost accepts a connection there. If the file can't be loaded it returns false, treating
	 * the server as not stopped. A missing or non-numeric port value reaches Integer.parseInt and
	 * throws.
	 */
	public boolean isFalconStoppedViaPort(String fcHome) {
		boolean result = false;
		PropertyFileWrapper pfw = new PropertyFileWrapper();
		try {
			pfw.load(fcHome + File.separator + "config.properties");
		} catch (IOException e) {

			e.printStackTrace();
			logger.log(Level.SEVERE, "Could not load Falcon config file from "
					+ fcHome + " because of this exception --> "
					+ e.getMessage());
			return result;
		}
		String webServerPort = pfw
				.getValue("com.cymelia.docushare.config.tomcat.port");
		if (isPortInUse("localhost", webServerPort)) {
			logger.log(Level.INFO, "Tomcat is running in port number: "
					+ webServerPort);
			result = false;
		} else {
			result = true;
		}
		if (result) {
			logger.log(Level.INFO,
					"Falcon Tomcat service is not running. Continue with Installation...");
		}
		return result;
	}

	/**
	 * Unlike the no-argument overload, this builds the five-part dotted version from the build
	 * file under falconHome. Any exception, including the IOException from loading, is logged and
	 * null is returned.
	 */
	public String getBuildVersion(String falconHome) {
		String buildVersionFilePath = null;

		String buildStr = null;

		try {

			buildVersionFilePath = falconHome
					+ FalconPatchConstants.FALCON_BUILD_FILE_PATH;

			buildStr = getVersionFromBuildProperty(buildVersionFilePath);

		} catch (Exception e) {

			logger.log(Level.SEVERE,
					"Could not find or load Falcon Build version file from "
							+ buildVersionFilePath
							+ " because of this exception --> "
							+ e.getMessage());
		}

		return buildStr;

	}

}
