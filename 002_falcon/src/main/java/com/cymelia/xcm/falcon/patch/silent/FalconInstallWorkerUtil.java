/*
 * Prepares and runs silent patch installs against a Falcon home directory. getFalconEnvironment
 * gathers OS, JRE and database facts plus backup and overwrite settings into a FalconEnv.
 * orderJarList wraps each selected jar in a PatchEngineImpl and reorders the jars so that a jar
 * needing later jars moves behind them; jars whose requirements no selection can meet are dropped.
 * readyPatch is then called once per ordered path: it supplies credentials and market, checks the
 * database for SQL-bearing patches, runs the patch and config update, and copies the engine log.
 * orderJarList must run first, because it builds the engine map that readyPatch and getTagName
 * read.
 */
package com.cymelia.xcm.falcon.patch.silent;

import com.google.inject.Inject;
import com.cymelia.xcm.falcon.installer.config.LDAPConfig;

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

public class FalconInstallWorkerUtil {
	
	/**
	 * Used only to read the Falcon version property from the config file in readyPatch.
	 */
	@Inject
	private PatchUtil guiUtil;
	
	@Inject
	private FalconEnvUtil falconEnvUtil;
	
	private Logger logger = Logger.getLogger(FalconInstallWorkerUtil.class.getName());
	/**
	 * Final install order, filled by orderJarList as the jar paths that survived ordering.
	 */
	private ArrayList<String> installationPatchListOrdered;
	/**
	 * Created lazily and never cleared by orderJarList, so rejected paths accumulate across calls
	 * on the same instance; stays null if nothing was ever rejected.
	 */
	private ArrayList<String> canNeverMeetRequirements;
	/**
	 * Maps each jar's File.toString() path to its engine; rebuilt on every orderJarList call and
	 * read by readyPatch and getTagName.
	 */
	private LinkedHashMap<String, PatchEngineImpl> patchEngineImplWrapper;
	
	/**
	 * Appended directly to falconHome in readyPatch with no separator added between them.
	 */
	final String falconConfigFilePath = FalconPatchConstants.FALCON_CONFIG_FILE_PATH;
	
	
	/**
	 * Of the values stored on the FalconEnv, only backup and overwrite are guarded; a failure in
	 * any falconEnvUtil call propagates to the caller.
	 */
	public FalconEnv getFalconEnvironment(String falconHome) throws IOException {
		
		FalconEnv falconEnv = new FalconEnv();
		
		// set OS
		falconEnv.setsOs(falconEnvUtil.getOSName());
		
		//set JRE Architecture
		falconEnv.setsJREArchitecture(falconEnvUtil.getJREArchitecture());
		
		//set OS Architecture
		falconEnv.setsOsArchitecture(falconEnvUtil.getOSArchitecture());
		
		// read from "storedProperties/falcon.properties" for the "falcon.patch.backup" and "falcon.patch.overwrite" entries
		Properties prop = new Properties();
		// If the resource is absent this stream is null, so load throws, the catch absorbs it, and
		// backup and overwrite are left unset.
		InputStream stream = FalconInstallWorkerUtil.class.getResourceAsStream("/storedProperties/falcon.properties");

		try {
			prop.load(stream);
			falconEnv.setBackup(prop.getProperty("falcon.patch.backup"));
			falconEnv.setOverWrite(prop.getProperty("falcon.patch.overwrite"));
		} catch (Exception e) {
			System.out
					.println("FalconInstallWorkerUtil.readyPatch: Could not load storedProperties file because of this exception "
							+ e.getMessage());
		}
		
		// set falcon database type
		falconEnv.setsDatabasetype(falconEnvUtil.getDatabaseType(falconHome));
				
		// set falcon IDOL bit
		falconEnv.setsIdolBit(falconEnvUtil.getIDOLbit(falconHome));
		
		return falconEnv;
	}
	

	public void orderJarList(String falconHome, LinkedHashMap<File, String> selectedJarFiles, FalconEnv falconEnv)
			throws IOException {
		
		// analyze the install ordering
		
		String sKey = null;
		// Caps the reorder loop: the post-increment test lets passes 0 through 10 run, so at most
		// eleven passes; if moves are still happening then, the current order is kept.
		int iTotalPasses = 0;
		boolean bCheckInstallOrder = true;
		// Holds the live count of jars still in the order; it shrinks when a jar is removed, so
		// later loops ignore the tail of sOrder.
		int iKeys = selectedJarFiles.size();
		String[] sOrder = new String[iKeys + 1];
		int iCount = 0;
		
		patchEngineImplWrapper = new LinkedHashMap<String, PatchEngineImpl>();
		
		// The initial order follows the map's iteration order, which for a LinkedHashMap is the
		// order the jars were selected.
		for (Map.Entry<File, String> entry : selectedJarFiles.entrySet()) {
			
			PatchEngineImpl patchEngine = new PatchEngineImpl(entry.getKey().toString(), falconHome, "", falconEnv);
			patchEngineImplWrapper.put(entry.getKey().toString(), patchEngine);
			sOrder[iCount++] = entry.getKey().toString();
			
		}
		
		logger.log(Level.INFO, "FalconInstallWorkerUtil.readyPatch: Original Install order is --> ");
		
		for (int j = 0; j < iKeys; j++) {
			
			logger.log(Level.INFO, "File -- " + Integer.toString(j + 1) + "-->" + sOrder[j] + "<");
			
		}
		
		logMessage("===============================================");
		
		// Each pass restarts from the first jar after any move or removal, because the shifts
		// change which jars count as "before" others.
		while (bCheckInstallOrder && iTotalPasses++ <= 10) {
			bCheckInstallOrder = false;
			for (int i = 0; i < iKeys; i++) {
				sKey = sOrder[i];
				logMessage("FalconInstallWorkerUtil.readyPatch: check on >" + sKey + "<");
				PatchEngineImpl pei = (PatchEngineImpl) patchEngineImplWrapper.get(sKey);
				// Jars without requirements are never moved or removed.
				if (pei.hasRequirements()) {
					logMessage("FalconInstallWorkerUtil.readyPatch: >" + sKey + "< has requirements");
					Vector vRequirements = pei.getRequirements();
					Enumeration eRequirements = vRequirements.elements();
					String sRequirement = null;
					while (eRequirements.hasMoreElements()) {
						sRequirement = (String) eRequirements.nextElement();
						logMessage("FalconInstallWorkerUtil.readyPatch: >" + sKey + "< requirement >"
								+ sRequirement + "<");
						// A requirement containing "|" is only logged as an alternative here;
						// deciding whether it is met is left to the engine.
						if (sRequirement.indexOf("|") != -1) {
							logMessage("FalconInstallWorkerUtil.readyPatch: >" + sKey + "< requirement >"
									+ sRequirement + "< is an OR");
						}
					}
					if (pei.requirementsMet()) {
						logMessage("FalconInstallWorkerUtil.readyPatch: >" + sKey + "< requirements met");
					} else {
						logMessage("FalconInstallWorkerUtil.readyPatch: >" + sKey
								+ "< requirements not met - checking other selections");
						logMessage("FalconInstallWorkerUtil.readyPatch: >" + sKey
								+ "< first check on patches installed first");
						// Builds the tags of every jar ahead of position i, to test whether
						// installing those first satisfies what this jar still lacks.
						Vector vNew = new Vector();
						for (int j = 0; j < i; j++) {
							PatchEngineImpl peiTemp = (PatchEngineImpl) patchEngineImplWrapper.get(sOrder[j]);
							String sTemp = peiTemp.getTag();
							logMessage("FalconInstallWorkerUtil.readyPatch: Adding where j is " + j + " and i is"
									+ i + "from >" + sTemp + "<");
							vNew.add(sTemp);
						}
						if (vNew.isEmpty()) {
							logMessage("FalconInstallWorkerUtil.readyPatch: test vector is empty");
						} else {
							logMessage("FalconInstallWorkerUtil.readyPatch: test vector contains");
						}
						Enumeration<String> eNew = vNew.elements();
						String sNew = null;
						while (eNew.hasMoreElements()) {
							sNew = (String) eNew.nextElement();
							logMessage("FalconInstallWorkerUtil.readyPatch:       >" + sNew + "<");
						}
						if (pei.meetsUnmetRequirements(vNew) == false) {
							logMessage("FalconInstallWorkerUtil.readyPatch: >" + sKey
									+ "< patched installed first will not meet requirements");
							// so patched installed first will not work.
							logMessage("FalconInstallWorkerUtil.readyPatch: >" + sKey
									+ "< check on patches installed later");
							// Adds the tags of every jar after position i, so vNew now holds all
							// other selected jars.
							for (int j = i + 1; j < iKeys; j++) {
								PatchEngineImpl peiTemp = (PatchEngineImpl) patchEngineImplWrapper.get(sOrder[j]);
								String sTemp = peiTemp.getTag();
								logMessage("FalconInstallWorkerUtil.readyPatch: adding >" + sTemp + "<");
								vNew.add(sTemp);
							}
							if (vNew.isEmpty()) {
								logMessage("FalconInstallWorkerUtil.readyPatch: test vector is empty");
							} else {
								logMessage("FalconInstallWorkerUtil.readyPatch: test vector contains");
							}
							while (eNew.hasMoreElements()) {
								sNew = (String) eNew.nextElement();
								logMessage("FalconInstallWorkerUtil.readyPatch:       >" + sNew + "<");
							}
							// Example: with order [A, B, C], if B fails with A alone but passes
							// with A and C, B is moved to the end giving [A, C, B], and the pass
							// restarts.
							if (pei.meetsUnmetRequirements(vNew) == true) {
								logMessage("FalconInstallWorkerUtil.readyPatch: >" + sKey
										+ "< patched installed first and later will meet requirements");
								// update install order and reset
								logMessage("FalconInstallWorkerUtil.readyPatch: >" + sKey
										+ "< time to update the install order and restart check");
								String sTemp = sKey;
								// Shifts the following jars left by one so the current jar can
								// take the last live slot.
								for (int j = i; j < (iKeys - 1); j++) {
									sOrder[j] = sOrder[j + 1];
								}
								sOrder[iKeys - 1] = sTemp;
								bCheckInstallOrder = true;
								logMessage("FalconInstallWorkerUtil.readyPatch: the current install order is:");
								for (int j = 0; j < iKeys; j++) {
									logMessage("FalconInstallWorkerUtil.readyPatch:       "
											+ Integer.toString(j) + "->" + sOrder[j] + "<");
								}
								logMessage("FalconInstallWorkerUtil.readyPatch: >" + sKey
										+ "< break to restart check");
								break;
							}else{
								// neither where's will work so must not include the patch
								logMessage("FalconInstallWorkerUtil.readyPatch: >" + sKey + "< patched installed later also will not meet requirements. This patch can not be installed.");								
								// Example: with order [A, B, C], if B fails even with A and C, it
								// is recorded here, the order becomes [A, C], and iKeys drops to
								// 2.
								if (canNeverMeetRequirements == null) {
									canNeverMeetRequirements = new ArrayList<String>();
								}
								canNeverMeetRequirements.add(sKey);
								
								logMessage("FalconInstallWorkerUtil.readyPatch: >Removing "+sKey+" from the list");
								for (int j = i; j < (iKeys - 1); j++) {
									sOrder[j] = sOrder[j + 1];
								}
								// Shrinking iKeys hides the leftover copy in the old last slot
								// from every later loop and from the final list.
								iKeys--;
								bCheckInstallOrder = true;
								logMessage("FalconInstallWorkerUtil.readyPatch: the current install order is:");
								for (int j = 0; j < iKeys; j++) {
									logMessage("FalconInstallWorkerUtil.readyPatch:       "
											+ Integer.toString(j) + "->" + sOrder[j] + "<");
								}
								logMessage("FalconInstallWorkerUtil.readyPatch: >" + sKey
										+ "< break to restart check");
								break;							
								
							}
						} else {
							logMessage("FalconInstallWorkerUtil.readyPatch: >" + sKey
									+ "< patches installed first will meet requirements");
						}
					}
				}
			}
		}
		logMessage("===============================================");
		// Install in order
		installationPatchListOrdered = new ArrayList<String>();
		logMessage("FalconInstallWorkerUtil.readyPatch: Final install order is:");
		for (int j = 0; j < iKeys; j++) {
			logMessage("FalconInstallWorkerUtil.readyPatch:       " + Integer.toString(j) + "->" + sOrder[j] + "<");
			installationPatchListOrdered.add(sOrder[j]);
		}
		logMessage("===============================================");	
		
		setInstallationPatchListOrdered(installationPatchListOrdered);			
		// Only stored when at least one jar has ever been rejected, so the getter can return null.
		if (canNeverMeetRequirements!=null){
			setCanNeverMeetRequirements(canNeverMeetRequirements);
		}
		
		
		
	}

	
	/**
	 * Returns false on a database connection failure, a failed patch, a failed config update, or
	 * an IOException while patching; an IOException during the SQL check is only logged and the
	 * install continues.
	 */
	public boolean readyPatch(String currentInstallationPatch, String falconHome, LDAPConfig ldapConfig){
		
		boolean bSuccess = true;
		// The argument must be a path key from the last orderJarList run, or pei is null and the
		// next line throws.
		PatchEngineImpl pei = patchEngineImplWrapper.get(currentInstallationPatch);
		
		pei.getFeTargetEnv().setsInstallType(falconEnvUtil.getInstallType(currentInstallationPatch));
		
		// Coordinator credentials are read from ldapConfig only when the engine reports that
		// authentication is needed.
		if (pei.isAuthRequired()) {
			String username = ldapConfig.getCoordinatorUserName();
			String password = ldapConfig.getCoordinatorPassword();
			pei.setCredentialsProvider(username, password);
		}
		
		logMessage("FalconInstallWorkerUtil.readyPatch: now installing " + currentInstallationPatch);
		// retrieve the current market from the MarketInfo bean,
		// and pass on to the PatchEngineImpl
		try {
			// Market setup is optional: any failure is logged, and the patch proceeds without a
			// market.
			MarketInfo miMarket = MarketInfo.getMarketInfo();
			if (miMarket != null) {
				Market market = miMarket.getMarket();
				if (market != null) {
					pei.setMarket(market.getName());
				}
			}
		} catch (Exception e) {
			logMessage("FalconInstallWorkerUtil.readyPatch: caught exception trying to set market"
					+ e.getMessage());
		}

		
		File falconConfigFile = new File(falconHome + falconConfigFilePath);
		String sCurrentVersion = guiUtil.getFalconConfigFileProperty(falconConfigFile,FalconPatchConstants.VERSION_CONFIG_PROPERTY);
		logMessage("FalconInstallWorkerUtil.readyPatch: checking of jar working with Falcon version " + sCurrentVersion);
		String sEffectiveServer = pei.getEffectiveServer();
		String sEffectivePack = pei.getEffectivePack();
		logMessage("FalconInstallWorkerUtil.readyPatch: effective server = " + sEffectiveServer);
		logMessage("FalconInstallWorkerUtil.readyPatch: effective pack   = " + sEffectivePack);
		
		// Only installs whose type is not PATCH_PACK are checked for SQL commands; pack installs
		// skip the database check entirely.
		if (!pei.getFeTargetEnv().getsInstallType().equalsIgnoreCase(
				FalconPatchConstants.PATCH_PACK)) {
			logMessage("FalconInstallWorkerUtil.readyPatch: check for sql commands");
			try {
				if (!pei.containsSQLCommands(sEffectiveServer)) {
					logMessage("FalconInstallWorkerUtil.readyPatch: no sql commands");
				} else {
					logMessage("FalconInstallWorkerUtil.readyPatch: sql commands - try database");
					// Returns before patching, so neither the log copy nor the JDBC file cleanup
					// below runs on this path.
					if (!pei.canConnectToDatabase()) {
						bSuccess = false;
						logMessage("FalconInstallWorkerUtil.readyPatch: Could not connect to database");
						return bSuccess;
					}
				}
			} catch (IOException ioe) {
				logMessage("FalconInstallWorkerUtil.readyPatch: problem reading control file for sql statements");
			}
		} else {
			logMessage("FalconInstallWorkerUtil.readyPatch: upgrader patch - not checking for sql commands");
		}
		
		logMessage("FalconInstallWorkerUtil.readyPatch: performing patch");
		boolean bResult = false;
		// Run before performPatch so the JDBC XML file exists during the patch; a non-null result
		// is a file this method created and must delete afterwards.
		String sPre611JDBCWR = pre611JDBCWorkaround(falconHome);
		try {
			logMessage("FalconInstallWorkerUtil.readyPatch: already set falcon root to "+pei.getCurrentFalconRoot());
			logMessage("FalconInstallWorkerUtil.readyPatch: Ready! Calling perform Patch!");
			// Patches are performed against the effective server read above, not against the
			// version from the config file, which is only logged.
			bResult = pei.performPatch(sEffectiveServer);
			if (bResult) {
				logMessage("FalconInstallWorkerUtil.readyPatch: patch success - update config files");
				// updateConfigFiles() only runs when performPatch() succeeded
				bResult = pei.updateConfigFiles();
				if (bResult) {
					logMessage("FalconInstallWorkerUtil.readyPatch: update config success");
				} else {
					logMessage("FalconInstallWorkerUtil.readyPatch: update config failure");
					bSuccess = false;
				}

			} else {
				logMessage("FalconInstallWorkerUtil.readyPatch: as patch failed do not update config files");
				bSuccess = false;
			}
		} catch (IOException ioe) {
			logMessage("FalconInstallWorkerUtil.readyPatch: problem reading control file for patching action");
			bSuccess = false;
		}

		// Runs whether the patch succeeded or failed, copying the engine's temporary log into the
		// Falcon log folder.
		copyPatchEngineLogFile(PatchEngineImpl.getPatchEngineTempLogFile(), falconHome);
		
		// If pre611JDBCWorkaround is successful, make sure we delete the temporary JDBC XML file.
		if (sPre611JDBCWR!=null && sPre611JDBCWR.length()>1){
			try{
					File file = new File(sPre611JDBCWR);
					 
						if (file.delete()) {
							logMessage(file.getName() + " deleted successfully");
						} else {
							logMessage("FalconInstallWorkerUtil.readyPatch: Temporary Delete File operation failed.");
						}
					}catch(Exception e){
						logMessage("FalconInstallWorkerUtil.readyPatch Chown deleteStdOutAndStdError: met exception: " + e.getMessage());
					e.printStackTrace();
				}
		
		}

		return bSuccess;
		
	}
	
	/**
	 * Requires the path to be a key from the last orderJarList run; the initial value of tag is
	 * always replaced by the engine's tag.
	 */
	public String getTagName(String currentInstallationPatch){
		String tag = currentInstallationPatch;
		PatchEngineImpl pei = (PatchEngineImpl) patchEngineImplWrapper.get(currentInstallationPatch);
		tag = pei.getTag();
		return tag;
	}
	

	/**
	 * Creates config/JDBCPropertyBean.xml from the providerName in JDBCPropertyBean.properties
	 * when the XML is missing. It returns that file's path so the caller can delete it, or null
	 * when no file was created or an error occurred.
	 */
	public String pre611JDBCWorkaround(String sFalconHome) {
		String sConfigXMLFile = "JDBCPropertyBean.xml";
		String sConfigPropFile = "JDBCPropertyBean.properties";
		String sXMLStart = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><tables dbprovider=\"";
		String sXMLEnd = "\"></tables>";

		logMessage("CheckDocuShareAction.pre611JDBCWorkaround: sHome: " + sFalconHome);

		try {

			String sFullXMLFile = sFalconHome + File.separator + "config" + File.separator + sConfigXMLFile;
			logMessage("CheckDocuShareAction.pre611JDBCWorkaround: sFullXMLFile >" + sFullXMLFile
					+ "<");

			File fConfigXMLFile = new File(sFullXMLFile);
			// An existing XML file is left untouched, and null tells readyPatch there is nothing
			// to delete.
			if (fConfigXMLFile.exists()) {
				logMessage("CheckDocuShareAction.pre611JDBCWorkaround: XML file exists. No workaround needed, return now!"
						+ sConfigXMLFile);
				return null;
			}

			String sFullPropFile = sFalconHome + File.separator + "config" + File.separator + sConfigPropFile;

			Properties valueMap = new Properties();

			FileInputStream is = new FileInputStream(new File(sFullPropFile));
			valueMap.load(is);
			is.close();

			// If providerName is absent, getProperty returns null and string concatenation writes
			// the text "null" into the attribute.
			String sProviderName = (String) valueMap.getProperty("providerName");
			// Example: providerName "X" produces the header, then <tables dbprovider="X">, then
			// </tables>.
			String sOutXML = sXMLStart + sProviderName + sXMLEnd;
			byte[] buf = sOutXML.getBytes();
			FileOutputStream fOutXML = new FileOutputStream(fConfigXMLFile);
			fOutXML.write(buf);
			fOutXML.close();

			return sFullXMLFile;

		} catch (Exception e) {
			System.out.println("CheckDocuShareAction.pre611JDBCWorkaround: met exception:" + e.getMessage());
			return null;
		}
	}

	
	/**
	 * Overwrites performPatch.log under the Falcon log folder with the contents of the file at
	 * path.
	 */
	public void copyPatchEngineLogFile(String path, String falconRoot) {
		File destFile = new File(falconRoot + File.separator
				+ FalconPatchConstants.FALCON_LOG_FILE_PATH + File.separator + "performPatch.log");
		BufferedWriter outStream = null;
		try {
			// On failure outStream stays null, so the writes below throw, and the inner catch
			// swallows that.
			outStream = new BufferedWriter(new FileWriter(destFile));
		} catch (Exception e1) {
			logMessage("PatchAction.copyPatchEngineLogFile: Could not find destination for log file copying -->"
					+ destFile);
			e1.printStackTrace();
		}
		try {
			// Lines are rejoined with "\n", so the copy uses that line ending whatever the source
			// used.
			BufferedReader br = new BufferedReader(new FileReader(path));
			StringBuffer buffer = new StringBuffer();
			String line;
			while ((line = br.readLine()) != null) {
				buffer.append(line + "\n");
			}
			outStream.write(buffer.toString());
			br.close();
			outStream.close();
		} catch (Exception e) {
			// If reading or copying fails, a one-line failure note is written to the destination
			// instead, and any error while writing it is ignored.
			try {
				outStream.write("PatchAction.copyPatchEngineLogFile: copy log file " + path
						+ " failed. Exception:" + e.getMessage());
			} catch (Exception lse) {
			}
		}
	}
	
	
	/**
	 * All progress messages go to this class's java.util.logging logger at INFO level.
	 */
	protected void logMessage(String sMessage) {		
		logger.log(Level.INFO, sMessage);
	}


	public ArrayList<String> getInstallationPatchListOrdered() {
		return installationPatchListOrdered;
	}


	public void setInstallationPatchListOrdered(
			ArrayList<String> installationPatchListOrdered) {
		this.installationPatchListOrdered = installationPatchListOrdered;
	}


	/**
	 * Returns null if no jar has ever been rejected on this instance.
	 */
	public ArrayList<String> getCanNeverMeetRequirements() {
		return canNeverMeetRequirements;
	}


	public void setCanNeverMeetRequirements(ArrayList<String> canNeverMeetRequirements) {
		this.canNeverMeetRequirements = canNeverMeetRequirements;
	}

	
}
