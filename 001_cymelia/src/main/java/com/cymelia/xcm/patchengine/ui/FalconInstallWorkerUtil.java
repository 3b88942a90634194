package com.cymelia.xcm.patchengine.ui;

import com.google.inject.Inject;
import com.cymelia.xcm.falcon.installer.config.LDAPConfig;
import com.cymelia.xcm.patchengine.impl.FalconPatchConstants;
import com.cymelia.xcm.patchengine.impl.Market;
import com.cymelia.xcm.patchengine.impl.MarketInfo;
import com.cymelia.xcm.patchengine.impl.PatchEngineImpl;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FalconInstallWorkerUtil{
	

	@Inject private InstallerGUIUtil guiUtil;
	@Inject private FalconEnvUtil falconEnvUtil;
	private Logger logger = Logger.getLogger("falconPatchEngine.logs");
	private ArrayList<String> installationPatchListOrdered;
	private ArrayList<String> canNeverMeetRequirements;
	private LinkedHashMap<String, PatchEngineImpl> patchEngineImplWrapper;

	final String falconConfigFilePath = FalconPatchConstants.FALCON_CONFIG_FILE_PATH;

	public FalconEnv getFalconEnvironment(String falconRoot) throws IOException{
		   
		FalconEnv env = new FalconEnv();		
		//OS
		env.setsOs(falconEnvUtil.getOSName());
		//JRE architecture
		env.setsJREArchitecture(falconEnvUtil.getJREArchitecture());
		//OS architecture
		env.setsOsArchitecture(falconEnvUtil.getOSArchitecture());			
		Properties properties = new Properties();
		Thread.currentThread().getContextClassLoader();
		InputStream inStream = FalconInstallWorkerUtil.class.getResourceAsStream("/storedProperties/falcon.properties");
		try {
			properties.load(inStream);
			env.setBackup(properties.getProperty("falcon.patch.backup"));
			env.setOverWrite(properties.getProperty("falcon.patch.overwrite"));
		} catch (Exception e) {
			  System.out.println("FalconInstallWorkerUtil.readyPatch: Could not load storedProperties file because of this exception "+e.getMessage());
		}
		// Db Type	
		env.setsDatabasetype(falconEnvUtil.getDatabaseType(falconRoot));			
		// IDOL BIT
		env.setsIdolBit(falconEnvUtil.getIDOLbit(falconRoot));	
		
		return env;
	}
	

	/** The orderJarList method orders the jar list and stores it in installationPatchListOrdered. */
	public void orderJarList(String onlyServer, LinkedHashMap<File, String> jarList, FalconEnv env ) throws IOException{

		// the strategy attempted is to order the list in a way that is self healing.
		// taking each file in turn check the falcon requirements of the install files against a current list of files
		// so after checking patch_4 if its requirements are only met by patches installed later it will be put
		// to the end of the install list and the check restarts; if they can never be met it is removed
		boolean needLoop = true;
		Object officialTag = null;
		int loopCount = 0;
		int maxLoops = 10;
		int max = jarList.size();

		// for an array of the install order update this only if patches update - so as to make self healing list
		String installOrder[] = new String[max+1];
		int tagPatchOrder = 0;
		patchEngineImplWrapper = new LinkedHashMap<String, PatchEngineImpl>();
		for( Map.Entry<File, String> entry:jarList.entrySet()){
			// for each file in the jarList create the wrapper class then check requirements in turn
			// for each wrapper instance call printDetails.
			// note that for silent installs (which have a nominated server) we pass that on instead

			PatchEngineImpl wrapper = new PatchEngineImpl(((File)entry.getKey()).toString(), onlyServer, System.getProperty("java.io.tmpdir"),env);
			wrapper.setBackUp(env.getBackup());
			wrapper.setOverWrite(env.getOverWrite());
			// add this back in to loop logic below
			patchEngineImplWrapper.put(((File)entry.getKey()).toString(), wrapper);
			wrapper.printDetails();
			installOrder[tagPatchOrder++] = ((File)entry.getKey()).toString();
		}
		// Write out the original order as far as the user files
		//
		logger.log(Level.INFO,"FalconInstallWorkerUtil.readyPatch: Original Install order is --> ");
		for(int i = 0; i < max; i++){
			logger.log(Level.INFO,"File -- "+Integer.toString(i+1)+"-->"+installOrder[i]+"<");
		}
		logMessage("===============================================");
		// ok while we need to check and Loop and loop is still set and we've not reached our limit
		while ((needLoop == true) && (loopCount++ <= maxLoops)) {
			needLoop = false;
			// loop through each jar file
			for (int i = 0; i < max; i++) {
				// get the Path and then fetch the wrapper and check the requirements met
				String itemP = installOrder[i];
				logMessage("FalconInstallWorkerUtil.readyPatch: check on >"+itemP+"<");
				PatchEngineImpl wrapper = patchEngineImplWrapper.get(itemP);

				// check if there are any requirements
				if(wrapper.hasRequirements()){
					logMessage("FalconInstallWorkerUtil.readyPatch: >"+itemP+"< has requirements");
					Enumeration<String> e = wrapper.getRequirements().elements();
					String item = null;
					while (e.hasMoreElements()) {
						item = (String) e.nextElement();
						logMessage("FalconInstallWorkerUtil.readyPatch: >"+itemP+"< requirement >"+item+"<");
						if(item.indexOf("|") != -1){
							logMessage("FalconInstallWorkerUtil.readyPatch: >"+itemP+"< requirement >"+item+"< is an OR");
						}
					}
				// once the check is done if the requirements are not met extend the list and we need to loop again
					if(wrapper.requirementsMet()){
						// this one is self contained - though its installation can later effect those who depend on it
						logMessage("FalconInstallWorkerUtil.readyPatch: >"+itemP+"< requirements met");
					}
					else{
						logMessage("FalconInstallWorkerUtil.readyPatch: >"+itemP+"< requirements not met - checking other selections");
						// ok so dependant on if this is installed later or earlier
						logMessage("FalconInstallWorkerUtil.readyPatch: >"+itemP+"< first check on patches installed first");
						Vector<String> testVector = new Vector();
						for(int j = 0; j < i; j++){
							officialTag = patchEngineImplWrapper.get(installOrder[j]).getTag();
							logMessage("FalconInstallWorkerUtil.readyPatch: Adding where j is "+j+" and i is"+i+"from >"+officialTag+"<");
							testVector.add((String)officialTag);
						}
						if (testVector.isEmpty()) { 
				        logMessage("FalconInstallWorkerUtil.readyPatch: test vector is empty");
				    	}
				    	else{
					    	logMessage("FalconInstallWorkerUtil.readyPatch: test vector contains");
				    	}

				    	Enumeration tr = testVector.elements();

						while(tr.hasMoreElements()){
							officialTag = tr.nextElement();
							logMessage("FalconInstallWorkerUtil.readyPatch:       >"+officialTag+"<");
						}
					
						boolean builtMet = wrapper.meetsUnmetRequirements(testVector);
						if(builtMet == false){
							logMessage("FalconInstallWorkerUtil.readyPatch: >"+itemP+"< patched installed first will not meet requirements");
							// now try with the patches installed later as well
							logMessage("FalconInstallWorkerUtil.readyPatch: >"+itemP+"< check on patches installed later");
							for(int j = i+1; j < max; j++){
								officialTag = patchEngineImplWrapper.get(installOrder[j]).getTag();
								logMessage("FalconInstallWorkerUtil.readyPatch: adding >"+officialTag+"<");
								testVector.add((String)officialTag);
							}
							if (testVector.isEmpty()) { 
					        	logMessage("FalconInstallWorkerUtil.readyPatch: test vector is empty");
					    	}
					    	else{
					    		logMessage("FalconInstallWorkerUtil.readyPatch: test vector contains");
					    	}

					    	// the vector enumeration continues with the tags added since
							while(tr.hasMoreElements()){
								officialTag = tr.nextElement();
								logMessage("FalconInstallWorkerUtil.readyPatch:       >"+officialTag+"<");
							}
							// so now we have a package called testVector and we want to check if it meets requirements
							boolean builtMetSecond = wrapper.meetsUnmetRequirements(testVector);
							if(builtMetSecond == true){
								// we need this in the list later
								logMessage("FalconInstallWorkerUtil.readyPatch: >"+itemP+"< patched installed first and later will meet requirements");
								logMessage("FalconInstallWorkerUtil.readyPatch: >"+itemP+"< time to update the install order and restart check");
								String temp = itemP;
								for(int k = i; k < max-1; k++){
									installOrder[k] = installOrder[k+1];
								}
								installOrder[max-1] = temp;
								needLoop = true;
								logMessage("FalconInstallWorkerUtil.readyPatch: the current install order is:");
								for(int k = 0; k < max; k++){
									logMessage("FalconInstallWorkerUtil.readyPatch:       "+Integer.toString(k)+"->"+installOrder[k]+"<");		
								}
								logMessage("FalconInstallWorkerUtil.readyPatch: >"+itemP+"< break to restart check");
								break;
							}
							else{
								// this jar requirements can NEVER BE MET so its removed from the list
								logMessage("FalconInstallWorkerUtil.readyPatch: >"+itemP+"< patched installed later also will not meet requirements. This patch can not be installed.");

								if (canNeverMeetRequirements == null) {
									canNeverMeetRequirements = new ArrayList<String>();
								}
								canNeverMeetRequirements.add(itemP);
							
								logMessage("FalconInstallWorkerUtil.readyPatch: >Removing "+itemP+" from the list");
								for(int k = i; k < max-1; k++){
									installOrder[k] = installOrder[k+1];
								}
								// and decrease max
								max--;
								needLoop = true;
								logMessage("FalconInstallWorkerUtil.readyPatch: the current install order is:");
								for(int k = 0; k < max; k++){
									logMessage("FalconInstallWorkerUtil.readyPatch:       "+Integer.toString(k)+"->"+installOrder[k]+"<");		
								}
								logMessage("FalconInstallWorkerUtil.readyPatch: >"+itemP+"< break to restart check");
								break;
							}
						}
						// patches installed first will meet requirements so no work required here
						else{							
							logMessage("FalconInstallWorkerUtil.readyPatch: >"+itemP+"< patches installed first will meet requirements");
						}
					}
				}
	   		}
		}

		logMessage("===============================================");
		installationPatchListOrdered = new ArrayList<String>();
		logMessage("FalconInstallWorkerUtil.readyPatch: Final install order is:");
		for(int l = 0; l < max; l++){
			logMessage("FalconInstallWorkerUtil.readyPatch:       "+Integer.toString(l)+"->"+installOrder[l]+"<");
			installationPatchListOrdered.add(installOrder[l]);
		}
		logMessage("===============================================");
		
		// Set the ordered install list in the field
		setInstallationPatchListOrdered(installationPatchListOrdered);
		// set the field for can never meet requirements
		if (canNeverMeetRequirements != null) {
			setCanNeverMeetRequirements(canNeverMeetRequirements);
		}
	}

	/** 
	 * The method to ready the patch
	 * @param jarPath - the path of the patch jar as ordered by orderJarList
	 * @param falconRoot - the path to install the patch into
	 * @return patchOK - Boolean true all good false patch failed
	 */
	public boolean readyPatch(String jarPath, String falconRoot){
		boolean patchOK = true;

		// get the patch in hand from the wrapper collection
		// the patch environment and all - it was parsed when ordered
		PatchEngineImpl wrapper = patchEngineImplWrapper.get(jarPath);
		// Set the patches installType
		wrapper.getFeTargetEnv().setsInstallType(falconEnvUtil.getInstallType(jarPath));
		// Display the patch engine details
		wrapper.printDetails();
		logMessage("FalconInstallWorkerUtil.readyPatch: now installing "+jarPath);
		// set the servers market property	
		try{
			MarketInfo marketInfo = MarketInfo.getMarketInfo();
			if(marketInfo!=null){
				Market market = marketInfo.getMarket();
				if (market!=null){
					wrapper.setMarket(market.getName());
				}
			} 
		}
		catch(Exception e){
			logMessage("FalconInstallWorkerUtil.readyPatch: caught exception trying to set market"+e.getMessage()); 
		} 
		
		// read the Falcon version from the config file
		File configFile = new File(falconRoot+falconConfigFilePath);
		String versionBefore = guiUtil.getFalconConfigFileProperty(configFile, "version");

		logMessage("FalconInstallWorkerUtil.readyPatch: checking of jar working with Falcon version "+versionBefore);

		if(!wrapper.canPatch()){
			logMessage("FalconInstallWorkerUtil.readyPatch: the patch can not be applied to this Falcon "+jarPath);
			return false;
		}
		String serverCheck = wrapper.getEffectiveServer();
		String packCheck = wrapper.getEffectivePack();
		logMessage("FalconInstallWorkerUtil.readyPatch: effective server = "+serverCheck);
		logMessage("FalconInstallWorkerUtil.readyPatch: effective pack   = "+packCheck);

		// if the install type is fc_patch then we do not perform the DB clash check. If the install type is not
		// fc_patch we perform the SQL commands test
		if(wrapper.getFeTargetEnv().getsInstallType().equalsIgnoreCase("fc_patch")){
			logMessage("FalconInstallWorkerUtil.readyPatch: upgrader patch - not checking for sql commands");
		}
		// This is not a Falcon Upgrader Patch - lets check for sql commands
		else{
			//look inside the control file to see if they have sql commands
			logMessage("FalconInstallWorkerUtil.readyPatch: check for sql commands");
			try{
			if (!wrapper.containsSQLCommands(serverCheck)) {
				logMessage("FalconInstallWorkerUtil.readyPatch: no sql commands");
			} 
			else{
				logMessage("FalconInstallWorkerUtil.readyPatch: sql commands - try database");
				// test the database
				if(wrapper.canConnectToDatabase() ==  false){
					patchOK = false;
					logMessage("FalconInstallWorkerUtil.readyPatch: Could not connect to database");
					return(patchOK);
				}
			}
			}	
			catch (IOException e){
				logMessage("FalconInstallWorkerUtil.readyPatch: problem reading control file for sql statements");
			}
		}
		String jdbcWorkaroundFile = pre611JDBCWorkaround(falconRoot);
		logMessage("FalconInstallWorkerUtil.readyPatch: performing patch");
		int patchExitStatus = 0;
		try {
			logMessage("FalconInstallWorkerUtil.readyPatch: already set falcon root to "+wrapper.getCurrentFalconRoot());
			logMessage("FalconInstallWorkerUtil.readyPatch: Ready! Calling perform Patch!");
			// dereference the server and perform patch. 
			if(wrapper.performPatch(serverCheck) == true){
				logMessage("FalconInstallWorkerUtil.readyPatch: patch success - update config files");
				if (wrapper.updateConfigFiles() == true){
					logMessage("FalconInstallWorkerUtil.readyPatch: update config success");
				}
				else {
					logMessage("FalconInstallWorkerUtil.readyPatch: update config failure");
					patchOK = false;
				}
			}
			else {
				logMessage("FalconInstallWorkerUtil.readyPatch: as patch failed do not update config files");
		 		patchOK = false;
			}
		}
		catch (IOException e){
			logMessage("FalconInstallWorkerUtil.readyPatch: problem reading control file for patching action");
			patchOK = false;
		}
		copyPatchEngineLogFile(PatchEngineImpl.getPatchEngineTempLogFile(),falconRoot);
		// Now we need to delete the file we can create when performing this check
		if(jdbcWorkaroundFile != null){
			if(jdbcWorkaroundFile.length() > 1){
				File filePathFile = null;
				try {
					filePathFile = new File(jdbcWorkaroundFile);
					// get the file to delete then delete it
					if(filePathFile.delete()){
						logMessage(filePathFile.getName() + " deleted successfully");
					}
					else{
						logMessage("FalconInstallWorkerUtil.readyPatch: Temporary Delete File operation failed.");
					}
				} 
				catch (Exception f) {
					logMessage("FalconInstallWorkerUtil.readyPatch Chown deleteStdOutAndStdError: met exception: " + f.getMessage());  
					f.printStackTrace();
				}
			}
		}
		return(patchOK);
	}

	/**
	 * Readies the patch as readyPatch(String,String) does; a jar that needs authentication posts with the LDAP coordinator's credentials.
	 */
	public boolean readyPatch(String jarPath, String falconRoot, LDAPConfig ldapConfig){
		PatchEngineImpl wrapper = patchEngineImplWrapper.get(jarPath);
		if(wrapper.isAuthRequired()){
			wrapper.setCredentialsProvider(ldapConfig.getCoordinatorUserName(), ldapConfig.getCoordinatorPassword());
		}
		return readyPatch(jarPath, falconRoot);
	}

	/**
	 * Returns the tag of the patch stored for the given path.
	 */
	public String getTagName(String item){
		String wwTag = item;
		wwTag = patchEngineImplWrapper.get(item).getTag();
		return(wwTag);
	}

	/**
	 * Creates config/JDBCPropertyBean.xml from the providerName in config/JDBCPropertyBean.properties
	 * when the XML file does not exist yet.
	 * Returns the path of the created file, or null if nothing was created.
	 */
	public String pre611JDBCWorkaround(String sHome){

        // get the xml file to create
        String sThisXMLFile = "JDBCPropertyBean.xml";
        // file needed to get database name from
        String sThisPropertiesFile = "JDBCPropertyBean.properties";
        // string to start (and end) of string
        String sThisStartPart = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><tables dbprovider=\"";
        String sThisEndPart = "\"></tables>";
        String sFullXMLFile = "";
        String sFullPropertiesFile = "";
        String sDBVal = "";
        logMessage("CheckDocuShareAction.pre611JDBCWorkaround: sHome: "+sHome);

        try {
			// get the directory to work with
            sFullXMLFile = sHome + File.separator + "config" + File.separator + sThisXMLFile;
            logMessage("CheckDocuShareAction.pre611JDBCWorkaround: sFullXMLFile >"+sFullXMLFile+"<");
            File file = new File(sFullXMLFile);
            if (file.exists()) {
                logMessage("CheckDocuShareAction.pre611JDBCWorkaround: XML file exists. No workaround needed, return now!" + sThisXMLFile);
                return(null);
            }
            else {
                sFullPropertiesFile = sHome + File.separator + "config" + File.separator + sThisPropertiesFile;
                Properties properties = new Properties();
               //new FileInputStream() to read properties file, note using a BufferedInputStream is faster
                FileInputStream inStream= new FileInputStream(new File(sFullPropertiesFile));
                properties.load(inStream);
                inStream.close();
                //read value 
               sDBVal = properties.getProperty("providerName");
               String fileContents = sThisStartPart + sDBVal + sThisEndPart;

               // parse to characters
               byte[] b = fileContents.getBytes();
                FileOutputStream fos = new FileOutputStream(file);
                // write the characters
                fos.write(b);
                fos.close();

            }

        }
        catch (Exception e) {
            System.out.println("CheckDocuShareAction.pre611JDBCWorkaround: met exception:" + e.getMessage());
            return(null);
        }   
        // return the file name for the calling method to remove if needed
        return(sFullXMLFile);

    }

    /**
     * Copies the temp log file to performPatch.log in the Falcon log directory
     */
	public void copyPatchEngineLogFile(String tempfile,String sRoot){// Initialise the falcon log directory
		String sFalconLogs = null;
		sFalconLogs = sRoot + File.separator + FalconPatchConstants.FALCON_LOG_FILE_PATH + File.separator;

		// Initialise the new falcon patchengine log file
		File patchengineLog = new File(sFalconLogs+"performPatch.log");
		// Initialise the patchengine for falcon log
		BufferedWriter destFile = null;
		try{
			destFile = new BufferedWriter(new FileWriter(patchengineLog));
		}
		catch (Exception e1){
			logMessage("PatchAction.copyPatchEngineLogFile: Could not find destination for log file copying -->" + patchengineLog);
			e1.printStackTrace();
		}
		// Now copy from the temp log to the falcon destination log

	   	try	{
			// Create buffered reader using our temp log file
			BufferedReader in = new BufferedReader(new FileReader(tempfile));
			// Create a string buffer
			StringBuffer strBuff = new StringBuffer();
			String line = null;
			while((line = in.readLine()) != null) {
				strBuff.append(line + "\n");
			}
			destFile.write(strBuff.toString());
			in.close();
			destFile.close();
		}
		catch (Exception e3){
			// Log any exceptions
			try{
				destFile.write("PatchAction.copyPatchEngineLogFile: copy log file " + tempfile + " failed. Exception:" + e3.getMessage());
				destFile.close();
			}
			catch (Exception e2){}
		}
	}

    protected void logMessage(String message){
		logger.log(Level.INFO,message);
    }
	
	
	/****************************GETTERS AND SETTERS*****************************************************************/

	public ArrayList<String> getInstallationPatchListOrdered() {
		return installationPatchListOrdered;
	}

	public void setInstallationPatchListOrdered(ArrayList<String> installationPatchListOrdered) {
		this.installationPatchListOrdered = installationPatchListOrdered;
	}

	public ArrayList<String> getCanNeverMeetRequirements() {
		return canNeverMeetRequirements;
	}

	public void setCanNeverMeetRequirements(ArrayList<String> canNeverMeetRequirements) {
		this.canNeverMeetRequirements = canNeverMeetRequirements;
	}



	
}
