package com.cymelia.xcm.patchengine.impl;

import com.cymelia.xcm.patchengine.ui.FalconEnv;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * This file is an excerpt of the PatchEngineImpl class. It holds the code that runs
 * external commands, expands command-line variables and falcon root paths, checks
 * platform and database, locates files, and handles the log file.
 * Members used here but declared elsewhere in the class:
 *   public void setTargetFalconRoot(String s)
 *   public void setCurrentFalconRoot(String s)
 *   public void setFalconRoot(String s)
 */
public class PatchEngineImpl 
{

	// Separates the fields of a command line from one another.
	private String _sDeliminator		= ":";
	
	// Things that we figure out as we go...
	private FalconEnv feTargetEnv		= null;
	private String _sLanguageTag		= null;
	
	//Replaceable variables and their values.
	//We go through these one by one, and replace anything in a command line that
	//matches a variable with its value.
	private Hashtable _htVariables 		= null;
	
	private String _sPatchJar			= null;
	private String _sTempDir			= null;
	private String _sFalconHome			= null;
	private String _sDisplay			= null;
	
	//The current and target falcon roots both start out as FALCON_ROOT.
	//When switching is on, the current root in a command line is replaced by the target root.
	private String _sTargetFalconRoot = FalconPatchConstants.FALCON_ROOT;
	private String _sCurrentFalconRoot = FalconPatchConstants.FALCON_ROOT;
	private boolean _bSwitchFalconRoot = false;
	
	//OS and JDK architecture, used by verifyPlatform to decide whether a command
	// may run on this system. Both are 32 by default.
	private String _sOSArchitecture = "32";
	private String _sJDKArchitecture = "32";	

	private static BufferedWriter _bwPatchEngineLog = null;

	private static String _sPatchEngineTempLogFile = null;

	private Vector<String> _vWorksWith = null;
	
	private boolean _bShowEULA = false;
	
	private Vector _vOSLocales = null;
	
	private int _iReturnCode = 0;
	private String reportError = "errorcontinue";
	
	String scanServicesRoot = "ScanServices";

	private Logger logger = Logger.getLogger("falconPatchEngine.logs"); 
	
	private boolean gatherOSLocales()
	{
		//For Windows we ignore the locales
		if (feTargetEnv.isWindows()) {
			return true;
		}
		
		//Confirm we can write to temp
		File checkFile = new File(_sTempDir);
		if (checkFile.canWrite() == false) {
			logMessage("PatchEngineImpl.gatherOSLocales: can not write to the temp dir >" + _sTempDir + "<");
			return false;
		}

		String sTempFileTail = "oslocales.txt";
		String sTempFile = _sTempDir + File.separator + sTempFileTail;
		File fTempFile = new File(sTempFile);
	
		if (fTempFile.exists())	{
			logMessage("PatchEngineImpl.gatherOSLocales: temp output file exists - delete");
			System.gc();
			if (!fTempFile.delete()) {
				logMessage("PatchEngineImpl.gatherOSLocales: temp output file delete failed");
				return false;
			}
			mySleep(1000);
		}
		
		String sOSCommand = "locale -a > " + sTempFile;
		String sCommandShellFileTail = "runit.sh";
		String sCommandShellFile = _sTempDir + File.separator + sCommandShellFileTail;
		String sCommandLine = "/bin/sh " + sCommandShellFile;

        try
        {
        	FileOutputStream fos = new FileOutputStream(sCommandShellFile);
        	OutputStreamWriter osw = new OutputStreamWriter(fos);
        	BufferedWriter bw = new BufferedWriter(osw);
        	bw.write(sOSCommand); bw.newLine();	bw.write(" "); 	bw.newLine();
			bw.flush();
			bw.close();
        }
        catch (Exception e)
        {
        }

        logMessage("PatchEngineImpl.gatherOSLocales: sCommandLine = >" + sCommandLine + "<");

        String sName = "OSLocales";

		ProcessRunner pr = new ProcessRunner(sCommandLine, null, sName, _sTempDir, _sTempDir, true, "", "");
		pr.start();

		logMessage("PatchEngineImpl.gatherOSLocales: Installer started polling");

		//This will poll the process. This will continue polling until it has either completed
		//successfully or failed.
		while (pr.isAlive()) {
			mySleep(1000);
		}
		
		_iReturnCode = pr.returnCode();
		
		logMessage("PatchEngineImpl.gatherOSLocales: Installer finished polling");
		
        FileInputStream fIn = null;
        InputStreamReader fInRead = null;
        BufferedReader bInRead = null;
		boolean bEOF = false;

		String sLocale = null;
		String sTempOutput = sTempFile;

		//Read in the individual locales
		try
		{
			fIn		= new FileInputStream(sTempOutput);
			fInRead	= new InputStreamReader(fIn);
            bInRead = new BufferedReader(fInRead);
		}
		catch (Exception e)
		{
			return false;
		}

		_vOSLocales = new Vector();
		
		try {
			sLocale = bInRead.readLine();
			if (sLocale == null) {
				bEOF = true;
			}
			else {
				sLocale = sLocale.toLowerCase();
			}
			
		} catch (IOException ioe) {
			bEOF = true;
		}
		
		while (bEOF == false)
		{
			_vOSLocales.add(sLocale);

			try {
				sLocale = bInRead.readLine();
				if (sLocale == null) {
					bEOF = true;
				}
				else {
					sLocale = sLocale.toLowerCase();
				}
			} catch (IOException ioe) {
				bEOF = true;
			}
		}

		try { fIn.close(); } catch (Exception e) {}

		return true;
	}

	private boolean doRun(String sCommandLineDetails)
	{
		logMessage("PatchEngineImpl.doRun: " + sCommandLineDetails);
		
		String sCommandLine		= null;
		String sActualCommand	= null;
		String sPlatform		= null;
		String sDatabase		= null;
		String sRun				= null;
		String sWorkingDir		= null;
		String sOutputDir		= null;
		String sRunIfDefaultLocale = null;
		String sName			= "PatchEngine";
		String sRunNeedGood		= "false";
		String sNeedGoodInfo	= "";
		String sNeedBadInfo	= "";
		String successString	= "";
		String failureString	= "";
		boolean bCommand		= true;

		try
		{
			FalconStringTokenizer ft = new FalconStringTokenizer(sCommandLineDetails, _sDeliminator);

			if (ft != null)
			{
				sActualCommand	= ft.nextToken();
				sPlatform		= ft.nextToken();
				sDatabase		= ft.nextToken();

				//its possible this isnt there, so lets try it but not bawl if it isnt
				try
				{
					reportError	= ft.nextToken();
					//a blank value falls back to the default
					if(reportError.equals(""))
							reportError = "errorcontinue";
				}
				catch (Exception e)
				{
					reportError = "errorcontinue";
				}

				sRun			= ft.nextToken();
				sWorkingDir		= ft.nextToken();
				sOutputDir		= ft.nextToken();
				
				try
				{
					sRunIfDefaultLocale	= ft.nextToken();
					//a blank value falls back to the default
					if(sRunIfDefaultLocale.equals(""))
						sRunIfDefaultLocale = "false";
				}
				catch (Exception e)
				{
					sRunIfDefaultLocale = "false";
				}

				//its possible this isnt there, so lets try it but not bawl if it isnt
				try
				{
					successString	= ft.nextToken();
				}
				catch (Exception e)
				{
					successString = "";
				}

				//its possible this isnt there, so lets try it but not bawl if it isnt
				try
				{
					failureString	= ft.nextToken();
				}
				catch (Exception e)
				{
					failureString = "";
				}
				
				logMessage("PatchEngineImpl.doRun sCommand    = >" + sActualCommand + "<");
				logMessage("PatchEngineImpl.doRun sPlatform   = >" + sPlatform + "<");
				logMessage("PatchEngineImpl.doRun sDatabase = >" + sDatabase + "<");
				logMessage("PatchEngineImpl.doRun reportError = >" + reportError + "<");
				logMessage("PatchEngineImpl.doRun sRun        = >" + sRun + "<");
				logMessage("PatchEngineImpl.doRun sWorkingDir = >" + sWorkingDir + "<");
				logMessage("PatchEngineImpl.doRun sOutputDir  = >" + sOutputDir + "<");
				logMessage("PatchEngineImpl.doRun sRunIfDefaultLocale = >" + sRunIfDefaultLocale + "<");
				logMessage("PatchEngineImpl.doRun successString  = >" + successString + "<");
				logMessage("PatchEngineImpl.doRun failureString  = >" + failureString + "<");

				// ************************************************************************************************
				// Once we exit this test, we'll know everything we need to about this particular command, with the 
				// exception of the command line itself. This will have tokens which will be expanded. This is 
				// designed so that we get to check whether a command should be issued at all, and if not, we don't 
				// bother looking for the full details.
				// ************************************************************************************************

				if (verifyPlatform(sPlatform))
				{
					logMessage("PatchEngineImpl.doRun passed platform check");

					bCommand = true;
					
					if (bCommand == true)
					{
						bCommand = verifyDatabase(sDatabase);
						if (bCommand == true) {
							logMessage("PatchEngineImpl.doRun passed database check");
						}
					}

					if (bCommand == true)
					{
						if ((sRunIfDefaultLocale != null) && (sRunIfDefaultLocale.equalsIgnoreCase("true"))){
							
							// only doRun if sStieDefaultLocale(ie. locale_default in amber.properties)==sLanguageTag(ie. filelanguagetag=en)
							logMessage("PatchEngineImpl.doRun: RunIfDefaultLocale is true");
							
							if (_sLanguageTag != null && _sLanguageTag.length() > 0) {
								logMessage("PatchEngineImpl.doRun: _sLanguageTag is " + _sLanguageTag);
								
								String sStieDefaultLocale = "en";
								try {
									String stie_amber_file = _sFalconHome + File.separator + "config" + File.separator + "amber.properties";
									PropertyFileWrapper pfw = new PropertyFileWrapper();
									pfw.load(stie_amber_file);
									sStieDefaultLocale = pfw.getValue("locale_default");
									
								} catch (Exception e) {
									sStieDefaultLocale = "en";
									logMessage("PatchEngineImpl.doRun: get sStieDefaultLocale met exception:"+e.getMessage()+". Assume sStieDefaultLocale="+sStieDefaultLocale);
								}
								
								if (sStieDefaultLocale != null && sStieDefaultLocale.length() > 0) {
								} else {
									sStieDefaultLocale = "en";
								}
								
								if (sStieDefaultLocale.equalsIgnoreCase(_sLanguageTag)){
									//match, will run doRun command
								}else{
									logMessage("PatchEngineImpl.doRun: sStieDefaultLocale="+sStieDefaultLocale+" _sLanguageTag="+_sLanguageTag+" NOT match, skip run the doRun command.");

									//skip this command, process next command
									bCommand = true;
									return bCommand; 
								}
							}
						}

						// ********************************************************************************************
						// Let's get the rest of the information required for this command. and expand it.
						// ********************************************************************************************
						sCommandLine = expandCommandLine(sRun);
						sWorkingDir = expandCommandLine(sWorkingDir);
						sOutputDir = expandCommandLine(sOutputDir);

						if (_bSwitchFalconRoot == true)
						{
							sCommandLine = parseFalconRoot(sCommandLine, _sCurrentFalconRoot, _sTargetFalconRoot);
						}
						
						if (_bSwitchFalconRoot == true)
						{
							sWorkingDir = parseFalconRoot(sWorkingDir, _sCurrentFalconRoot, _sTargetFalconRoot);
						}
						
						if (_bSwitchFalconRoot == true)
						{
							sOutputDir = parseFalconRoot(sOutputDir, _sCurrentFalconRoot, _sTargetFalconRoot);
						}
						//Run the expanded command
						ProcessRunner pr = new ProcessRunner(sCommandLine, null, sName, sWorkingDir, sOutputDir, true, successString, failureString);

						//run() executes the process on the current thread.
						pr.run();

						boolean bLoop = true;
		
						while (bLoop == true)
						{
							//This will poll the process.
							//This will continue until the process is complete.
							if (pr.isAlive() == false)
							{
								bLoop = false;
							}
							else
							{
								mySleep(250);
							}
						}
						
						// If success string is not empty and the patch engine runner has registered success, then return true
						if ((successString != null) && (! successString.equals("")) && (pr._runCmdSuccess.equals("RUN_COMMAND_SUCCESSFUL")))
						{
							logMessage("PatchEngineImpl.doRun successful, hence returning true.");
							return true;
						}
						
						// If failure string is not empty and the patch engine runner has registered failure, then return false
						if ((failureString != null) && (! failureString.equals("")) && (pr._runCmdFailure.equals("RUN_COMMAND_FAILED")))
						{
							logMessage("PatchEngineImpl.doRun failed, hence returning false.");
							return false;
						}
						
						logMessage("PatchEngineImpl.doRun unknown state, hence returning true.");
						return true;
					}
					else
					{
						logMessage("PatchEngineImpl.doRun return false, database check failed.");
						return false;
					}
				}
				else
				{
					logMessage("PatchEngineImpl.doRun return false, platform check failed.");
					return false;
				}
			}
			else
			{
				//We failed to locate the tokenizer.. this should never happen.
				logMessage("PatchEngineImpl.doRun return false, failed to retrieve the command.");
				return false;
			}
		}
		catch (Exception e)
		{
			logMessage("PatchEngineImpl.doRun: caught an exception = >" + e.getMessage() + "<");
			return false;
		}
	}

	/**
	 * This will parse a commmand line. If the command line refers to tomcat, every
	 * occurrence of the current falcon root is replaced by the target falcon root.
	 * An empty or "/" target root becomes "ROOT".
	 * @param sCommandLine
	 * @param sCurrentFalconRoot
	 * @param sTargetFalconRoot
	 */
	private String parseFalconRoot(String sCommandLine, String sCurrentFalconRoot, String sTargetFalconRoot)
	{
		if (
				(sTargetFalconRoot.equals("")) ||
				(sTargetFalconRoot.equals("/")) ) {
			sTargetFalconRoot = "ROOT";
		}
		
		if (sCommandLine.indexOf("tomcat") != -1)
		{
			logMessage("PatchEngineImpl.parseFalconRoot: parsing >" + sCommandLine + "< to replace >" + sCurrentFalconRoot + "< with >" + sTargetFalconRoot + "<");
			sCommandLine = replaceString(sCommandLine, sCurrentFalconRoot, sTargetFalconRoot);
			logMessage("PatchEngineImpl.parseFalconRoot: parsed >" + sCommandLine + "<");
			
		}

		return sCommandLine;
	}	

	private String expandCommandLine(String sCommandLine)
	{
		return expandCommandLine (sCommandLine, false);
	}

	public void setParseFalconRoot(boolean b)
	{
		_bSwitchFalconRoot = b;
	}

	public boolean getParseFalconRoot()
	{
		return _bSwitchFalconRoot;
	}	
	
	private String expandCommandLine(String sCommandLine, boolean replaceTargetRoot)
	{
		//Now we need to go through the command line and find all of the tokens, and replace them
		//with the appropriate replacements!
		String sToken		= null;
		String sTokenData	= null;
		Enumeration eKeys = _htVariables.keys();
		
		boolean bChanged = false;
		
		logMessage("PatchEngineImpl.expandCommandLine: start");
		logMessage("PatchEngineImpl.expandCommandLine: sCommandLine      = >" + sCommandLine + "<");
	
		while (eKeys.hasMoreElements()) {
			//Go through the built in replacable variables
			sToken		= (String)eKeys.nextElement();
			if (sCommandLine.indexOf(sToken) == -1) {
				//The token was NOT found. Lets check the next one!
			}
			else
			{
				//The token was found. Lets replace it with whatever the hashtable points to!
				sTokenData = (String)_htVariables.get(sToken);
				sCommandLine = replaceString(sCommandLine, sToken, sTokenData);
				bChanged = true;
			}
		}
		
		logMessage("PatchEngineImpl.expandCommandLine: sCommandLine (aft expand var) = >" + sCommandLine + "<");
	
		if (replaceTargetRoot == true)
		{
			return sCommandLine;
		}
	
		if (sCommandLine.indexOf("+DSH+") != -1) {
			sCommandLine = replaceString(sCommandLine, "+DSH+", _sFalconHome);
			logMessage("PatchEngineImpl.expandCommandLine: sCommandLine (aft expand DSH) = >" + sCommandLine + "<");
		}

		if (sCommandLine.indexOf("+DSR+") != -1) {
			sCommandLine = replaceString(sCommandLine, "+DSR+", FalconPatchConstants.FALCON_ROOT);
			logMessage("PatchEngineImpl.expandCommandLine: sCommandLine (aft expand DSR) = >" + sCommandLine + "<");
		}
		
		if (sCommandLine.indexOf("+DSLOCALE+") != -1) {
			sCommandLine = replaceString(sCommandLine, "+DSLOCALE+", Locale.getDefault().toString());
			logMessage("PatchEngineImpl.expandCommandLine: sCommandLine (aft expand DSLOCALE) = >" + sCommandLine + "<");
		}
		
		if (sCommandLine.indexOf("+SSR+") != -1) {
			sCommandLine = replaceString(sCommandLine, "+SSR+", scanServicesRoot);
			logMessage("PatchEngineImpl.expandCommandLine: sCommandLine (aft expand SSR) = >" + sCommandLine + "<");
		}

		if (bChanged == false) {
			//No variable was expanded: switch all \ to /.
			sCommandLine = sCommandLine.replace('\\', '/');
		}

		logMessage("PatchEngineImpl.expandCommandLine: sCommandLine (aft expand slash)= >" + sCommandLine + "<");
		logMessage("PatchEngineImpl.expandCommandLine: end of line");
		
		return sCommandLine;
	}
	
	private void setFalconRootFromHome(String sHome)
	{
		String sToken = sHome + File.separator + "tomcat" + File.separator + "webapps";

		try 
		{
			File fToken = findFile(sToken, "avalon-elfbase.jar");
				
			String sFalconRoot = "";

			if ( fToken == null || !fToken.exists() )
			{
				sFalconRoot = "xcm";
			}
			else
			{
				sFalconRoot = fToken.getParentFile().getParentFile().getParentFile().getName();
			}
				
			setFalconRoot(sFalconRoot);
			setCurrentFalconRoot(sFalconRoot);
			setTargetFalconRoot(sFalconRoot);
		} 
		catch (Exception e) 
		{
			logMessage("PatchEngineImpl.setFalconRootFromHome: No file found");
		}
    }

	private String getScanServicesRootFromHome(String sHome) 
	{
		String sToken = sHome + File.separator + "tomcat" + File.separator + "webapps";
		String sScanServicesRoot = "";

		try 
		{
			File fToken = findFile(sToken, "ScanServices.jar"); //$NON-NLS-1$
			if ( fToken == null || !fToken.exists() ) 
			{
				sScanServicesRoot = "ScanServices";
			}
			else 
			{
				sScanServicesRoot = fToken.getParentFile().getParentFile().getParentFile().getName();
			}
		}
		catch (Exception e) 
		{
			logMessage("PatchEngineImpl.setScanServicesRootFromHome: No file found");
		}

		return sScanServicesRoot;
	}
	
	public static File findFile(String sRootDirectory, String sFileName)
	{
		File dir = new File(sRootDirectory);
	 
		if (sFileName.equalsIgnoreCase(dir.getName()))
		{
			return dir;
		}
	 
		if (dir.isDirectory()) 
		{
			for (String aFile : dir.list()) 
			{
				File dirReturned = findFile(sRootDirectory + File.separator + aFile, sFileName);
						
				if (dirReturned != null) 
				{
					return dirReturned;
				}
			}
		}
	 
		return null;
	}
	
	private static String replaceString(String sIn, String sFrom, String sTo)
	{
		String sOut		= sIn;
		String sStart	= null;
		String sEnd		= null;

		int iIndex		= sOut.indexOf(sFrom);
		int iLenFrom	= sFrom.length();
		int iLenTo		= sTo.length();

        while (iIndex != -1)
        {
            sStart	= sOut.substring(0, iIndex);
            sEnd	= sOut.substring(iIndex + iLenFrom);

            sOut = sStart + sTo + sEnd;

            iIndex = sOut.indexOf(sFrom, iIndex+iLenTo);
        }

		return sOut;
	}	
	
	//Code to tokenise a string - given a particular deliminator
	private StringTokenizer tokenAction(String sString)
	{
		StringTokenizer st = null;
		st = new StringTokenizer(sString, _sDeliminator);
		return st;
	}

	//this will check if a particular platform is supported.
	//If the platform string matches none of the known choices for this system
	//then we will fail.
	private boolean verifyPlatform(String sPlatformInfo)
	{
		//ALL runs on every platform.
		if (sPlatformInfo.equalsIgnoreCase("ALL"))
			return true;
		
		if (sPlatformInfo.equalsIgnoreCase("Window") && feTargetEnv.isWindows())
			return true;
		
		if (sPlatformInfo.equalsIgnoreCase("Win32Only") && feTargetEnv.isWindows() && "32".equals(_sOSArchitecture))
			return true;
		
		if (sPlatformInfo.equalsIgnoreCase("Win64Only") && feTargetEnv.isWindows() && "64".equals(_sOSArchitecture))
			return true;
		
		if (sPlatformInfo.equalsIgnoreCase("Win32JDK") && feTargetEnv.isWindows() && "32".equals(_sJDKArchitecture))
			return true;
		
		if (sPlatformInfo.equalsIgnoreCase("Win64JDK") && feTargetEnv.isWindows() && "64".equals(_sJDKArchitecture))
			return true;

		if (sPlatformInfo.equalsIgnoreCase("Linux") && feTargetEnv.isLinux())
			return true;
		
		if (sPlatformInfo.equalsIgnoreCase("Linux32Only") && feTargetEnv.isLinux() && "32".equals(_sOSArchitecture))
			return true;
		
		if (sPlatformInfo.equalsIgnoreCase("Linux64Only") && feTargetEnv.isLinux() && "64".equals(_sOSArchitecture))
			return true;

		if (sPlatformInfo.equalsIgnoreCase("Linux32JDK") && feTargetEnv.isLinux() && "32".equals(_sJDKArchitecture))
			return true;
		
		if (sPlatformInfo.equalsIgnoreCase("Linux64JDK") && feTargetEnv.isLinux() && "64".equals(_sJDKArchitecture))
			return true;

		return false;
	}

	private boolean verifyDatabase(String sDatabaseInfo)
	{
		logMessage("PatchEngineImpl.verifyDatabase: start");
		logMessage("PatchEngineImpl.verifyDatabase: sDatabase         = >" + sDatabaseInfo + "<");
		logMessage("PatchEngineImpl.verifyDatabase: _sCurrentDatabase = >" + feTargetEnv.getsDatabasetype() + "<");

		if (sDatabaseInfo.equals("ALL"))
			return true;
		
		if (sDatabaseInfo.equals(feTargetEnv.getsDatabasetype()))
			return true;

		return false;
	}

	private static void mySleep(int iPeriod)
	{
		try { Thread.sleep(iPeriod); } catch (Exception e) {}
	}
	
	public static String getPatchEngineTempLogFile()
	{
		return _sPatchEngineTempLogFile;
	}
	
	public boolean getShowEULA()
	{
		return _bShowEULA;
	}
	
	public String getJarLocation()
	{
		return _sPatchJar;
	}
	
	public String getDisplay()
	{
		return _sDisplay;
	}

	private boolean setupLogfile()
	{
		try
		{
			File tempLogfile = File.createTempFile("dsupd_", "xxx");
			_sPatchEngineTempLogFile = tempLogfile.getPath();
			tempLogfile.deleteOnExit();
			tempLogfile.createNewFile();
			OutputStream os = new FileOutputStream(tempLogfile);
			_bwPatchEngineLog = new BufferedWriter(new OutputStreamWriter(os, "UTF8"));
			return true;
		}
		catch (Exception e)
		{
			System.out.println("PatchEngineImpl.setupLogfile: Can't setup logfile " + _sPatchEngineTempLogFile +
			" because of this exception: " + e.getMessage());
			return false;
		}
	}
	
	private void shutdownLogfile()
	{
		if (_bwPatchEngineLog != null)
		{
			try
			{
				_bwPatchEngineLog.flush();
				_bwPatchEngineLog.close();
			}
			catch (Exception e) { }
			
			_bwPatchEngineLog = null;
		}
	}
	
	protected void logMessage(String sString)
	{
		logger.log(Level.INFO, sString);
		if (_bwPatchEngineLog != null)
		{
			try
			{
				_bwPatchEngineLog.write(sString);
				_bwPatchEngineLog.newLine();
			}
			catch (Exception e)
			{
				System.out.println("PatchEngineImpl.logMessage: error writing to log file. Exception:" + e.getMessage());
				logger.log(Level.SEVERE, e.getMessage());
			}
		}
	}
	
	public boolean worksWith(String sVersion)
	{
		boolean bFound = false;
		Enumeration eEnum = _vWorksWith.elements();
		
		while (eEnum.hasMoreElements())
		{
			String sThisVersion = (String)eEnum.nextElement();
			if (sThisVersion.equals(sVersion))
			{
				bFound = true;
				break;
			}
		}
		
		return bFound;
	}
}
