/*
 * Supplies the installer's Swing pieces and the lookups and checks behind its patch screens. Patch
 * jars are gathered from the bean's displayed list, two .jar directories under the working
 * directory and the bean's added file. Each jar's manifest/patchControl.properties entry is then
 * read for its display name, display order and version. getJarFileList writes the merged list back
 * into the UpdatesConfig bean, so that state carries over between calls. Other checks compare jar
 * versions with the installed config file and test whether the server still runs, through the
 * Windows service query or a port probe; call setLogger first if logs should go to a file.
 */
package com.cymelia.xcm.patchengine.ui;

import com.google.inject.Inject;
import com.jgoodies.binding.beans.BeanAdapter;
import com.cymelia.xcm.patchengine.impl.FalconPatchConstants;
import com.cymelia.xcm.patchengine.impl.PropertyFileWrapper;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.SystemColor;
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

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.border.BevelBorder;

public class InstallerGUIUtil {

	@Inject
	private ResourceManager rm;

	/**
	 * Uses the same logger name as ResourceManager, and the JDK returns one shared logger per
	 * name, so the file handler added in setLogger also gets that class's records.
	 */
	private Logger logger = Logger.getLogger("falconPatchEngine.logs");

	@Inject
	private RootDirectoryConfig rootDirectoryConfig;
	
	@Inject
	private BeanAdapter<UpdatesConfig> updatesConfigAdapter;

	File[] jarFiles;

	/**
	 * Read from user.dir when the object is built; both jar roots and the build-version file are
	 * found by appending constants to its absolute path.
	 */
	File classPathRoot = new File(System.getProperty("user.dir"));
	File jarFilesRootPath1 = new File(
			classPathRoot.getAbsolutePath()
					+ FalconPatchConstants.JAR_FILES_ROOT_PATH1);
	File jarFilesRootPath2 = new File(
			classPathRoot.getAbsolutePath()
					+ FalconPatchConstants.JAR_FILES_ROOT_PATH2);
	/**
	 * Entry path inside each patch jar, reached through a jar:file: URL of the form absolute path,
	 * then '!', then this path.
	 */
	final String jarPropertyFilePath = "/manifest/patchControl.properties";
	final String falconConfigFilePath = FalconPatchConstants.FALCON_CONFIG_FILE_PATH;

	/**
	 * The log file path is rootPath plus the log-folder constant, a separator and the fixed file
	 * name. Turning off parent handlers keeps records off the console. If the FileHandler cannot
	 * be created, the error goes to the handlers already present and the logger is left unchanged.
	 */
	public void setLogger(String rootPath) {

		String logFilePath = rootPath
				+ FalconPatchConstants.FALCON_LOG_FILE_PATH
				+ File.separator
				+ "falconPatchEngine.logs";

		try {

			FileHandler fh = new FileHandler(logFilePath);
			SimpleFormatter formatter = new SimpleFormatter();
			fh.setFormatter(formatter);
			logger.addHandler(fh);
			logger.setUseParentHandlers(false);

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error creating  Logfile at  -->"
					+ logFilePath);
		}

	}

	public JLabel getFalconImageLabel() {
		JLabel lblNewLabel = new JLabel("Falcon");
		lblNewLabel.setIcon(new ImageIcon(InstallerGUIUtil.class
				.getResource("/images/falcon.jpg")));
		lblNewLabel.setBounds(0, 0, 185, 435);
		return lblNewLabel;
	}

	/**
	 * With a null layout the label keeps the bounds set in getFalconImageLabel; this panel covers
	 * x 0 to 187 and getRightPanel starts at x 189, both 458 high.
	 */
	public JPanel getFalconBannerPanel() {
		JPanel panel = new JPanel();
		panel.setBackground(new Color(100, 149, 237));
		panel.setBounds(0, 0, 188, 458);
		panel.setLayout(null);
		panel.add(getFalconImageLabel());
		return panel;
	}

	public JPanel getRightPanel() {
		JPanel rightPanel = new JPanel();
		rightPanel.setBounds(189, 0, 403, 458);
		rightPanel.setBorder(new BevelBorder(BevelBorder.LOWERED, null, null,
				null, null));
		rightPanel.setBackground(SystemColor.window);
		rightPanel.setVisible(true);
		return rightPanel;
	}

	/**
	 * The text comes from whichever bundle rm holds at call time, so set the locale before
	 * building this pane.
	 */
	public JTextPane getInstallationFinishPanel() {
		JTextPane txtpnFalconSoftwareInstalled = new JTextPane();
		txtpnFalconSoftwareInstalled.setDisabledTextColor(SystemColor.activeCaptionBorder);
		txtpnFalconSoftwareInstalled.setFont(new Font("Verdana", Font.BOLD, 12));
		txtpnFalconSoftwareInstalled.setBackground(SystemColor.window);
		txtpnFalconSoftwareInstalled.setText(rm.getMessage("falcon.installer.finish"));
		txtpnFalconSoftwareInstalled.setBounds(28, 7, 204, 41);
		txtpnFalconSoftwareInstalled.setEditable(false);
		return txtpnFalconSoftwareInstalled;
	}

	/**
	 * Walks the component tree depth first. When a JLabel's text is exactly "Files of Type:", its
	 * parent is removed from the grandparent, taking everything in that parent with it. The match
	 * is on literal text, so a chooser showing other text loses nothing.
	 */
	private void hideFilesOfTypeComponents(Component[] comps) {
		for (int i = 0; i < comps.length; i++) {

			Component c = comps[i];
			if (c instanceof JLabel) {

				if (((JLabel) c).getText().equals("Files of Type:")) {
					c.getParent().getParent().remove(c.getParent());
				}
			}

			if (c instanceof Container)
				hideFilesOfTypeComponents(((Container) c).getComponents());
		}
	}

	public void removeFilesOfTypeFromJFileChooser(JFileChooser dialog) {
		Component[] comps = dialog.getComponents();
		hideFilesOfTypeComponents(comps);
	}

	public boolean validateFalconVersionWithSelectedJars(
			LinkedHashMap<File, String> selectedJarFiles) {

		File xmlPath = new File(rootDirectoryConfig.getFalconRootDirectory()
				+ (this.falconConfigFilePath));
		String falconVersion = getFalconConfigFileProperty(xmlPath, "version");
		ArrayList<File> selectedFileList = new ArrayList<File>();

		if (!selectedJarFiles.isEmpty()) {
			for (Map.Entry<File, String> f : selectedJarFiles.entrySet()) {
				selectedFileList.add(f.getKey());
			}
		}

		LinkedHashMap<File, String> selectedJarVersionMap = getJarVersionsForSelectedJars(selectedFileList);

		if (!selectedJarVersionMap.isEmpty()) {
			for (Map.Entry<File, String> entry : selectedJarVersionMap.entrySet()) {
				if (!entry.getValue().equalsIgnoreCase(falconVersion)) {
					logger.log(Level.SEVERE, "Falcon version -->"+ falconVersion
							+ " didn't match with jar version "+  entry.getValue()
							+ " for jar file" + entry.getKey());
					System.out.println("returning false");
					return false;
				}
			
			}

		}
		return true;

	}

	/**
	 * Reads the service query's standard output line by line. A trimmed line that starts with
	 * STATE and mentions RUNNING, STARTED or STARTING returns false at once. When no such line
	 * appears, as for an unknown service, or when an exception occurs, the result is true.
	 */
	public boolean isFalconStopped() {

		boolean falconStopped = true;

		try {

			String cmd = "sc query falcon-tomcat";
			logger.log(Level.INFO, "Checking if Falcon Tomcat service is running with the command --> "
					+ cmd);
			Process process = Runtime.getRuntime().exec(cmd);

			BufferedReader br = new BufferedReader(new InputStreamReader(
					process.getInputStream()));
			String line = br.readLine();
			while (line != null) {
				if (line.trim().startsWith("STATE")) {
					if (line.contains("RUNNING") || line.contains("STARTED") || line.contains("STARTING")){				
						logger.log(Level.SEVERE,
								"Falcon Tomcat service is running !");
						falconStopped = false;
						return falconStopped;
					} 
				}
				line = br.readLine();
			}

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while checking if falcon is stopped with this message --> "
							+ e.getMessage());
		}
		logger.log(Level.INFO,	"Falcon Tomcat service is not running. Continue with Installation...");

		return falconStopped;
	}

	/**
	 * Loads the build file as Java properties and returns build_version. A load failure leaves the
	 * Properties empty instead of ending the method, so both a missing file and a missing key give
	 * null.
	 */
	public String getBuildVersion() {
		String buildXMLPath = null;
		Properties buildProperties = new Properties();
		try {

			buildXMLPath = classPathRoot.getAbsolutePath()
					+ FalconPatchConstants.FALCON_PATCH_BUILD_VERSION_FILE_PATH;
			buildProperties.load(new FileInputStream(buildXMLPath));

		} catch (Exception e) {
			logger.log(Level.SEVERE,
					"Could not find or load Falcon Build version file from "
							+ buildXMLPath
							+ " because of this exception --> "
							+ e.getMessage());

		}

		if (buildProperties.getProperty("build_version") != null) {
			logger.log(Level.INFO,
					" Falcon file Property(build_version) is "
							+ buildProperties.getProperty("build_version"));
			return buildProperties.getProperty("build_version");

		} else {
			logger.log(Level.SEVERE,
					"Could not find build_version property in Falcon file from "
							+ buildXMLPath);
		}

		return buildProperties.getProperty("build_version");
	}

	/**
	 * A jar counts as valid when its properties entry opens and parses; no key inside it is
	 * checked, and any failure gives false.
	 */
	public boolean validateJar(File jarPath) {
		URL jarURL = null;
		Properties prop = new Properties();
		try {

			jarURL = new URL("jar:file:" + jarPath.getAbsolutePath() + "!"
					+ this.jarPropertyFilePath);
			prop.load(jarURL.openStream());
			logger.log(Level.INFO, "Valid Jar file found at "
					+ jarPath.getAbsolutePath());
			return true;

		} catch (Exception e) {
			logger.log(Level.WARNING,
					"Could not find or load patchControlProperties file from "
							+ jarURL + " because of this exception --> "
							+ e.getMessage());
			return false;
		}

	}

	/**
	 * Sorts the merged jar list by display_order. Each name is looked up first under "display_"
	 * plus the locale, for example display_en for English, then under "display". Jars with neither
	 * key are dropped, and the LinkedHashMap keeps the sorted order for the rest. The call also
	 * refreshes the bean's displayed list through getJarFileList.
	 */
	public LinkedHashMap<File, String> getJarListDisplayNamesSorted() {

		LinkedHashMap<File, String> jarMap = new LinkedHashMap<File, String>();
		String propertyValue = null;
		ArrayList<File> sortedJarList = sortJarListByDisplayOrder(getJarFileList());

		if (sortedJarList.size() != 0) {
			logger.log(Level.INFO, "Getting information on Display names for Jar files present at "
					+ jarFilesRootPath1.getAbsolutePath()
					+ " and "
					+ jarFilesRootPath2.getAbsolutePath());

			for (File file : sortedJarList) {
				
				propertyValue = getJarFileProperty(file, "display_"+ rm.getLocale());
				if (propertyValue == null) {
					propertyValue = getJarFileProperty(file, "display");
				}
				

				if (propertyValue != null) {
					jarMap.put(file, propertyValue);

				}

			}
		}

		return jarMap;
	}

	/**
	 * Does the same name lookup for path strings from the caller, with no sorting and no bean
	 * update. A null entry makes new File throw; the catch stops conversion there and keeps the
	 * files made so far.
	 */
	public LinkedHashMap<File, String> getJarListDisplayNames(ArrayList<String> jarFileList) {

		LinkedHashMap<File, String> jarMap = new LinkedHashMap<File, String>();
		String propertyValue = null;
		
		ArrayList<File> jarFileListTemp = new ArrayList<File>();
		try{
		
		for(String fileName: jarFileList){
			jarFileListTemp.add(new File(fileName));
		}
		}catch (Exception e) {
			logger.log(Level.SEVERE, "Could not find jar file because of the exception --> "
					+ e.getMessage());
	
		}
		

		if (jarFileListTemp.size() != 0) {
			logger.log(Level.INFO, "Getting information on Display names for Jar files present at "
					+ jarFilesRootPath1.getAbsolutePath()
					+ " and "
					+ jarFilesRootPath2.getAbsolutePath());

			for (File file : jarFileListTemp) {
				
				propertyValue = getJarFileProperty(file, "display_"+ rm.getLocale());
				if (propertyValue == null) {
					propertyValue = getJarFileProperty(file, "display");
				}
				

				if (propertyValue != null) {
					jarMap.put(file, propertyValue);

				}

			}
		}

		return jarMap;
	}

	/**
	 * Sorts in place and returns the same list. Each comparison reopens both jars to read
	 * display_order, and a missing value counts as 9999, so order 2 sorts before an unordered jar
	 * (2 - 9999 is negative). The sort is stable, so ties keep their input order. A non-numeric
	 * value throws NumberFormatException out of the sort.
	 */
	public ArrayList<File> sortJarListByDisplayOrder(ArrayList<File> jarFileList) {

		if (jarFileList.size() != 0) {

			class CompareDisplayOrder implements Comparator<File> {
				@Override
				public int compare(File o1, File o2) {

					int displayOrder1 = 9999;
					int displayOrder2 = 9999;
					String propertyValue1 = getJarFileProperty(o1,
							"display_order");
					String propertyValue2 = getJarFileProperty(o2,
							"display_order");

					if (propertyValue1 != null) {
						displayOrder1 = Integer.parseInt(propertyValue1);
					}
					if (propertyValue2 != null) {
						displayOrder2 = Integer.parseInt(propertyValue2);

					}

					return displayOrder1 - displayOrder2;

				}
			}

			Collections.sort(jarFileList, new CompareDisplayOrder());
		}
		logger.log(Level.INFO, "Sorted Jar file list is --> " + jarFileList);
		return jarFileList;
	}

	/**
	 * Tries only the locale-specific key, with no fallback to "display", and returns null when it
	 * is absent.
	 */
	public String getJarFileDisplayName(File file) {

		logger.log(Level.INFO,
				"Getting information on Display name for Jar file " + file);
		return getJarFileProperty(file, "display_"+ rm.getLocale());
	}

	/**
	 * Keeps the input order; a jar whose properties lack "version" or cannot be read is omitted.
	 */
	public LinkedHashMap<File,String>  getJarVersionsForSelectedJars(ArrayList<File> jarFileList) {

		LinkedHashMap<File, String> jarVersionMap = new LinkedHashMap<File, String>();
		String propertyValue = null;

		if (jarFileList.size() != 0) {

			logger.log(Level.INFO,
					"Getting information on Version for Jar files present at "
							+ jarFilesRootPath1.getAbsolutePath() + " and "
							+ jarFilesRootPath2.getAbsolutePath());

		}

		for (File file : jarFileList) {
			propertyValue = getJarFileProperty(file, "version");

			if (propertyValue != null) {
				jarVersionMap.put(file, propertyValue);
			}

		}

		return jarVersionMap;
	}

	/**
	 * Merges, in order and skipping any File already present (File.equals compares paths): the
	 * bean's current list, the .jar files of the first root, then the second root, then the added
	 * file. The result replaces the bean's list, so earlier entries keep their place and stay even
	 * after their file is gone from disk. The suffix test is case sensitive.
	 */
	public ArrayList<File> getJarFileList() {

		ArrayList<File> sortedJarList = this.updatesConfigAdapter.getBean().getDisplayedJarFiles();
		ArrayList<File> updatedJarList = new ArrayList<File>();
		
		if (!sortedJarList.isEmpty())
			updatedJarList.addAll(sortedJarList);
		
		

		File[] jarFilesListPath1 = jarFilesRootPath1
				.listFiles(new FilenameFilter() {

					@Override
					public boolean accept(File arg0, String name) {

						return name.endsWith(".jar");

					}

				});

		// jarFilesRootPath2
		File[] jarFilesListPath2 = jarFilesRootPath2
				.listFiles(new FilenameFilter() {

					@Override
					public boolean accept(File arg0, String name) {

						return name.endsWith(".jar");

					}

				});

		// listFiles returns null when the root is missing or not a directory; the method only logs
		// this and uses the other sources.
		if (jarFilesListPath1 == null) {
			logger.log(Level.WARNING, "No Jar files found at "
					+ jarFilesRootPath1);
		} 
		if (jarFilesListPath1 != null && jarFilesListPath1.length != 0) {
			for (File f : jarFilesListPath1) {
				if(!updatedJarList.contains(f))
					updatedJarList.add(f);
			}

		} 

		if (jarFilesListPath2 == null) {
			logger.log(Level.WARNING, "No Jar files found at "
					+ jarFilesRootPath2);
		} 
		
		if (jarFilesListPath2 != null && jarFilesListPath2.length != 0) {
		
			for (File f : jarFilesListPath2) {
				if(!updatedJarList.contains(f))
					updatedJarList.add(f);
			}

		} 
		File addedJarFile = this.updatesConfigAdapter.getBean().getAddedFile();
		
		// The else binds to the inner if, so the warning appears only for a non-null added file
		// that is already listed.
		if(addedJarFile != null)
			if(!updatedJarList.contains(addedJarFile)){
				updatedJarList.add(addedJarFile);
				logger.log(Level.INFO, "Added jar file was "+addedJarFile);
			}
			else{
				logger.log(Level.WARNING, "Added jar file "+addedJarFile+" was already present in the list");
			}
			
		
		
		if (updatedJarList.size() == 0) {
			logger.log(Level.WARNING, "No Jar files found in the installation folder");
			
		}

		this.updatesConfigAdapter.getBean().setDisplayedJarFiles(updatedJarList);
		
		return updatedJarList;

	}

	/**
	 * Opens the jar's entry again on each call. A jar that cannot be read leaves the Properties
	 * empty, so the result is null, the same as for a missing key.
	 */
	public String getJarFileProperty(File jarPath, String value) {

		URL jarURL = null;
		Properties prop = new Properties();
		String propPath = null;
		try {

			propPath = "jar:file:" + jarPath.getAbsolutePath() + "!"+ this.jarPropertyFilePath;
			jarURL = new URL(propPath);
			prop.load(jarURL.openStream());
			logger.log(Level.INFO, "PatchControlProperties file loaded from "+ jarURL + " located at " + propPath);

		} catch (Exception e) {
			logger.log(Level.SEVERE,
					"Could not find or load patchControlProperties file from "
							+ jarURL + " located at " + propPath +" because of this exception --> "
							+ e.getMessage());

		}

		if (prop.getProperty(value) != null) {
			logger.log(Level.INFO, " Jar file Property("+value+") is " + prop.getProperty(value));
		} else {
			logger.log(Level.WARNING, "Could not find " + value
					+ " property in patchControlProperties file from " + jarURL);
		}

		return prop.getProperty(value);
	}

	/**
	 * Reads the file with Properties.load and returns the value cut to its first 8 characters, so
	 * 12.34.5678 becomes 12.34.56 and shorter values come back whole. A missing file or key gives
	 * null.
	 */
	public String getFalconConfigFileProperty(File xmlPath, String value) {

		Properties buildProperties = new Properties();

		try {

			buildProperties.load(new FileInputStream(xmlPath));

		} catch (Exception e) {
			logger.log(Level.SEVERE,
					"Could not find or load Falcon config file from " + xmlPath
							+ " because of this exception --> "
							+ e.getMessage());

		}

		if (buildProperties.getProperty(value) != null) {

			logger.log(Level.INFO, " Falcon Config file Property("+value+") is "
					+ buildProperties.getProperty(value).substring(0, Math.min(8, buildProperties.getProperty(value).length())));
			return buildProperties.getProperty(value).substring(0, Math.min(8, buildProperties.getProperty(value).length()));

		} else {
			logger.log(Level.SEVERE, "Could not find " + value
					+ " property in Falcon config file from " + xmlPath);
		}

		return buildProperties.getProperty(value);
	}

	/**
	 * A completed TCP connect counts as in use, and the finally block closes the socket. A refused
	 * connection, an unknown host or another IOException each give false. A null or non-numeric
	 * portNumber throws NumberFormatException to the caller.
	 */
	public boolean isPortInUse(String host, String portNumber) {
	    try {
	    	InetAddress inetAddress = InetAddress.getByName(host);
	        Socket s = null;
	        
	        	try {
	        		s = new Socket(inetAddress, Integer.parseInt(portNumber));
	        		logger.log(Level.INFO,"Port is in use: " + portNumber + " on host " + host);
		            return true;
	        		
	        	} catch (ConnectException e) {
	        		
					logger.log(Level.INFO,"ConnectException: Port on host " + host + " not in use: "+ portNumber, e);
					logger.log(Level.INFO,"ConnectException: Port on host " + host + " not in use: "+ portNumber,
							e.getMessage());
					return false;
				}finally {
				    if (null != s) {
				        s.close();
				    }
				}
	         
	        
	      
	    } catch (UnknownHostException e) {
	    	logger.log(Level.INFO, "UnknownHostException: Host " + host + " not found", e.getMessage());
	    } catch (IOException e) {
	    	logger.log(Level.INFO, "IOException", e.getMessage());
	    }
	    return false;
	}

	/**
	 * Reads the server port from config.properties in installDir and probes it on localhost; a
	 * port in use gives false. A config file that cannot be loaded also gives false, the same
	 * result as a running server.
	 */
	public boolean isFalconStoppedViaPort(String installDir){ 
		
		boolean falconStopped = true;
		PropertyFileWrapper fileWrapper = new PropertyFileWrapper();
	    try {
			fileWrapper.load(installDir+File.separator+"config.properties");
		} catch (IOException e) {
			
			e.printStackTrace();
			return false;
		}

	    String installedTomcatPort = fileWrapper.getValue("com.cymelia.docushare.config.tomcat.port");
	   
	    if (isPortInUse("localhost",installedTomcatPort)){
	    	logger.log(Level.INFO, "Tomcat is running in port number: "+ installedTomcatPort);
	    	falconStopped = false;
	    }
		if(falconStopped){
			logger.log(Level.INFO, "Falcon Tomcat service is not running. Continue with Installation...");
		}

			return falconStopped;
	}
}
