package com.cymelia.xcm.patchengine.impl;
import com.cymelia.xcm.patchengine.ui.InstallerGUIUtil;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Scanner;
import java.util.StringTokenizer;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class PatchEngineImpl {
	/**
	 * private members
	 */
	private String			_sDeliminator		= ":";
	private String			_sPatchJar		= null;
	private String			_sFalconHome		= null;
	private String			_propertyFile		= null;
	private String			_sMarket		= null;
	private String			_sMarketName		= "XRX";
	private String			_sInstallType		= "ServerInstall";
	private String			reportError		= "errorcontinue";
	private InstallerGUIUtil	installerUtil;
	String				locale			= "en";
	private HashMap<String, MacroDefinition> macroMap	= new HashMap<>();

	public boolean performPatch(String sVersion) throws IOException {
		worksWith(sVersion);
		logMessage("PatchEngineImpl.performPatch - start");

		JarFile jarFile = new JarFile(_sPatchJar);
		ZipEntry entry = jarFile.getEntry(_propertyFile);
		boolean bVersionMatch = false;

		if (entry != null) {
			InputStream inputStream = jarFile.getInputStream(entry);
			if (inputStream != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				String	sLine	= null;
				boolean	bDone	= false;

				try {
					sLine = reader.readLine();
					if (sLine == null) {
						bDone = true;
					}
				} catch (IOException ioe) {
					bDone = true;
				}

				while (!bDone) {
					if (!sLine.equals("")) {
						if (sLine.startsWith("$$") && !sLine.contains("MACRO_END")) {
							// Macro definition "$$...=name(args)$$", its commands follow up to "$$MACRO_END$$".
							ArrayList commands = null;
							String sArguments = null;
							String sMacro = sLine.substring(sLine.indexOf("=") + 1, sLine.lastIndexOf("$") - 1);
							int iOpen = sMacro.indexOf("(");
							if (!sMacro.substring(iOpen + 1).equals(")")) {
								sArguments = sMacro.substring(iOpen + 1, sMacro.indexOf(")"));
							}
							String sCommandLine = reader.readLine();
							if (!sCommandLine.equals("$$MACRO_END$$")) {
								commands = new ArrayList<>();
								do {
									commands.add(sCommandLine);
									sCommandLine = reader.readLine();
								} while (!sCommandLine.equals("$$MACRO_END$$"));
							}
							MacroDefinition macroDef = new MacroDefinition();
							macroDef.addArguments(sArguments);
							macroDef.addCommands(commands);
							String sMacroName = sMacro.substring(0, sMacro.indexOf("("));
							macroMap.put(sMacroName, macroDef);
						} else {
							StringTokenizer st = new StringTokenizer(sLine, "=");
							if (st != null) {
								String sKey = st.nextToken();
								if (sKey.equals("dsVersion")) {
									logMessage("PatchEngineImpl.performPatch - process command line - dsVersion - ");
									String sValue = st.nextToken();
									ArrayList versions = new ArrayList<>();
									if (sValue.indexOf("|") != -1) {
										String[] sParts = sValue.split("\\|");
										for (int i = 0; i < sParts.length; i++) {
											versions.add(sParts[i]);
										}
									} else {
										versions.add(sValue);
									}

									// Each entry is either "version" or "version:market".
									Iterator it = versions.iterator();
									while (it.hasNext()) {
										String sEntry = (String) it.next();
										int iDelim = sEntry.indexOf(_sDeliminator);
										if (iDelim == -1) {
											logMessage("PatchEngineImpl.performPatch - version 1.6 market check - no deliminator");
											if (!sEntry.equals("ALL") && !sEntry.equals(sVersion)) {
												bVersionMatch = false;
												continue;
											}
											bVersionMatch = true;
											break;
										}
										logMessage("PatchEngineImpl.performPatch - version 1.6 market check - deliminator");
										String sEntryVersion = sEntry.substring(0, iDelim);
										logMessage("PatchEngineImpl.performPatch - version 1.6 market check - version >"
												+ sEntryVersion + "<");
										if (iDelim < sEntry.length()) {
											String sEntryMarket = sEntry.substring(iDelim + 1);
											logMessage("PatchEngineImpl.performPatch - version 1.6 market check - market >"
													+ sEntryMarket + "< sVersion=" + sVersion + " _sMarket=" + _sMarket
													+ " _sMarketName=" + _sMarketName);
											if (!sEntryVersion.equals("ALL") && !sEntryVersion.equals(sVersion)) {
												logMessage("PatchEngineImpl.performPatch - version 1.6 market check - failed version check");
												bVersionMatch = false;
												continue;
											}
											if (!sEntryMarket.equals("ALL") && !sEntryMarket.equals(_sMarket) && !sEntryMarket.equals(_sMarketName)) {
												logMessage("PatchEngineImpl.performPatch - version 1.6 market check - failed market check");
												bVersionMatch = false;
												continue;
											}
											logMessage("PatchEngineImpl.performPatch - version 1.6 market check - passed both version and market checks");
											bVersionMatch = true;
											break;
										}
										logMessage("PatchEngineImpl.performPatch - version 1.6 market check - deliminator - but no string");
										bVersionMatch = true;
									}
								} else if (sKey.equals("cmd") && bVersionMatch) {
									logMessage("PatchEngineImpl.performPatch - process command line - cmd ");
									logMessage("PatchEngineImpl.performPatch: *** creating the backup directory under >"
											+ _sFalconHome + "<");
									if (!doMkDir("mkdir:ALL:ALL:errorquit:<FalconHome>/backup")) {
										logMessage("PatchEngineImpl.performPatch: *** failed creating backup directory under >"
												+ _sFalconHome + "<");
										return false;
									}
									String sAction = sLine.substring(sLine.indexOf("=") + 1).trim();
									if (sAction.startsWith("useMacro")) {
										logMessage("inside useMacro check, ACTION:" + sAction);
										StringTokenizer stMacro = new StringTokenizer(sAction, ":");
										stMacro.nextToken();
										String sMacroCall = stMacro.nextToken();
										String sMacroName = sMacroCall.substring(0, sMacroCall.indexOf("("));
										MacroDefinition macroDef = new MacroDefinition();
										macroDef = macroMap.get(sMacroName);
										ArrayList argumentList = macroDef.getArgumentList();
										ArrayList commandList = macroDef.getCommandList();
										String sCallArguments = sMacroCall.substring(sMacroCall.indexOf("(") + 1, sMacroCall.indexOf(")"));

										for (String sMacroCommand : (ArrayList<String>) commandList) {
											String sMacroAction = sMacroCommand;
											logMessage("IN WHILE*****for macro: " + sMacroAction);
											Iterator itArguments = argumentList.iterator();
											StringTokenizer stValues = new StringTokenizer(sCallArguments, ",");
											if (stValues.countTokens() != argumentList.size()) {
												logMessage("PatchEngineImpl.performPatch: Mismatch in the arguments count for macro '"
														+ sMacroName + "', returning false.");
												return false;
											}
											// Substitute each argument name with the value given in the call.
											while (itArguments.hasNext()) {
												sMacroAction = replaceString(sMacroAction, (String) itArguments.next(),
														stValues.nextToken());
											}
											if (!checkAction(sMacroAction) && reportError.equalsIgnoreCase("errorquit")) {
												return false;
											}
										}
									} else if (_sInstallType.equals("ServerInstall")) {
										logMessage("ACTION: " + sAction);
										if (!checkAction(sAction) && reportError.equalsIgnoreCase("errorquit")) {
											return false;
										}
									}
								}
							}
						}
					}
					try {
						sLine = reader.readLine();
						if (sLine == null) {
							bDone = true;
						}
					} catch (IOException ioe) {
						bDone = true;
					}
				}
				try {
					inputStream.close();
				} catch (Exception e) {}
			}
		}
		shutdownLogfile();
		logMessage("PatchEngineImpl.performPatch - end of line");
		return true;
	}

	private boolean checkAction(String action) {
		logMessage("PatchEngineImpl.checkAction: *** processing >" + action + "<");
		boolean bResult = true;

		if (action.startsWith("copy")) {
			bResult = doCopy(action);
		}
		else if (action.startsWith("delete")) {
			bResult = doDelete(action);
		}
		else if (action.startsWith("extract")) {
			bResult = doExtract(action);;
		}
		else if (action.startsWith("move"))  {
			bResult = doMove(action);
		}
		else if (action.startsWith("run")) {
			bResult = doRun(action);
		}
		else if (action.startsWith("backup")) {
			bResult = doBackup(action);
		}
		else if (action.startsWith("mkdir")) {
			logMessage("PatchEngineImpl.checkAction: about to call doMkDir");
			bResult = doMkDir(action);
			logMessage("PatchEngineImpl.checkAction: back from doMkDir result = >" + Boolean.toString(bResult) + "<");
		}
		else if (action.startsWith("editPropertyFile")) {
			bResult = doEditPropertyFile(action);
		}
		else if (action.startsWith("updatePropertyFile")) {
			bResult = doUpdatePropertyFile(action);
		}
		else if (action.startsWith("restorePropertyFile")) {
			bResult = doRestorePropertyFile(action);
		}
		else if (action.startsWith("addLineToFile")) {
                   	bResult = doAddLineToFile(action);
		}
		else if (action.startsWith("applyXSLT")) {
                
                	bResult = doApplyXSLT(action);
		}
		else if (action.startsWith("replaceLineToFile")) {
                	bResult = doReplaceLineToFile(action);
		}
		else if (action.startsWith("removeLineFromFile")) {
                	bResult = doRemoveLineFromFile(action);
		}
		else if (action.startsWith("post")) {
                	bResult = doPost(action); 
		}
		else if (action.startsWith("get")) {
                	bResult = doGet(action);
		}
		else if (action.startsWith("start")) {
			bResult = startService(action);
		}
		else if (action.startsWith("stop")) {
			bResult = stopService(action);
		}
		logMessage("PatchEngineImpl.checkAction: *** processed >" + action + "< with bResult=" + bResult);
		return bResult;
	}

	private boolean stopService(String sAction) {
		logMessage("PatchEngineImpl.doStopService: " + sAction); 

		FalconStringTokenizer st		= null;
		String	sCommand			= null;
		String	sPlatform			= null;
		String	sDatabase			= null;
		String	sService			= null;
		AntBuilder builder			= null;
		String target = null;
		boolean bResult			= true;
		boolean checkPortIsBinded;
		try {
			PropertyFileWrapper config = new PropertyFileWrapper();
			String fileName = _sFalconHome + File.separator + "config.properties";
			config.load(fileName);

			// build.xml file
			File buildFile = new File(_sFalconHome + File.separator + "build.xml");
			builder = new AntBuilder(buildFile);			
			
			st = new FalconStringTokenizer(sAction, _sDeliminator);
			if (st != null) {
				sCommand	= st.nextToken();
				sPlatform	= st.nextToken();
				sDatabase	= st.nextToken();

				try {
				    	reportError = st.nextToken();
					if (reportError.equals("")) {
						reportError = "errorcontinue";
					}
				} catch (Exception exc) {
			         	reportError = "errorcontinue";
				}
				sService = st.nextToken();

				logMessage("PatchEngineImpl.doStopService sCommand  = >" + sCommand   + "<");
				logMessage("PatchEngineImpl.doStopService sPlatform = >" + sPlatform  + "<");
				logMessage("PatchEngineImpl.doStopService sDatabase = >" + sDatabase  + "<");
				logMessage("PatchEngineImpl.doStopService reportError = >" + reportError + "<");
				logMessage("PatchEngineImpl.doStopService sService = >" + sService + "<");

				if (verifyPlatform(sPlatform)) {
					logMessage("PatchEngineImpl.doStopService passed platform check");
					if (verifyDatabase(sDatabase)) {
						logMessage("PatchEngineImpl.doStopService passed database check");
						
						// Check service's port is in use in order to verify service is in running.
						if (sService.equalsIgnoreCase("solr")) { 
							checkPortIsBinded = installerUtil.isPortInUse("localhost", config.getValue("com.cymelia.docushare.config.idol.searchPort"));
							target = "stop_solr";
						} else if (sService.equalsIgnoreCase("falcon")) {
							checkPortIsBinded = installerUtil.isPortInUse("localhost", config.getValue("com.cymelia.docushare.config.tomcat.port"));
							target = "stopFalcon";
						} else {
							checkPortIsBinded = true;
						}

						// If port is in use, then call service target to stop the service.
						if (checkPortIsBinded) {
							builder.runTarget(target);	
						} else {
							System.out.println(sService + " is not running.");
							bResult = false;
						}

					}

				}

			}

		} catch (Exception e) {
			logMessage("PatchEngineImpl.doStopService: caught Exception");
			logMessage("PatchEngineImpl.doStopService: " + e.getMessage());
			appendPatchErrorMsg("PatchEngineImpl.doStopService: [" + sAction + "] caught Exception = >" + e.getMessage() + "<");
			bResult = false;
		}
		return bResult;
	} 
	
	private boolean startService(String sAction) {
		logMessage("PatchEngineImpl.doStartService: " + sAction); 

		FalconStringTokenizer st		= null;
		String	sCommand			= null;
		String	sPlatform			= null;
		String	sDatabase			= null;
		String	sService			= null;
		AntBuilder builder			= null;
		String target = null;
		boolean bResult			= true;
		boolean checkPortIsBinded;
		try {
			PropertyFileWrapper config = new PropertyFileWrapper();
			String fileName = _sFalconHome + File.separator + "config.properties";
			config.load(fileName);

			// build.xml file
			File buildFile = new File(_sFalconHome + File.separator + "build.xml");
			builder = new AntBuilder(buildFile);			
			
			st = new FalconStringTokenizer(sAction, _sDeliminator);
			if (st != null) {
				sCommand	= st.nextToken();
				sPlatform	= st.nextToken();
				sDatabase	= st.nextToken();

				try {
				    	reportError = st.nextToken();
					if (reportError.equals("")) {
						reportError = "errorcontinue";
					}
				} catch (Exception exc) {
			         	reportError = "errorcontinue";
				}
				sService = st.nextToken();

				logMessage("PatchEngineImpl.doStartService sCommand  = >" + sCommand   + "<");
				logMessage("PatchEngineImpl.doStartService sPlatform = >" + sPlatform  + "<");
				logMessage("PatchEngineImpl.doStartService sDatabase = >" + sDatabase  + "<");
				logMessage("PatchEngineImpl.doStartService reportError = >" + reportError + "<");
				logMessage("PatchEngineImpl.doStartService sService = >" + sService + "<");

				if (verifyPlatform(sPlatform)) {
					logMessage("PatchEngineImpl.doStartService passed platform check");
					if (verifyDatabase(sDatabase)) {
						logMessage("PatchEngineImpl.doStartService passed database check");
						
						// Check service's port is in use in order to verify service is in running.
						if (sService.equalsIgnoreCase("solr")) { 
							checkPortIsBinded = installerUtil.isPortInUse("localhost", config.getValue("com.cymelia.docushare.config.idol.searchPort"));
							target = "start_solr";
						} else if (sService.equalsIgnoreCase("falcon")) {
							checkPortIsBinded = installerUtil.isPortInUse("localhost", config.getValue("com.cymelia.docushare.config.tomcat.port"));
							target = "startFalcon";
						} else {
							checkPortIsBinded = true;
						}

						// If port is free, then call service target to start the service.
						if (!checkPortIsBinded) {
							builder.runTarget(target);	
							System.out.println(sService.toUpperCase() + " is starting up. Please wait for 2 minutes.");	
							Thread.sleep(120000);
						} else {
							System.out.println(sService + " is already running.");
							bResult = false;
						}

					}

				}

			}

		} catch (Exception e) {
			logMessage("PatchEngineImpl.doStartService: caught Exception");
			logMessage("PatchEngineImpl.doStartService: " + e.getMessage());
			appendPatchErrorMsg("PatchEngineImpl.doStopService: [" + sAction + "] caught Exception = >" + e.getMessage() + "<");
			bResult = false;
		}
		return bResult;
	} 

	private boolean doGet(String sAction) {
		return false;
	}

	private boolean doPost(String sAction) {
		logMessage("PatchEngineImpl.doPost: " + sAction); 

		FalconStringTokenizer st		= null;
		String	sCommand			= null;
		String	sPlatform			= null;
		String	sDatabase			= null;
		String	sUrl				= null;
		String	sDoc				= null;
		boolean bResult				= true;

		try {
			st = new FalconStringTokenizer(sAction, _sDeliminator);
			if (st != null) {
				sCommand	= st.nextToken();
				sPlatform	= st.nextToken();
				sDatabase	= st.nextToken();

				try {
				    	reportError = st.nextToken();
					if (reportError.equals("")) {
						reportError = "errorcontinue";
					}
				} catch (Exception exc) {
			         	reportError = "errorcontinue";
				}
				sUrl = st.nextToken();
				sDoc = st.nextToken();

				logMessage("PatchEngineImpl.doPost sCommand  = >" + sCommand   + "<");
				logMessage("PatchEngineImpl.doPost sPlatform = >" + sPlatform  + "<");
				logMessage("PatchEngineImpl.doPost sDatabase = >" + sDatabase  + "<");
				logMessage("PatchEngineImpl.doPost reportError = >" + reportError + "<");
				logMessage("PatchEngineImpl.doPost sUrl = >" + sUrl + "<");
				logMessage("PatchEngineImpl.doPost sDoc = >" + sDoc + "<");

				if (sUrl.startsWith("/")) {
					sUrl = getRootURL() + sUrl;
				} else {
					sUrl = getRootURL() + "/" + sUrl;
				}

				logMessage("PatchEngineImpl.doPost sUrl = >" + sUrl + "<");

				// Get authentication information from Terminal.
				Scanner keyboard = new Scanner(System.in);
				String usr, pwd;

				// Ask again until the server accepts the credentials.
				do {
					System.out.print("Username:");
					usr = keyboard.next();
					System.out.print("Password:");
					pwd = keyboard.next();
					
					setCredentialsProvider(usr, pwd);
				} while (!basicPostRequest(sUrl, sDoc, locale));
				keyboard.close();

			}

		} catch (Exception e) {
			logMessage("PatchEngineImpl.doPost: caught Exception");
			logMessage("PatchEngineImpl.doPost: " + e.getMessage());
			appendPatchErrorMsg("PatchEngineImpl.doPost: [" + sAction + "] caught Exception = >" + e.getMessage() + "<");
			bResult = false;
		}
		return bResult;
	} 
}
