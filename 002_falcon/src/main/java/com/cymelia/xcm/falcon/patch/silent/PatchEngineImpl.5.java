package com.cymelia.xcm.falcon.patch.silent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Each do* action overwrites the shared reportError field while parsing, so it holds the setting
 * of the most recently parsed action.
 */
public class PatchEngineImpl
{
	private String _sDeliminator = ":";

    private String _sLanguageTag = null;

    private String _sFalconHome = null;
    
	// The following variables deal with parsing/replacing tokens
	// in a command line
    private String _sTargetFalconRoot = FalconPatchConstants.FALCON_ROOT;
    private String _sCurrentFalconRoot = FalconPatchConstants.FALCON_ROOT;
    /**
     * Only when this is true do doMkDir and doBackup rewrite FALCON_ROOT in their paths from the
     * current root to the target root; doEditPropertyFile never does.
     */
    private boolean _bSwitchFalconRoot = false;
	
	// this variable controls what to do on an error.
    private String reportError = "errorcontinue";

    /**
     * Update property file; insert properties if needed; overwrite current value
     *    if specified by the property file used to locate the signature.
     * @ return boolean
     * @param sLabel, String, Label Substitution to use in comment
     * @param sTargetFile, String, Fully qualified file name of the file to be updated
     * @param sSrcFile, String, Fully qualified file name of the signature for the targetFile version being updated
     * @param sOverWrite, String, Fully qualified file name of the file containing properties to overwrite
     *
     */
    private boolean updatePropertyFile(String sLabel, String sTargetFile, 
    	String sSrcFile, String sOverWrite)  throws FileNotFoundException {
        PropertyFileWrapper tProperties = new PropertyFileWrapper();
    	PropertyFileWrapper uProperties = new PropertyFileWrapper();
    	PropertyFileWrapper oProperties = new PropertyFileWrapper();
    	
		// A file that fails to load leaves its wrapper null, and both generators then return an
		// empty set instead of throwing.
		try { tProperties.load(sTargetFile); } catch (Exception e) {
			tProperties = null;
		}
		try { uProperties.load(sSrcFile); } catch (Exception e) {
			uProperties = null;
		}
		try { oProperties.load(sOverWrite); } catch (Exception e) {
			oProperties = null;
		}
		
		// Append list: source keys the target lacks. For example, source {a=1, b=2} and target
		// {a=0} yield {b=2}.
		Properties appendProperties = genAppendProperties(tProperties, uProperties);
		// Overwrite list: keys present in the source, the target and the overwrite file alike,
		// with the value taken from the source. The overwrite file only names keys. For example,
		// target a=0, source a=1 and overwrite a=9 yield a=1.
		Properties updateProperties = genOverWriteValProperties(tProperties, uProperties, oProperties);
		
		return updatePropertyFile(sLabel, sTargetFile, tProperties, updateProperties, appendProperties);
    }
    
    /**
     * Generate a list of properties to be appended.
     * @return appendProperties, Properties, a set of properties to be appended
     * @param target, PropertyFileWrapper, PropFileWrapper of target file
     * @param update, PropertyFileWrapper, PropFileWrapper of the update file - a list of properties we want to have
     *
     */
    private Properties genAppendProperties(PropertyFileWrapper target, PropertyFileWrapper update) {
    	Properties append = new Properties();
    	if ((target != null) && (update != null)) {
    		Enumeration eEnum = update.propertyNames();
    		String uKey = null;
    		String tVal = null;
    		while (eEnum.hasMoreElements()) {
    			uKey = (String)eEnum.nextElement();
    			tVal = target.getValue(uKey);
    			if (tVal == null) {
    				append.setProperty(uKey, update.getValue(uKey));
    			}
    		}
    	}
		return append;
    }

    /**
     * Generate a list of overwrite values properties in formatted to be updated
     * @return updateProperties, Properties, a set of properties whose values are to be overwritten
     * @param target, PropertyFileWrapper, PropFileWrapper of target file
     * @param update, PropertyFileWrapper, PropFileWrapper of the update file - a list of properties we want to have
     * @param overWrite, PropertyFileWrapper, PropFileWrapper of the file containing the list of properties to be overwritten
     *
     */
    private Properties genOverWriteValProperties(PropertyFileWrapper target, PropertyFileWrapper update, PropertyFileWrapper overWrite) {
    	Properties overWriteVal = new Properties();
    	if ((target != null) && (update != null) && (overWrite != null)) {
    		Enumeration eEnum = update.propertyNames();
    		String uKey = null;
    		String tVal = null;
    		String oVal = null;
    		while (eEnum.hasMoreElements()) {
    			uKey = (String)eEnum.nextElement();
    			tVal = target.getValue(uKey);
    			oVal = overWrite.getValue(uKey);
    			if ((tVal != null) && (oVal != null)) {
    				overWriteVal.setProperty(uKey, update.getValue(uKey));
    			}
    		}
    	}
		return overWriteVal;
    }

    /**
     * Update property file; insert properties if needed; overwrite current value
     *    if specified by the property file used to locate the signature.
     * @return boolean value of true if the updated file replaced the target file, false otherwise
     * @param sLabel, String, Label Substitution to use in comment
     * @param sTargetFile, String, Fully qualified file name of the file to be updated
     * @param targetProperties, PropertyFileWrapper, properties wrapper for the target file
     * @param updateProperties, Properties, properties of the properties that need to be updated
     * @param appendProperties, Properties, properties of the propertes that need to be appended to the target property file
     *
     */
    private boolean updatePropertyFile (String sLabel, String sTargetFile, PropertyFileWrapper targetProperties, Properties updateProperties, Properties appendProperties)  throws FileNotFoundException {
	    final String MODIFY_TAG = "MODIFY";
	    final String INSERT_TAG = "INSERT";
	    
	    FileOutputStream fos = null;
	    FileInputStream ios = null;
	    InputStreamReader isr = null;
	    OutputStreamWriter osw = null;
	    BufferedReader br = null;
	    BufferedWriter bw = null;
	    // The edited copy goes to a sibling ".hld" file and is swapped in only at the end, so the
	    // target is either left as it was or replaced as a whole.
	    String sOutputFileName = sTargetFile + ".hld";
	    boolean bDone = false;
	    String sInputLine = null;
	    
	    // Number of attempts to replace the target file
        int iMaxTries = 5;

	    // Assume that everything is fine
	    boolean bWorked = true;
	    try {
	        ios = new FileInputStream(sTargetFile);
	        isr = new InputStreamReader(ios);
	        br = new BufferedReader(isr);
	    } catch (FileNotFoundException fnfe) {
	        throw(fnfe);
	    }
	    try {
	        fos = new FileOutputStream(sOutputFileName);
	        osw = new OutputStreamWriter(fos);
	        bw = new BufferedWriter(osw);
		} catch (Exception e) {
	        return false;
	    }
		// Get the first line
        try {
            sInputLine = br.readLine();  // read from the file one line at a time
            if (sInputLine == null) bDone = true;;
        } catch (IOException e) {
            bDone = true;
        }
        String keyStr = "";
        String curVal = "";
        String newVal = "";
        // Every target line, comments included, is copied in its original order; only lines whose
        // key needs a new value are rewritten.
        while (!bDone && (updateProperties!=null)) {
        	keyStr = getKeyStr(sInputLine);
			curVal = targetProperties.getValue(keyStr);
			newVal = updateProperties.getProperty(keyStr);
			// curVal cannot be null here: updateProperties only holds keys that
			// genOverWriteValProperties found in the target, so any key matched in it also has a
			// target value.
			if ((newVal != null) && (!curVal.equals(newVal))) {
        	    // Update all the required Parameters. Keep the old line as
        	    // a NOTE.
        	    try {
        	        // The old line is kept as a comment. For example, with label "P1_", "a=0"
        	        // becomes "#P1_MODIFY a=0" followed by "a=1".
        	        bw.write("#" + sLabel + MODIFY_TAG + " " + sInputLine);
        	        bw.newLine();
        	    } catch (IOException e) {
        	        bDone = true;
        	        bWorked = false;
        	    }
				// The key is written trimmed and the value is escaped again, because Properties
				// holds unescaped values. The original spacing around "=" is lost.
				sInputLine = keyStr + "=" + unicodeConvert(newVal);
			}
			// Write the line to the new file
    	    try {
    	        bw.write(sInputLine);
    	        bw.newLine();
    	    } catch (IOException e) {
    	        bDone = true;
    	        bWorked = false;
    	    }
            // Get the next line
            try {
                sInputLine = br.readLine();  // read from the file one line at a time
                if (sInputLine == null) bDone = true;
            } catch (IOException e) {
                bDone = true;
                bWorked = false;
            }
        } 
    	// Appended entries follow all the original lines, each preceded by "#" + label + "INSERT".
    	// They come in Properties enumeration order, not in the order of the source file.
    	if (!(appendProperties == null)) {
    		Enumeration eEnum = appendProperties.propertyNames();
    		String sKey = null;
    		while (eEnum.hasMoreElements()) {
    			sKey = (String)eEnum.nextElement();
    			sInputLine = sKey + "=" + unicodeConvert(appendProperties.getProperty(sKey));
        	    try {
        	        bw.write("#" + sLabel + INSERT_TAG);
        	        bw.newLine();
    	    		bw.write(sInputLine);
    	    		bw.newLine();
        	    } catch (IOException e) {
        	        bDone = true;
        	        bWorked = false;
        	    }
    		} 

    	}
 	    // The input is closed before the delete and rename below.
 	    try {
	        ios.close();
	        bw.flush();
	        bw.close();
	    } catch (Exception e) { bWorked = false; }
        // Any read or write failure returns here with the target untouched; the ".hld" file stays
        // on disk.
        if (!bWorked) return false;
        mySleep(250);
        
        File fInputFileName = new File(sTargetFile);
        File fOutputFileName = new File(sOutputFileName);
        // Requests a collection before the delete so that unreachable streams may release their
        // file handles; this is only a request and gives no guarantee.
        System.gc();
        
        // retry the delete and rename before giving up
        for(int i=0; i < iMaxTries; i++) {
	        // A failed delete is logged but not fatal; the rename is still tried, since the target
	        // may already be gone after an earlier attempt.
	        bWorked = fInputFileName.delete();
            mySleep(250);
            if (!bWorked) {
	            logMessage("PatchEngineImpl.delete: file failed "+i+" times. File="+fInputFileName.getAbsolutePath());
	            System.gc();
	        	bWorked = true;
	        }
	        bWorked &= fOutputFileName.renameTo(fInputFileName);
	        mySleep(250);
	        // Success returns at once; after five failed delete/rename attempts the method returns
	        // false and leaves the ".hld" file in place.
	        if (bWorked) return bWorked;
	        logMessage("PatchEngineImpl.renameTo: file failed "+i+" times. File="+fInputFileName.getAbsolutePath());
	        System.gc();
    	}
	    return bWorked;
	}
    
    /**
     * Returns the trimmed text before the first "=", so "a.b = x" gives "a.b". A line with no "="
     * gives the whole trimmed line, and an empty line or a lone "=" gives "". StringTokenizer
     * skips leading delimiters, so "=x" gives "x". ":" and whitespace are not treated as
     * separators.
     */
    private String getKeyStr(String val) {
    	StringTokenizer st = new StringTokenizer (val, "=");
    	String key = "";
    	
    	try { 
    		key = st.nextToken(); 
    		key = key.trim();
    	} catch (NoSuchElementException e) {
    		key = "";
    	}
    	
    	return key;
    }
    
    /**
     * Escapes a backslash as a double backslash and every character
     * outside the printable ASCII range (' ' to '~') as a \\uXXXX sequence.
     *
     * @param str java.lang.String (String to scan)
     * @return the escaped string
     */
    private String unicodeConvert(String str) {
		StringBuffer ostr = new StringBuffer();

	    for (int i=0; i<str.length(); i++) {
    		char ch = (char)str.charAt(i);
	        // Only the backslash is escaped among printable characters; '=', ':', '#' and '!' pass
	        // through unchanged.
	        if (ch == '\\')
	        	ostr.append("\\\\");
	        else if ((ch >= ' ') && (ch <= '~'))
	        	ostr.append(ch);
	        else {
			    ostr.append("\\u");
			    String hex = Integer.toHexString(str.charAt(i) & 0xFFFF);
			    for (int j = 0; j < 4 - hex.length(); j++)
					ostr.append("0");
				ostr.append(hex.toUpperCase());
			}
		}
	    return new String(ostr);
	}
	    
    /**
     * boolean doEditPropertyFile( String )
     * used to edit the property file 
     * this will take an action string of deliminated tokens:
     *   command, platform, database, report_error, property_file_name,
     *   property_name, property_value and an optional run_if_default_locale
     *   1) report_error defaults to errorcontinue when missing or empty
     *   2) property_name is the name of the property to be edited
     *   3) property_value is the new value of the property
     *   4) run_if_default_locale set to true runs the edit only when the
     *      site default locale matches the current language tag
     */
    
    private boolean doEditPropertyFile(String sAction)
    {
    	logMessage("PatchEngineImpl.doEditPropertyFile: >" + sAction + "<");
        String sCommand = null;
        String sPlatform = null;
        String sDatabase = null;
        
        String sPropertyFile = null;
        String sProperty = null;
        String sPropertyValue = null;
        String sRunIfDefaultLocale = "false";
        
        boolean bResult = true;
        
        int maxTries = 5;
        try {
        	FalconStringTokenizer st = new FalconStringTokenizer (sAction, _sDeliminator);
        	if (st == null) return(false);
        
        	sCommand = st.nextToken();
        	sPlatform = st.nextToken();
        	sDatabase = st.nextToken();
        	try
        	{ 
        		reportError = st.nextToken(); 
        		// An empty report_error field, or a failure reading it, falls back to
        		// "errorcontinue".
        		if (reportError.equals("")) reportError = "errorcontinue";
        	}
        	catch (Exception e)
        	{
        		reportError = "errorcontinue"; 
        	}
        	sPropertyFile = st.nextToken();
        	sProperty = st.nextToken();
        	sPropertyValue = st.nextToken();
        	try
        	{ 
        		sRunIfDefaultLocale = st.nextToken(); 
        		if (sRunIfDefaultLocale.equals("")) sRunIfDefaultLocale = "false";
        	}
        	catch (Exception e)
        	{
        		sRunIfDefaultLocale = "false";
        	}
        	
        	logMessage("PatchEngineImpl.doEditPropertyFile sCommand = >" + sCommand + "<");
        	logMessage("PatchEngineImpl.doEditPropertyFile sPlatform = >" + sPlatform + "<");
        	logMessage("PatchEngineImpl.doEditPropertyFile sDatabase = >" + sDatabase + "<");
        	logMessage("PatchEngineImpl.doEditPropertyFile reportError = >" + reportError + "<");
        	logMessage("PatchEngineImpl.doEditPropertyFile sPropertyFile = >" + sPropertyFile + "<");
        	logMessage("PatchEngineImpl.doEditPropertyFile sProperty = >" + sProperty + "<");
        	logMessage("PatchEngineImpl.doEditPropertyFile sPropertyValue = >" + sPropertyValue + "<");
        	logMessage("PatchEngineImpl.doEditPropertyFile sRunIfDefaultLocale = >" + sRunIfDefaultLocale + "<");
        	
        	// A platform or database mismatch skips the action and reports success.
        	if (!verifyPlatform(sPlatform)) 
        	{
        		//default is true
        		return(bResult);
        	}
        	logMessage("PatchEngineImpl.doEditPropertyFile passed platform check");
        	if (!verifyDatabase(sDatabase)) 
        	{
        		//default return is true
        		return bResult;
        	}
        	logMessage("PatchEngineImpl.doEditPropertyFile passed database check");
        	
    	    // The property file path gets command-line expansion only, without the FALCON_ROOT
    	    // switch.
    	    sPropertyFile = expandCommandLine(sPropertyFile);

		    //"true" indicates a check against the site default locale.
		    //If the site default locale is null or empty, take it as "en".
		    //If they match, continue with the edit. Otherwise skip it and return true directly.
	        if ((sRunIfDefaultLocale!=null) && (sRunIfDefaultLocale.equalsIgnoreCase("true")) && (!(_sLanguageTag == null)) && (_sLanguageTag.length() > 0))
	        {
		      	String sStieDefaultLocale = "en";
		    	try
		    	{
			        String myVerifyPropertiesFile = _sFalconHome + File.separator + "config" + File.separator + "amber.properties";
				    PropertyFileWrapper myfw = new PropertyFileWrapper();
				    myfw.load( myVerifyPropertiesFile );
				    sStieDefaultLocale = myfw.getValue( "locale_default" );
		    	}
		    	catch(Exception styleEx)
		    	{
		    		sStieDefaultLocale = "en"; //keep going, but use default en to compare
		    		logMessage("PatchEngineImpl.doEditPropertyFile: get sStieDefaultLocale met exception:" + styleEx.getMessage() +". Assume sStieDefaultLocale=" + sStieDefaultLocale);
		    	}
	        	
		    	// A missing or empty locale_default counts as "en". The comparison ignores case
		    	// but needs an exact match, so "en_US" does not match "en".
		    	if ((sStieDefaultLocale==null) || sStieDefaultLocale.length() <=0) sStieDefaultLocale = "en";
		    	if (!(sStieDefaultLocale.equalsIgnoreCase(_sLanguageTag)))
		    	{
		    		logMessage("PatchEngineImpl.doEditPropertyFile: sStieDefaultLocale=" + sStieDefaultLocale + " _sLanguageTag=" + _sLanguageTag + " NOT match, skip run the doEditPropertyFile command.");
		    		return true;
		    	}
	        }

        	logMessage("PatchEngineImpl.doEditPropertyFile sPropertyFile = >" + sPropertyFile + "<");
	    
       	    PropertyFileWrapper pfw = new PropertyFileWrapper();
       	    
       	    int k=0;
    	    boolean editSuccess = false;
       	    // Each try reloads the file before setting and storing the value. k also reaches
       	    // maxTries when the last try succeeds, which is why the check below tests editSuccess
       	    // as well.
       	    for (k = 0; k < maxTries && !editSuccess; k++) {
    	    	try {
        	    	pfw.load(sPropertyFile);
        	    	pfw.setValue(sProperty, sPropertyValue);
        	    	pfw.store(sPropertyFile);
                    mySleep(250);
                    editSuccess = true;
    	    	} 
    	    	catch (Exception ee) {
        	    	logMessage("PatchEngineImpl.doEditPropertyFile sPropertyFile = >" + sPropertyFile + "< Tries k=[" +k + "] met exception:" + ee.getMessage()); 	    		
    	    	}
    	    }
       	    // A final attempt outside the retry loop lets its exception reach the outer catch,
       	    // which logs it, appends an error message and returns false.
       	    if (k == maxTries && !editSuccess) {
       	    	//finally try again and this time let the exception move up
	    		pfw.load(sPropertyFile);
	    		pfw.setValue(sProperty, sPropertyValue);
	    		pfw.store(sPropertyFile);
       	    }
        } 
        catch (Exception e) 
        {
            logMessage("PatchEngineImpl.doEditPropertyFile: caught Exception");
            logMessage("PatchEngineImpl.doEditPropertyFile: " + e.getMessage());
            appendPatchErrorMsg("PatchEngineImpl.doEditPropertyFile: [" +
            		sAction + "] caught Exception = >" + e.getMessage() + "<");
            bResult = false;
        }
        return(bResult);
	}

    //doMkDir: this method will make the given directory. this action takes 
    //			the standard 5 deliminated tokens with the 5th token being the dir
    //			to make. Missing parent directories are created as well
    private boolean doMkDir(String sAction)
    {
        logMessage("PatchEngineImpl.doMkDir: " + sAction);
        String sCommand = null;
        String sPlatform = null;
        String sLocation = null;
        String sDatabase = null;
        boolean bResult = true;
        File fLocation = null;
        try 
        {
	        	FalconStringTokenizer st = new FalconStringTokenizer (sAction, _sDeliminator);
	        	if (st != null)
	        	{
	        	sCommand = st.nextToken();
	        	sPlatform = st.nextToken();
	        	sDatabase = st.nextToken();
	        	try
	        	{ 
	        		reportError = st.nextToken(); 
	        		if (reportError.equals("")) reportError = "errorcontinue";
	        	}
	        	catch (Exception e)
	        	{
	        		reportError = "errorcontinue"; 
	        	}
	        	sLocation = st.nextToken();
	    
	        	logMessage("PatchEngineImpl.doMkDir sCommand  = >" + sCommand + "<");
	        	logMessage("PatchEngineImpl.doMkDir sPlatform = >" + sPlatform + "<");
	        	logMessage("PatchEngineImpl.doMkDir sDatabase = >" + sDatabase + "<");
	        	logMessage("PatchEngineImpl.doMkDir reportError = >" + reportError + "<");
	        	logMessage("PatchEngineImpl.doMkDir sLocation = >" + sLocation + "<");
	        	if (verifyPlatform(sPlatform)) 
	        	{
		        logMessage("PatchEngineImpl.doMkDir passed platform check");
	        	
				boolean bDatabaseCheck = true;
	        	bDatabaseCheck = verifyDatabase(sDatabase);
		        if(bDatabaseCheck)
		        {
			        logMessage("PatchEngineImpl.doMkDir passed database check");
		        }
		
		        // Unlike doEditPropertyFile and doBackup, a database mismatch here returns false.
		        if (!bDatabaseCheck) return false;
		
	            sLocation = expandCommandLine(sLocation);
 	            if(_bSwitchFalconRoot) //expand and convert FALCON_ROOT
	 	        {
	       	        sLocation = parseFalconRoot(sLocation,_sCurrentFalconRoot,_sTargetFalconRoot);
	 	        }

	            logMessage("PatchEngineImpl.doMkDir sLocation     = >" + sLocation + "<");
		        fLocation = new File(sLocation);
		
	            //if the location already exist skip this command since there is
		        //no way to tell any of the real attributes of the destination dir
		
		        if (fLocation.exists())
		        {
		            logMessage("PatchEngineImpl.doMkDir >" + sLocation + "<  exists - skipping");
	            }
		        else
		        {
		            File fParent = null;
		            File tmpLocation = fLocation;
		            String sParent = "";
		            String sPreParent = ""; 
		            logMessage("PatchEngineImpl.doMkDir about to create the directory");

		        	//walk up the tree to the nearest parent that is
		        	//a writable directory
		        	do
		        	{
		        		sPreParent = tmpLocation.getAbsolutePath();
		        		sParent = tmpLocation.getParent();  
		        		logMessage("PatchEngineImpl.doMkDir current parent is >" + sParent + "<");
		        		fParent = new File(sParent);
		        		tmpLocation = fParent;
		        	}
		        	while ((fParent == null) || (!fParent.isDirectory()) || (!fParent.canWrite()));
		
		        	if (fParent != null)
		        	{
		        	    logMessage("PatchEngineImpl.dkMkDir fParent != null");
		        		if ((fParent.isDirectory()) && (fParent.canWrite()))
		        		{
				            logMessage("PatchEngineImpl.doMkDir fParent is directory and can write, we will create full path fLocation="+fLocation.getAbsolutePath());
		        	    	// mkdirs creates every missing level and its result is returned; the
		        	    	// user/group result below is only logged.
		        	    	bResult = fLocation.mkdirs();
		        	    	logMessage("PatchEngineImpl.doMkDir result >" + Boolean.toString(bResult) + "<");
		        	    	boolean bUserGroup = updateUserGroupForFile(sPreParent);
		        	    	logMessage("PatchEngineImpl.doMkDir user/group result >" + Boolean.toString(bUserGroup) + "<");
		        		}
		        	}
		        }
	        	}
	        	}
	        logMessage("PatchEngineImpl.doMkDir returning with result = >" + Boolean.toString(bResult) + "<");
	        return(bResult);
		} 
        //send any security exceptions to the error log
        //the security manager only gets involved if there is one set
        catch (SecurityException se)
        {
            logMessage("PatchEngineImpl.doMkDir caught a security exception >" + se.getMessage() + "<");
	        return(false);
	    }
        catch (Exception e)
        {
            logMessage("PatchEngineImpl.doMkDir caught an exception >" + e.getMessage() + "<");
	        return(false);
	    }
	}
        
    private boolean doBackup( String sAction )
    {
        logMessage("PatchEngineImpl.doBackup: " + sAction);

        String sCommand = null;
        String sPlatform = null;
        String sFrom = null;
        String sTarget = null;
        String sForce = null;
        String sDatabase = null;
        boolean bForce = false;
        boolean bResult = true;
        
        File fFrom = null;
        File fTarget = null;
        File fBackup = null;
        
        try
        {
	        FalconStringTokenizer st = new FalconStringTokenizer (sAction, _sDeliminator);
	        if (st == null)
	            return(false);
	        
	        sCommand = st.nextToken();
	        sPlatform = st.nextToken();
	        sDatabase = st.nextToken();
        	try
        	{ 
        		reportError = st.nextToken(); 
        		if (reportError.equals("")) reportError = "errorcontinue";
        	}
        	catch (Exception e)
        	{
        		reportError = "errorcontinue"; 
        	}
	        sFrom = st.nextToken();
	        sForce = st.nextToken();
	
	        logMessage("PatchEngineImpl.doBackup sCommand  = >" + sCommand + "<");
	        logMessage("PatchEngineImpl.doBackup sPlatform = >" + sPlatform + "<");
	        logMessage("PatchEngineImpl.doBackup sDatabase = >" + sDatabase + "<");
        	logMessage("PatchEngineImpl.doBackup reportError = >" + reportError + "<");
	        logMessage("PatchEngineImpl.doBackup sFrom     = >" + sFrom + "<");
	        logMessage("PatchEngineImpl.doBackup sTarget   = >" + sTarget + "<");
	        logMessage("PatchEngineImpl.doBackup sForce    = >" + sForce + "<");
	
	        // Only "true", in any case, turns force on; anything else, including null, means
	        // false.
	        bForce = new Boolean(sForce).booleanValue();
	        logMessage("PatchEngineImpl.doBackup bForce    = >" + Boolean.toString(bForce) + "<");
	
	        if (!verifyPlatform(sPlatform)) 
	            return bResult;
            logMessage("PatchEngineImpl.doBackup passed platform check");
			
			boolean bDatabaseCheck = true;
			bDatabaseCheck = verifyDatabase(sDatabase);
			if(bDatabaseCheck)
			{
	            logMessage("PatchEngineImpl.doBackup passed database check");
			}

			if (!bDatabaseCheck) return bResult;
			
	        sFrom = expandCommandLine(sFrom);
	        if(_bSwitchFalconRoot) //expand and convert FALCON_ROOT
	        {
	            sFrom = parseFalconRoot(sFrom,_sCurrentFalconRoot,_sTargetFalconRoot);
	        }
	        
	        logMessage("PatchEngineImpl.doBackup sFrom     = >" + sFrom + "<");
	        
	        fFrom = new File(sFrom);
	        if (!fFrom.exists())
	        {
	            // a missing source fails silently
	            return false;
	        }
	        
	        if (fFrom.isDirectory())
	        {
		        // A directory is backed up as sFrom + ".jar". If that exists, force picks another
		        // name via getBackupName; without force the method returns false.
		        sTarget = sFrom + ".jar";
	            logMessage("PatchEngineImpl.doBackup sTarget  = >" + sTarget + "<");
	            fTarget = new File(sTarget);
	    		if (fTarget.exists() && !bForce) 
	    		    return false;
	    		if (fTarget.exists() && bForce) 
	    		    sTarget = getBackupName(sFrom, "jar");
		        
	            logMessage("PatchEngineImpl.doBackup about to call backupDir");
	            bResult = backupDir(sFrom, sTarget);
	            logMessage("PatchEngineImpl.doBackup back from backupDir");
	            mySleep(250);    
	        }
	        else
	        {
		        // For a plain file, ".bak" existing without force returns false. With force the
		        // copy still runs, and its outcome does not change bResult, which stays true.
		        sTarget = sFrom + ".bak";
	            logMessage("PatchEngineImpl.doBackup sTarget  = >" + sTarget + "<");
	            fTarget = new File(sTarget);
	    		if (fTarget.exists() && !bForce) 
	    		    return false;
	    		
		        backupFileByCopy(sFrom);
	        }
        }
        catch( Exception e )
        {
            logMessage("PatchEngineImpl.doBackup: caught exception " + e.getMessage());
            return false;
        }
        
        return(bResult);
	}
	
}
