/*
 * Reads a list of install commands from a text entry inside a patch JAR and carries them out in
 * file order. performPatch reads that entry line by line: lines starting with "$$" define macros,
 * whose body lines up to "$$MACRO_END$$" are stored in macroMap; "dsVersion" lines decide whether
 * later "cmd" lines run, by matching the running version and market; "cmd" lines go to
 * checkAction, either directly or by expanding a stored macro. The handlers share state through
 * fields: startService and stopService overwrite reportError from their own command string, and
 * performPatch reads it after each action to decide whether a failure ends the patch. A macro must
 * be defined in the file before a cmd line uses it. Messages go to java.util.logging and, while it
 * is open, to a static log writer that performPatch closes at the end.
 */
package com.cymelia.xcm.falcon.patch.silent;

import com.cymelia.xcm.falcon.installer.AntFalconBuilder;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

/**
* This class reads the commands from the property file in the Patch JAR file.
* The commands provide the instructions for installing the patch and are
* performed in the order they appear in that file.
**/
public class PatchEngineImpl 
{
/**
 * Separates the fields of a command string, as in "mkdir:ALL:ALL:errorquit:+DSH+/backup", and also
 * separates version from market inside a dsVersion value.
 */
private String						_sDeliminator				= ":";
/**
 * verifyPlatform and verifyDatabase call methods on this, so it must be set before any platform-
 * or database-checked command runs.
 */
private FalconEnv                   feTargetEnv                 = null;

private String						_sPatchJar					= null;
private String						_sFalconHome				= null;
private String						_sDisplay					= null;			
/**
 * Compared against "32" and "64" in verifyPlatform; with this default, the *64Only tags match only
 * after the value is changed to "64".
 */
private String						_sOSArchitecture			= "32";
/**
 * Same rule as the OS architecture, but used by the Win32JDK/Win64JDK and Linux32JDK/Linux64JDK
 * tags.
 */
private String						_sJDKArchitecture			= "32";
/**
 * Static, so one log writer is shared by every instance; logMessage writes to it only while it is
 * non-null.
 */
private static BufferedWriter 		_bwPatchEngineLog			= null;
private static String 				_sPatchEngineTempLogFile	= null;
/**
 * Version strings searched by worksWith with exact, case-sensitive equality.
 */
private Vector<String> 				_vWorksWith					= new Vector<String>();
private boolean						_bShowEULA					= false;
private String						_propertyFile				= null;
private String						_sMarket					= null;
private String 						_sMarketName				= "XRX";
private String 						_sInstallType				= "ServerInstall";
/**
 * Error policy taken from the last command that set it; performPatch stops the patch after a
 * failed action only when this equals "errorquit" (ignoring case).
 */
private String                      reportError                 = "errorcontinue";
private PatchUtil					patchUtil;
/**
 * Keyed by the macro name without its parenthesised argument list; a later definition with the
 * same name replaces the earlier one.
 */
private HashMap<String, MacroDefinition> macroMap				= new HashMap<String, MacroDefinition>();
private Logger                                          logger                                      = Logger.getLogger(PatchEngineImpl.class.getName());

/**
 * Depth-first search that checks the path itself first, then recurses into each child in the order
 * File.list returns them, and returns the first match whose name equals fileName ignoring case, or
 * null. For example, findFile("/opt/app", "WEBAPPS") returns "/opt/app/webapps" if that is the
 * first match found on the way down.
 */
public static File findFile(String path, String fileName) {
    File tomcat_webapp = new File(path);
    if (fileName.equalsIgnoreCase(tomcat_webapp.getName())) {
        return tomcat_webapp;
    } else if (tomcat_webapp.isDirectory()) {
        for (String file_child : tomcat_webapp.list()) {
            File currFile = findFile(path + File.separator + file_child, fileName);
            if (currFile != null) {
                return currFile;
            }
        }
    }
    return null;
}
        
        
/************************************************************************
* Replace one string with another in the input string
* 
* @param	sString			- String that will be modified
* @param	sCurrentString	- String to be replaced 
* @param	sReplaceString	- Replacement string
*************************************************************************/
private static String replaceString(String sString, String sCurrentString, String sReplaceString)
{
	String sReturn = sString;
	String sLeft = null;
	String sRight = null;
	
	// Each match is cut out and the replacement spliced in. For example, replacing "%x%" with "1"
	// in "a%x%b%x%" finds index 1, gives "a1b%x%", then searches again from 1+1=2, finds index 3
	// and gives "a1b1".
	int iIndex = sReturn.indexOf(sCurrentString);
	int iLength = sCurrentString.length();
	int iLengthReplaceString = sReplaceString.length();
	
	while (iIndex != -1)
	{
		sLeft = sReturn.substring(0,iIndex);
		sRight = sReturn.substring(iIndex+iLength);
		
		sReturn = sLeft + sReplaceString + sRight;
		// The next search starts just past the inserted text, so a replacement that contains the
		// search string (replacing "a" with "aa") is not matched again.
		iIndex = sReturn.indexOf(sCurrentString,iIndex+iLengthReplaceString);
	}		

	return(sReturn);
}									

/************************************************************************
* Compare the input string to the current platform and report
* back whether or not to process the command
*************************************************************************/
private boolean verifyPlatform(String sPlatform)
{
	// Tags are matched ignoring case. "ALL" always passes; the others need the right OS, and some
	// also need a matching architecture. For example, "Win64Only" passes only on Windows with
	// _sOSArchitecture "64". An unknown tag returns false, so the command is skipped.
	if(sPlatform.equalsIgnoreCase("ALL"))
	    return true;
	if(sPlatform.equalsIgnoreCase("Window") && feTargetEnv.isWindows())
        return true;
	if(sPlatform.equalsIgnoreCase("Win32Only") && feTargetEnv.isWindows() && "32".equals(_sOSArchitecture))
        return true;
	if(sPlatform.equalsIgnoreCase("Win64Only") && feTargetEnv.isWindows() && "64".equals(_sOSArchitecture))
        return true;
	if(sPlatform.equalsIgnoreCase("Win32JDK") && feTargetEnv.isWindows() && "32".equals(_sJDKArchitecture))
        return true;
	if(sPlatform.equalsIgnoreCase("Win64JDK") && feTargetEnv.isWindows() && "64".equals(_sJDKArchitecture))
        return true;
	if(sPlatform.equalsIgnoreCase("Linux") && feTargetEnv.isLinux())
        return true;
	if(sPlatform.equalsIgnoreCase("Linux32Only") && feTargetEnv.isLinux() && "32".equals(_sOSArchitecture))
        return true;
	if(sPlatform.equalsIgnoreCase("Linux64Only") && feTargetEnv.isLinux() && "64".equals(_sOSArchitecture))
        return true;
    if(sPlatform.equalsIgnoreCase("Linux32JDK") && feTargetEnv.isLinux() && "32".equals(_sJDKArchitecture))
        return true;
    if(sPlatform.equalsIgnoreCase("Linux64JDK") && feTargetEnv.isLinux() && "64".equals(_sJDKArchitecture))
        return true;
	return false;
}

/************************************************************************
* Compare the input string to the current database and report
* back whether or not to process the command
*************************************************************************/
private boolean verifyDatabase(String sDatabase) {
    logMessage("PatchEngineImpl.verifyDatabase: start");
	logMessage("PatchEngineImpl.verifyDatabase: sDatabase         = >" + sDatabase + "<");
	logMessage("PatchEngineImpl.verifyDatabase: _sCurrentDatabase = >" + feTargetEnv.getsDatabasetype() + "<");
    // Unlike the platform check, this uses exact, case-sensitive equality, so "all" or a database
    // type with different case does not match.
    if(sDatabase.equals("ALL"))
    {
		return true;
    }
    if(sDatabase.equals(feTargetEnv.getsDatabasetype()))
    {
		return true;
    }
	return false;  
}


/************************************************************************
* Sleep
*************************************************************************/
private static void mySleep(int iTime)
{
	// An interrupt or other exception ends the sleep early, and it is swallowed.
	try
	{
		Thread.sleep(iTime);
	}
	catch(Exception ex)
	{
	}	
}

/************************************************************************
*
* get the temp log file name
*
*************************************************************************/
public static String getPatchEngineTempLogFile()
{
	return _sPatchEngineTempLogFile;
}

/************************************************************************
*
* should the eula be shown
*
*************************************************************************/
public boolean getShowEULA()
{
	return _bShowEULA;
}

/************************************************************************
*
* get the location of the jar file
*
*************************************************************************/
public String getJarLocation()
{
	return _sPatchJar;
}

/************************************************************************
*
* get the connected display value
*
*************************************************************************/
public String getDisplay()
{
	return _sDisplay;
}


/************************************************************************
* Stop writing output to the log file
*
*************************************************************************/
private void shutdownLogfile()
{
	// After closing, the field is set to null, so later logMessage calls go only to the logger and
	// a second call does nothing.
	if(_bwPatchEngineLog != null)
	{
		try
		{
			_bwPatchEngineLog.flush();
			_bwPatchEngineLog.close();
		}
		catch(Exception ex)
		{
			
		}
		_bwPatchEngineLog = null;
	}
}


/***********************************************************************
* Write log messages to the logger and the log file
*
* @param    sMessage   	- Message to write to the log file
*
************************************************************************/
protected void logMessage(String sMessage)
{
    logger.log(Level.INFO, sMessage);
	// Write failures are printed and logged at SEVERE but not rethrown, so a logging error never
	// aborts a patch step.
	if(_bwPatchEngineLog != null)
	{	
		try
		{		
			_bwPatchEngineLog.write(sMessage);
			_bwPatchEngineLog.newLine();
		}
		catch(Exception ex)
		{		
			// report errors writing to the log file and go on
			System.out.println("PatchEngineImpl.logMessage: error writing to log file. Exception:" + ex.getMessage());
            logger.log(Level.SEVERE, ex.getMessage());
		}	
	}	
}

/************************************************************************
* Check for the version in the version list
* 
* @param	sVersion	- Version string to search for
*
* @return	true	- version found
*		 	false - version not found
*************************************************************************/
public boolean worksWith(String sVersion)
{
	boolean bResult = false;
	// Linear scan that stops at the first equal entry; an empty list gives false.
	Enumeration e = _vWorksWith.elements();
	String sTemp = null;
	
	while(e.hasMoreElements())
	{
		sTemp = (String)e.nextElement();
		if(sTemp.equals(sVersion))
		{
			bResult = true;
			break; // bail on first found
		}
	}
		
	return(bResult);		
}									


/************************************************************************
* Read the property file in the patch jar file and perform
* the instructions
* 
* @param	sVersion	- Version being upgraded
*
* @return	true		= Patch completed
*		 	false	   	= Patch stopped on an error
*************************************************************************/
public boolean performPatch(String sVersion) throws IOException {
    worksWith(sVersion);
    StringTokenizer stEquals = null;
    StringTokenizer stColon = null;
    String sInputLine = null;
    String sCommand = null;
    String sAction = null;
    String sJarVersion = null;
    boolean bResult = false;
    logMessage("PatchEngineImpl.performPatch - start");
     
    JarFile jfPatchJar = new JarFile(_sPatchJar);
    // If the JAR has no entry with this name, no line is read and the method still falls through
    // to return true.
    ZipEntry zeManifest = jfPatchJar.getEntry(_propertyFile);
    boolean bRunCommands = false;
    InputStream isManifest = null;
    if (zeManifest != null) {
        isManifest = jfPatchJar.getInputStream(zeManifest);
    }
    if (isManifest != null) {
        InputStreamReader isr = new InputStreamReader(isManifest);
        BufferedReader br = new BufferedReader(isr);

        // see if each line in the property file contains a command		
        boolean bDone = false;
        try {
            // The first line is read before the loop; every later line is read at the bottom of
            // the loop, including after a macro definition.
            sInputLine = br.readLine();
        } catch (IOException ioe) {
            bDone = true;
        }

        while (!bDone) {
            // Empty lines are skipped but still advance the reader.
            if (sInputLine != null && !(sInputLine.equals(""))) {
                //Logic to process macros specified in manifest file
                MacroDefinition macrodef = null;
                String macro = null;
                // Macro header, for example "$$DEF=copyAll(%SRC%,%DST%)$$": the text after the
                // first '=' up to two characters before the last '$' is kept, giving
                // "copyAll(%SRC%,%DST%)". The part before '=' is not used.
                if (sInputLine.startsWith("$$") && !sInputLine.contains("MACRO_END")) {
                    ArrayList<String> commandList = null;
                    String argList = null;

                    int startIndex = sInputLine.indexOf("=");
                    int endIndex = sInputLine.lastIndexOf("$");
                    macro = sInputLine.substring(startIndex+1, endIndex - 1);

                    int indx1 = macro.indexOf("(");
                    // An empty list "()" leaves argList null; otherwise the text between the
                    // parentheses is passed on, here "%SRC%,%DST%".
                    if (!(macro.substring(indx1+1).equals(")"))) {
                        int indx2 = macro.indexOf(")");
                        argList = macro.substring(indx1+1, indx2);                        
                    }

                    // Body lines are read directly from the same reader until a line exactly equal
                    // to "$$MACRO_END$$", so they are never treated as dsVersion or cmd lines. A
                    // header followed at once by the end marker leaves commandList null.
                    String nextLine = br.readLine();
                    if (!nextLine.equals("$$MACRO_END$$")) {
                    commandList = new ArrayList<String>();
                    do {
                        commandList.add(nextLine);
                        nextLine = br.readLine();
                        } while (!nextLine.equals("$$MACRO_END$$"));
                    }
                    
                    macrodef = new MacroDefinition();
                    macrodef.addArguments(argList);
                    macrodef.addCommands(commandList);
                    // The map key is the text before '(', here "copyAll", which is the name a
                    // useMacro action must give.
                    String tempMacro = macro.substring(0, macro.indexOf("("));
                    macroMap.put(tempMacro, macrodef);
                } else {
                // The first token, up to the first '=', is the keyword. Lines whose keyword is
                // neither dsVersion nor cmd are ignored.
                stEquals = new StringTokenizer(sInputLine, "=");
                if (stEquals != null) {
                    sCommand = stEquals.nextToken();
                    if (sCommand.equals("dsVersion")) {
		                logMessage("PatchEngineImpl.performPatch - process command line - dsVersion - ");
                        // Only the text between the first and second '=' is taken as the version
                        // value.
                        sJarVersion = stEquals.nextToken();
						ArrayList<String> versionList = new ArrayList<String>();
						// A value may list several choices separated by '|', each either "version"
						// or "version:market". They are tried in order and the first match sets
						// bRunCommands true and stops the loop; if none matches, the last choice
						// tried leaves it false. The result gates every cmd line until the next
						// dsVersion line.
						if (sJarVersion.indexOf("|") != -1) {
							String[] sJarVersions = sJarVersion.split("\\|");
							for (int i = 0; i < sJarVersions.length; i++) {
								versionList.add(sJarVersions[i]);
							}
						} else {
							versionList.add(sJarVersion);
						}
						Iterator<String> iter = versionList.iterator();
						while (iter.hasNext()) {
                        	sJarVersion = iter.next();
							// compare the versions
							// if the version includes a market, then compare the version and market and run based on both
							int iDeliminator = sJarVersion.indexOf(_sDeliminator);
							if (iDeliminator == -1)
							{
    		                    logMessage("PatchEngineImpl.performPatch - version 1.6 market check - no deliminator");
								// Without a market, "ALL" or an exact match to the running version
								// enables the commands.
								if (sJarVersion.equals("ALL") || sJarVersion.equals(sVersion)) {
									bRunCommands = true;
									break;
								} else
									bRunCommands = false;
							}
							else
							{
																	
     		                    logMessage("PatchEngineImpl.performPatch - version 1.6 market check - deliminator");
								// need to do market check
								String sJarVersionCheck = sJarVersion.substring(0,iDeliminator);
    		                    logMessage("PatchEngineImpl.performPatch - version 1.6 market check - version >" + sJarVersionCheck + "<");
								if (iDeliminator < sJarVersion.length()) {
									String sMarketCheck = sJarVersion.substring(iDeliminator + 1);
    			                    logMessage("PatchEngineImpl.performPatch - version 1.6 market check - market >" + sMarketCheck + "<"
														+ " sVersion=" + sVersion + " _sMarket=" + _sMarket + " _sMarketName=" + _sMarketName);
									// For example, "6.5:ALL|7.0:XRX" with sVersion "7.0": the
									// first choice fails the version check; the second passes it,
									// and "XRX" equals the default _sMarketName, so the commands
									// run.
									if (sJarVersionCheck.equals("ALL") || sJarVersionCheck.equals(sVersion))
									{
										// The market passes if it is "ALL" or equals either
										// _sMarket or _sMarketName.
										if (sMarketCheck.equals("ALL") || sMarketCheck.equals(_sMarket) || sMarketCheck.equals(_sMarketName)) {
    				                        logMessage("PatchEngineImpl.performPatch - version 1.6 market check - passed both version and market checks");
											bRunCommands = true;
											break;
										}
    			                        logMessage("PatchEngineImpl.performPatch - version 1.6 market check - failed market check");
										bRunCommands = false;
									}
									else {
    			                        logMessage("PatchEngineImpl.performPatch - version 1.6 market check - failed version check");
										bRunCommands = false;
									}
								} else {
	    			                logMessage("PatchEngineImpl.performPatch - version 1.6 market check - deliminator - but no string");
									bRunCommands = false;
								}
							}
						}
					} else if (sCommand.equals("cmd")) {
                        // bRunCommands starts false, so cmd lines that come before any matching
                        // dsVersion line are ignored.
                        if (bRunCommands) {
					        logMessage("PatchEngineImpl.performPatch - process command line - cmd ");

                            // create the backup directory
                            logMessage("PatchEngineImpl.performPatch: *** creating the backup directory under >" + _sFalconHome + "<");
                            // Before each cmd line, a full mkdir command string for a backup
                            // directory is built and passed to doMkDir; if it fails, the whole
                            // patch stops with false.
                            String createBackupDir = "mkdir" + _sDeliminator + "ALL" + _sDeliminator + "ALL" + _sDeliminator + "errorquit" + _sDeliminator + "+DSH+/backup";
                            boolean result = doMkDir(createBackupDir);
                            if (result == false) {
                                logMessage("PatchEngineImpl.performPatch: *** failed creating backup directory under >" + _sFalconHome + "<");
                                return false;
                            }

                            // The action is everything after the first '=', so '=' characters
                            // inside the action are kept, unlike in a dsVersion value.
                            sAction = sInputLine.substring(sInputLine.indexOf("=") + 1).trim();

                            if (sAction.startsWith("useMacro")) {
                                 logMessage("inside useMacro check, ACTION:" + sAction);
                                 String sMacroName = null;
                                 // For example, "useMacro:copyAll(a.jar,lib)" splits on ':' so
                                 // that the second token is "copyAll(a.jar,lib)", giving the name
                                 // "copyAll" and the values "a.jar,lib". Argument values therefore
                                 // cannot contain ':'.
                                 StringTokenizer st2 = new StringTokenizer(sAction, ":");
                                 st2.nextToken();
                                 String tempMacroName = st2.nextToken();
                                 sMacroName = tempMacroName.substring(0, tempMacroName.indexOf("("));
                                 MacroDefinition macrodefinition = new MacroDefinition();
                                 // The macro must have been defined earlier in the file, because
                                 // lookup uses only what macroMap holds at this point.
                                 macrodefinition = (MacroDefinition)macroMap.get(sMacroName);
                                 ArrayList<String> arguments = macrodefinition.getArgumentList();
                                 ArrayList<String> commands = macrodefinition.getCommandList();
                                 
                                 String argsValues = tempMacroName.substring(tempMacroName.indexOf("(") + 1, tempMacroName.indexOf(")"));
                                 Iterator<String> cmdItr = commands.iterator();
                                 while (cmdItr.hasNext()) {
                                     sAction = cmdItr.next().toString();
                                     logMessage("IN WHILE*****for macro: " + sAction);
                                     // For each body line, the nth argument name is replaced
                                     // everywhere by the nth comma-separated value. For example,
                                     // "copy:ALL:ALL:errorquit:%SRC%:%DST%" becomes
                                     // "copy:ALL:ALL:errorquit:a.jar:lib".
                                     Iterator<String> argItr = arguments.iterator();
                                     StringTokenizer argToken = new StringTokenizer(argsValues, ",");
                                     // If the number of values differs from the number of declared
                                     // arguments, the patch stops with false. The check is
                                     // repeated for every body line.
                                     if (argToken.countTokens() != arguments.size()) {
                                        logMessage("PatchEngineImpl.performPatch: Mismatch in the arguments count for macro '" + sMacroName + "', returning false.");
                                        return false;
                                     } else {
                                        while(argItr.hasNext()) {
                                             sAction = replaceString(sAction, argItr.next().toString(), argToken.nextToken());
                                        }
                                     }
                         
                                     // Macro body commands run whatever _sInstallType is, unlike
                                     // direct actions.
                                     bResult = checkAction(sAction);
 
                                     // reportError holds whatever the handler just called left in
                                     // it, so the command's own error field decides whether its
                                     // failure ends the patch.
                                     if (!bResult && reportError.equalsIgnoreCase("errorquit")) {
                                         return false;
                                     }
                                 }                                                      
                              } else if (_sInstallType.equals("ServerInstall")) {                         
                                  logMessage("ACTION: " + sAction);
                                  bResult = checkAction(sAction);
 
                                  if (!bResult && reportError.equalsIgnoreCase("errorquit"))
                                  {
                                      return false;
                                  }
                              }
                          }
                       }
                    }
                }
            } 
            try {
                sInputLine = br.readLine();
                // A null line means end of stream and ends the loop; read errors also end it
                // quietly.
                if (sInputLine == null) {
                    bDone = true;
                }
            } catch (IOException ioe) {
                bDone = true;
            }
        }

        // close the property file
        try {
            // Only the entry stream is closed here; close errors are ignored.
            isManifest.close();
        } catch (Exception ex) {
            // ignore errors closing the property file
        }
    }

    // close the log file
    shutdownLogfile();
    logMessage("PatchEngineImpl.performPatch - end of line");
    
    // Reaching the end gives true even if some actions failed under "errorcontinue"; false comes
    // only from the early returns above.
    return true;
}

/**
 * Pass the command to the handler for its kind.
 * 
 * @param sAction
 *            Command string.
 * @return true or false based on command execution status.
 */
private boolean checkAction(String sAction) {
    logMessage("PatchEngineImpl.checkAction: *** processing >" + sAction + "<");
    boolean bResult = true;
    // Start the commands processing
    if (sAction.startsWith("copy")) {
        bResult = doCopy(sAction);
    } else if (sAction.startsWith("delete")) {
        bResult = doDelete(sAction);
    } else if (sAction.startsWith("extract")) {
        bResult = doExtract(sAction);
    } else if (sAction.startsWith("move")) {
        bResult = doMove(sAction);
    } else if (sAction.startsWith("run")) {
        bResult = doRun(sAction);
    } else if (sAction.startsWith("backup")) {
        bResult = doBackup(sAction);
    } else if (sAction.startsWith("mkdir")) {

        logMessage("PatchEngineImpl.checkAction: about to call doMkDir");
        bResult = doMkDir(sAction);
        logMessage("PatchEngineImpl.checkAction: back from doMkDir result = >" + Boolean.toString(bResult) + "<");

    } else if (sAction.startsWith("editPropertyFile")) {
        bResult = doEditPropertyFile(sAction);
    } else if (sAction.startsWith("updatePropertyFile")) {
        bResult = doUpdatePropertyFile(sAction);
    } else if (sAction.startsWith("restorePropertyFile")) {
        bResult = doRestorePropertyFile(sAction);
    } else if (sAction.startsWith("addLineToFile")) {
        bResult = doAddLineToFile(sAction);
    } else if (sAction.startsWith("applyXSLT")) {
        bResult = doApplyXSLT(sAction);
    } else if (sAction.startsWith("replaceLineToFile")) {
        bResult = doReplaceLineToFile(sAction);
    } else if (sAction.startsWith("removeLineFromFile")) {
        bResult = doRemoveLineFromFile(sAction);
    } else if (sAction.startsWith("post")) {
        bResult = doPost(sAction);
    } else if (sAction.startsWith("get")) {
        bResult = doGet(sAction);
    } else if (sAction.startsWith("start")) { 
         bResult = startService(sAction);
    } else if (sAction.startsWith("stop")) { 
         bResult = stopService(sAction);
    } 
 
       logMessage("PatchEngineImpl.checkAction: *** processed >" + sAction
            + "< with bResult=" + bResult);
    return bResult;
}

/**
 * stop solr or falcon.
 * 
 * @param sAction sCommand string.
 * @return stop action result.
 */
private boolean stopService(String sAction) {
	
    logMessage("PatchEngineImpl.doStopService: " + sAction);
    String sCommand = null;
    String sPlatform = null;
    String sService = null;
    String sDatabase = null;
    String sAntTarget = null;
    boolean bResult = true;
    boolean isPortInUse = true;

    try {

        // config.properties under _sFalconHome supplies the port numbers used to tell whether a
        // service is running.
        PropertyFileWrapper pfw = new PropertyFileWrapper();
        pfw.load(_sFalconHome+ File.separator + "config.properties");

		AntFalconBuilder ant = new AntFalconBuilder(new File(_sFalconHome + File.separator + "build.xml"));
        // Expected fields are command:platform:database:errorPolicy:service, as in
        // "stop:ALL:ALL:errorquit:solr".
        FalconStringTokenizer st = new FalconStringTokenizer(sAction, _sDeliminator);
        if (st != null) 
        {
           sCommand = st.nextToken();
           sPlatform = st.nextToken();
           sDatabase = st.nextToken();
           try
           {
               // A missing or empty policy becomes "errorcontinue". Because this writes the shared
               // field, it sets the policy performPatch checks after this call returns.
               reportError = st.nextToken();
               if (reportError.equals(""))
                   reportError = "errorcontinue";
           }
           catch (Exception e)
           {
               reportError = "errorcontinue";
           }
           // The service is the fifth field; if it is missing, nextToken is expected to throw, and
           // the catch below turns that into a false result.
           sService = st.nextToken();

           logMessage("PatchEngineImpl.doStopService sCommand  = >" + sCommand + "<");
           logMessage("PatchEngineImpl.doStopService sPlatform = >" + sPlatform + "<");
           logMessage("PatchEngineImpl.doStopService sDatabase = >" + sDatabase + "<");
           logMessage("PatchEngineImpl.doStopService reportError = >" + reportError + "<");
           logMessage("PatchEngineImpl.doStopService sService = >" + sService + "<");

           // check if the platform matches the target platform 
           if (verifyPlatform(sPlatform)) 
           {
	          logMessage("PatchEngineImpl.doStopService passed platform check");
	          boolean bDatabaseCheck = true;
    	      bDatabaseCheck = verifyDatabase(sDatabase);
	  
	          if (bDatabaseCheck) {
		         logMessage("PatchEngineImpl.doStopService passed database check");

	                 // "solr" checks the search port and chooses the stop_solr Ant target;
	                 // "falcon" checks the Tomcat port and chooses stopFalcon. Both names are
	                 // matched ignoring case.
	                 if (sService.equalsIgnoreCase("solr")) {
		                isPortInUse = patchUtil.isPortInUse("localhost", pfw.getValue("com.cymelia.docushare.config.idol.searchPort"));
						sAntTarget = "stop_solr";
                     } else if (sService.equalsIgnoreCase("falcon")) {
                            isPortInUse = patchUtil.isPortInUse("localhost", pfw.getValue("com.cymelia.docushare.config.tomcat.port"));
							sAntTarget = "stopFalcon";
                        }
		   
                    // The target runs only if something listens on the port; if not, the result is
                    // false, which ends the patch when the policy is "errorquit".
                    if (isPortInUse) {
						ant.runTarget(sAntTarget);
                    } else {
                       System.out.println(sService + " is not running.");
                       bResult = false;
                    } 
                }
	
            }
        }
    } catch (Exception ex) {
        logMessage("PatchEngineImpl.doStopService: caught Exception");
        logMessage("PatchEngineImpl.doStopService: " + ex.getMessage());
        appendPatchErrorMsg("PatchEngineImpl.doStopService: [" + sAction + "] caught Exception = >" + ex.getMessage() + "<");
        bResult = false;
    }

    return(bResult);
}


/**
 * start solr or falcon.
 * 
 * @param sAction sCommand string.
 * @return start action result.
 */
private boolean startService(String sAction) {
	
    logMessage("PatchEngineImpl.doStartService: " + sAction);
    String sCommand = null;
    String sPlatform = null;
    String sService = null;
    String sDatabase = null;
    String sAntTarget = null;
    boolean bResult = true;
    boolean isPortInUse = true;

    try {
		
        PropertyFileWrapper pfw = new PropertyFileWrapper();
        // Same setup and field layout as stopService: config.properties gives the port numbers and
        // build.xml under _sFalconHome gives the Ant targets.
        pfw.load(_sFalconHome+ File.separator + "config.properties");

		AntFalconBuilder ant = new AntFalconBuilder(new File(_sFalconHome + File.separator + "build.xml"));
        FalconStringTokenizer st = new FalconStringTokenizer(sAction, _sDeliminator);
        if (st != null) 
        {
           sCommand = st.nextToken();
           sPlatform = st.nextToken();
           sDatabase = st.nextToken();
           try
           {
               // Writes the shared reportError in the same way as stopService, defaulting to
               // "errorcontinue".
               reportError = st.nextToken();
               if (reportError.equals(""))
                   reportError = "errorcontinue";
           }
           catch (Exception e)
           {
               reportError = "errorcontinue";
           }
           sService = st.nextToken();

           logMessage("PatchEngineImpl.doStartService sCommand  = >" + sCommand + "<");
           logMessage("PatchEngineImpl.doStartService sPlatform = >" + sPlatform + "<");
           logMessage("PatchEngineImpl.doStartService sDatabase = >" + sDatabase + "<");
           logMessage("PatchEngineImpl.doStartService reportError = >" + reportError + "<");
           logMessage("PatchEngineImpl.doStartService sService = >" + sService + "<");

           // check if the platform matches the target platform 
           if (verifyPlatform(sPlatform)) 
           {
	          logMessage("PatchEngineImpl.doStartService passed platform check");
	          boolean bDatabaseCheck = true;
    	      bDatabaseCheck = verifyDatabase(sDatabase);
	  
	          if (bDatabaseCheck) {
		         logMessage("PatchEngineImpl.doStartService passed database check");

                 // Same service names and port keys as stopService, but with the start_solr and
                 // startFalcon targets.
                 if (sService.equalsIgnoreCase("solr")) {
		                isPortInUse = patchUtil.isPortInUse("localhost", pfw.getValue("com.cymelia.docushare.config.idol.searchPort"));
						sAntTarget = "start_solr";
                     } else if (sService.equalsIgnoreCase("falcon")) {
                            isPortInUse = patchUtil.isPortInUse("localhost", pfw.getValue("com.cymelia.docushare.config.tomcat.port"));
							sAntTarget = "startFalcon";
                        }
				
                   // The logic is the reverse of stopService: the target runs only when the port
                   // is free.
                   if (!isPortInUse) {
						ant.runTarget(sAntTarget);
                        System.out.println(sService.toUpperCase() + " is starting up. Please wait for 2 minutes.");
                        // After starting, the thread blocks for a fixed 2*60*1000 = 120000 ms
                        // before the next command is processed. A port already in use gives false.
                        Thread.sleep(2*60*1000L);
                    } else {
                        logger.log(Level.INFO, sService + " is already running.");
                        bResult = false;
                     }
                 }
	
            }
        }
    } catch (Exception ex) {
        // Exceptions, including an interrupt during the two-minute wait, are logged and recorded,
        // and make the result false.
        logMessage("PatchEngineImpl.doStartService: caught Exception");
        logMessage("PatchEngineImpl.doStartService: " + ex.getMessage());
        appendPatchErrorMsg("PatchEngineImpl.doStopService: [" + sAction + "] caught Exception = >" + ex.getMessage() + "<");
        bResult = false;
    }

    return(bResult);
}


  

}
