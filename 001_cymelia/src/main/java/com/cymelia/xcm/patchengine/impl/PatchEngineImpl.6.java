package com.cymelia.xcm.patchengine.impl;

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
import java.util.Vector;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

public class PatchEngineImpl
{
    private String _sDeliminator = ":";

    // global variables used in other functions
    private String _sLanguageTag = null;
    private String _sFalconHome = null;
    private String _sTargetFalconRoot = FalconPatchConstants.FALCON_ROOT;
    private String _sCurrentFalconRoot = FalconPatchConstants.FALCON_ROOT;
    private boolean _bSwitchFalconRoot = false;
    
    // global for reporting errors  
    private String reportError = "errorcontinue";
  
    private boolean updatePropertyFile(
            String timestr,
            String filePath,
            PropertyFileWrapper propFileBeforePatch,
            Properties propFileAfterPatch,
            Properties propItemsToAppend)
            throws FileNotFoundException
    {
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        BufferedWriter bw = null;
        String filePath_hld = filePath + ".hld";

        String strKey = "";
        String strBeforeAliasValue = "";
        String strAfterVersionValue = "";
        String strTemp = "";
        boolean bEOF = false;
        String line = null;
        int maxtries = 5;

        try
        {
            fis = new FileInputStream(filePath);
            isr = new InputStreamReader(fis);
            br = new BufferedReader(isr);
        }
        catch (FileNotFoundException e)
        {
            throw e;
        }

        try
        {
            fos = new FileOutputStream(filePath_hld);
            osw = new OutputStreamWriter(fos);
            bw = new BufferedWriter(osw);
        }
        catch (Exception e)
        {
            return false;
        }

        try
        {
            line = br.readLine();
            if (line == null)
            {
                bEOF = true;
            }
        }
        catch (IOException e)
        {
            bEOF = true;
        }

        strKey = "";
        strBeforeAliasValue = "";
        strAfterVersionValue = "";
        strTemp = "";

        while (!bEOF && propFileAfterPatch != null)
        {
            strKey = getKeyStr(line);
            strBeforeAliasValue = propFileBeforePatch.getValue(strKey);
            strAfterVersionValue = propFileAfterPatch.getProperty(strKey);
            if (strAfterVersionValue != null)
            {
                if (!strBeforeAliasValue.equals(strAfterVersionValue))
                {
                    try
                    {
                        bw.write("#" + timestr + "MODIFY" + " " + line);
                        bw.newLine();
                    }
                    catch (IOException e)
                    {
                        bEOF = true;
                    }
                    line = strKey + "=" + unicodeConvert(strAfterVersionValue);
                }
            }
            try
            {
                bw.write(line);
                bw.newLine();
            }
            catch (IOException e)
            {
                bEOF = true;
            }
            try
            {
                line = br.readLine();
                if (line == null)
                {
                    bEOF = true;
                }
            }
            catch (IOException e)
            {
                bEOF = true;
                break;
            }
        }

        if (propItemsToAppend != null)
        {
            Enumeration keys = propItemsToAppend.propertyNames();
            Object element = null;
            while (keys.hasMoreElements())
            {
                strKey = (String) keys.nextElement();
                strAfterVersionValue = propItemsToAppend
                        .getProperty(strKey);
                strTemp = strKey + "=" + unicodeConvert(strAfterVersionValue);
                try
                {
                    bw.write("#" + timestr + "INSERT");
                    bw.newLine();
                    bw.write(strTemp);
                    bw.newLine();
                }
                catch (IOException ioe)
                {
                    bEOF = true;
                }
            }
        }
        try
        {
            fis.close();
            bw.flush();
            bw.close();
        }
        catch (Exception e)
        {
        }
        PatchEngineImpl.mySleep(250);

        File oldFile = new File(filePath);
        File newFile = new File(filePath_hld);
        boolean bSuccess = true;
        System.gc();

        for (int k = 0; k < maxtries; k++)
        {
            boolean removeOK = oldFile.delete();
            PatchEngineImpl.mySleep(250);
            if (!removeOK)
            {
                logMessage(
                        "PatchEngineImpl.delete: file failed "
                        + k + " times. File=" + oldFile.getAbsolutePath());
                System.gc();
                removeOK = true;
            }
            bSuccess = removeOK & newFile.renameTo(oldFile);
            PatchEngineImpl.mySleep(250);
            if (bSuccess == true)
            {
                break;
            }
            else
            {
                logMessage(
                        "PatchEngineImpl.renameTo: file failed "
                        + k + " times. File=" + oldFile.getAbsolutePath());
                System.gc();
            }
        }
        return bSuccess;
    }

    private String getKeyStr(String line)
    {
        StringTokenizer strTok = new StringTokenizer(line, "=");
        String strKey = "";
        try
        {
            strKey = strTok.nextToken();
            strKey = strKey.trim();
        }
        catch (NoSuchElementException e)
        {
            strKey = "";
        }
        return strKey;
    }

// *************************************************************
// ******************  Function unicodeConvert  ****************
// *************************************************************
    private String unicodeConvert(String sVal)
    {
        char c;
        StringBuffer sbTemp = new StringBuffer();
        for (int i = 0; i < sVal.length(); i++)
        {
            c = sVal.charAt(i);
            if (c >= ' ' && c <= '~')
            {
                sbTemp.append(c);
            }
            else // convert
            {
                sbTemp.append("\\u");
                String hexVal = Integer.toHexString(sVal.charAt(i) & 0xFFFF);
                for (int j = 0; j < 4 - hexVal.length(); j++)
                {
                    sbTemp.append("0");
                }
                sbTemp.append(hexVal.toUpperCase());
            } // end else convert
        } // end for
        return new String(sbTemp);
    }

// ********************************************************************
// ******************  Function doEditPropertyFile  *******************
// ********************************************************************
     private boolean doEditPropertyFile(String sLine)
    {
         logMessage("PatchEngineImpl.doEditPropertyFile: >" + sLine + "<");
         FalconStringTokenizer fst = null;
         String sRunIfDefaultLocale = "false";
         boolean bSuccess = true;
         int maxTries = 5;
         
         try {
            fst = new FalconStringTokenizer (sLine, _sDeliminator); 
            if (fst == null)
                return false;
            
            /********* command string is fixed **********/
            String sCommand = fst.nextToken();
            /********* platform string is fixed **********/
            String sPlatform = fst.nextToken();
            /********* database string is fixed **********/
            String sDatabase = fst.nextToken();
            /********* report error string is fixed **********/
            try {
                reportError = fst.nextToken();
                if (reportError.equals(""))
                    reportError = "errorcontinue";
            }
            catch (Exception e) {
                reportError = "errorcontinue";
            }
            /********* property file string is fixed **********/
            String sPropertyFile = fst.nextToken();
            /********* property string is fixed **********/
            String sProperty = fst.nextToken();
            /********* property value string is fixed **********/
            String sPropertyValue = fst.nextToken();
            
            /********* runifdefaultlocale Value can be NULL. **********/
            try {
            	sRunIfDefaultLocale = fst.nextToken();
                if (sRunIfDefaultLocale.equals(""))
            		sRunIfDefaultLocale = "false";
            }
            catch (Exception e) {
            	sRunIfDefaultLocale = "false";
            }           
    
            logMessage("PatchEngineImpl.doEditPropertyFile sCommand = >"+ sCommand + "<");
            logMessage("PatchEngineImpl.doEditPropertyFile sPlatform = >"+ sPlatform + "<");
            logMessage("PatchEngineImpl.doEditPropertyFile sDatabase = >"+ sDatabase + "<");
            logMessage("PatchEngineImpl.doEditPropertyFile reportError = >" + reportError + "<");
            logMessage("PatchEngineImpl.doEditPropertyFile sPropertyFile = >"+ sPropertyFile + "<");
            logMessage("PatchEngineImpl.doEditPropertyFile sProperty = >" + sProperty + "<");
            logMessage("PatchEngineImpl.doEditPropertyFile sPropertyValue = >"+ sPropertyValue + "<");
            logMessage("PatchEngineImpl.doEditPropertyFile sRunIfDefaultLocale = >" + sRunIfDefaultLocale + "<");
         
            /********* check platform type **********/
            if (!verifyPlatform(sPlatform))
            {
                return bSuccess;
            }
            logMessage("PatchEngineImpl.doEditPropertyFile passed platform check");
         
            /********* check database type **********/
            if (!verifyDatabase(sDatabase))
            {
                return bSuccess;
            }
            logMessage("PatchEngineImpl.doEditPropertyFile passed database check");
            
            /********* expand the file path **********/
            sPropertyFile = expandCommandLine(sPropertyFile);
              
            /********* check whether to run if this is default locale **********/
            if (sRunIfDefaultLocale != null && sRunIfDefaultLocale.equalsIgnoreCase("true") == true &&
            	_sLanguageTag != null && _sLanguageTag.length() > 0)
            {
            	String sStieDefaultLocale = "en";
            	try
            	{
            		String sStieConfigFile = _sFalconHome + File.separator + "config" + File.separator + "amber.properties";
            		PropertyFileWrapper propWrapperSolmgrLoc = new PropertyFileWrapper();
            		propWrapperSolmgrLoc.load(sStieConfigFile);
            		sStieDefaultLocale = propWrapperSolmgrLoc.getValue("locale_default");
            	}
            	catch (Exception e)
            	{
            		sStieDefaultLocale = "en";
            		 logMessage("PatchEngineImpl.doEditPropertyFile: get sStieDefaultLocale met exception:" 
            				 + e.getMessage() + ". Assume sStieDefaultLocale=" +  sStieDefaultLocale);
            	}
            	if ( sStieDefaultLocale == null || sStieDefaultLocale .length() <= 0)
            		sStieDefaultLocale = "en";
		
        		if (sStieDefaultLocale.equalsIgnoreCase(_sLanguageTag) == false)
        		{
        			 logMessage("PatchEngineImpl.doEditPropertyFile: sStieDefaultLocale="
        	            		   + sStieDefaultLocale + " _sLanguageTag=" + _sLanguageTag
        						   + " NOT match, skip run the doEditPropertyFile command.");
        			 bSuccess = true;
        			 return bSuccess;
            	}
            } 
          
         logMessage("PatchEngineImpl.doEditPropertyFile sPropertyFile = >" + sPropertyFile+ "<");
             
         PropertyFileWrapper pWrapper = new PropertyFileWrapper();
         boolean bSaveResult = false;
         int k;
         for (k = 0; k < maxTries && bSaveResult == false; k++)
         {
             try
             {
                 pWrapper.load(sPropertyFile);
                 pWrapper.setValue(sProperty,sPropertyValue);
                 pWrapper.store(sPropertyFile);
                 PatchEngineImpl.mySleep(250);
                 bSaveResult = true;
             }
             catch (Exception e)
             {
                 logMessage("PatchEngineImpl.doEditPropertyFile sPropertyFile = >"+ sPropertyFile + "< Tries k=[" + k +"] met exception:" + e.getMessage());
             }
         }
         if (k == maxTries && bSaveResult == false)
        {
            pWrapper.load(sPropertyFile);
            pWrapper.setValue(sProperty,sPropertyValue);
            pWrapper.store(sPropertyFile);
        }
             
         return bSuccess;
         }
         catch (Exception e)
         {
             logMessage("PatchEngineImpl.doEditPropertyFile: caught Exception");
             logMessage("PatchEngineImpl.doEditPropertyFile: " + e.getMessage());
             PatchEngineImpl.appendPatchErrorMsg("PatchEngineImpl.doEditPropertyFile: ["
                     + sLine + "] caught Exception = >" + e.getMessage() + "<");  
 
                return false;
         }
     }
    
// *************************************************************
// ******************           doMkDir          ***************
// *************************************************************
    private boolean doMkDir(String sInLine)
    {
        logMessage("PatchEngineImpl.doMkDir: " + sInLine);
        FalconStringTokenizer strTok = null;
        File fLocation = null;
        File fParent = null;
        boolean bSuccess = true;  // default return value

        try
        {
            strTok = new FalconStringTokenizer(sInLine,_sDeliminator); 
            if ( strTok == null )
                return false;
        
            boolean bOKtoGo = false;
        
            /********* command string is fixed **********/
            String sCommand = strTok.nextToken();
        
            /********* platform string is fixed **********/
            String sPlatform = strTok.nextToken();
        
            /********* database string is fixed **********/
            String sDatabase = strTok.nextToken();
        
            /********* report error string is fixed **********/
            try {
            	reportError = strTok.nextToken();
    	        if(reportError.equals(""))
    	        	reportError = "errorcontinue";
            }
            catch (Exception e) {
            	reportError = "errorcontinue";
            }
            /********* location string is fixed **********/
            String sLocation = strTok.nextToken();
                    
            logMessage("PatchEngineImpl.doMkDir sCommand  = >"+ sCommand + "<");
            logMessage("PatchEngineImpl.doMkDir sPlatform = >"+ sPlatform + "<");
            logMessage("PatchEngineImpl.doMkDir sDatabase = >"+ sDatabase + "<");
            logMessage("PatchEngineImpl.doMkDir reportError = >" + reportError + "<");
            logMessage("PatchEngineImpl.doMkDir sLocation = >" + sLocation + "<");
        
            /********* check platform type **********/
            if (!verifyPlatform(sPlatform))
            {
                logMessage("PatchEngineImpl.doMkDir returning with result = >" + Boolean.toString( bSuccess ) + "<");
                return bSuccess;
            }
            logMessage("PatchEngineImpl.doMkDir passed platform check");
        
            /********* check database type **********/
            bOKtoGo = verifyDatabase(sDatabase);
            if (bOKtoGo)
                logMessage("PatchEngineImpl.doMkDir passed database check");
        
            /********* get out if not supposed to do it **********/
            if (!bOKtoGo)
                return false;
        
            /********* check the directory/ file **********/
            sLocation = expandCommandLine(sLocation);
            if (_bSwitchFalconRoot)
                sLocation = parseFalconRoot(sLocation, _sCurrentFalconRoot, _sTargetFalconRoot);
        
            logMessage("PatchEngineImpl.doMkDir sLocation     = >"+ sLocation + "<");
            fLocation = new File(sLocation);
            if (fLocation.exists())
            {
                logMessage("PatchEngineImpl.doMkDir >" + sLocation
                        + "<  exists - skipping");
            }
            else
            {
                fParent = null;
                File fWorking = fLocation;
                String sTempBack = "";
                String sTempParent = "";
                logMessage(
                    "PatchEngineImpl.doMkDir about to create the directory");
                /************ walk up to the nearest writable directory; */
                /************ mkdirs creates the missing ones below it */
                do
                {
                    sTempBack = fWorking.getAbsolutePath();
                    sTempParent = fWorking.getParent();
                    logMessage("PatchEngineImpl.doMkDir current parent is >"
                            + sTempParent + "<");
                    fParent = new File(sTempParent);
                    fWorking = fParent;
                }
                while (fWorking == null || !fWorking.isDirectory() || !fWorking.canWrite());
            
            if (fParent != null)
            {
                    logMessage(
                        "PatchEngineImpl.dkMkDir fParent != null");
                    if (fParent.isDirectory() && fParent.canWrite())
                    {
                        logMessage(
                            "PatchEngineImpl.doMkDir fParent is directory and can write, we will create full path fLocation="
                            + fLocation.getAbsolutePath());
                        bSuccess = fLocation.mkdirs();
                        logMessage("PatchEngineImpl.doMkDir result >" + Boolean.toString( bSuccess ) + "<");
                        boolean bUserGroup = updateUserGroupForFile(sTempBack);
                        logMessage("PatchEngineImpl.doMkDir user/group result >" + Boolean.toString( bUserGroup ) + "<");
                    }
                } 
            } // end of fLocation.exists() else
        } // end of try
        catch (SecurityException se)
        {
            logMessage(
                "PatchEngineImpl.doMkDir caught a security exception >"
                    + se.getMessage() + "<");
            return false;
        }
        catch (Exception e)
        {
            logMessage("PatchEngineImpl.doMkDir caught an exception >" + e.getMessage()
                    + "<");
            return false;
        }                
        logMessage("PatchEngineImpl.doMkDir returning with result = >" + Boolean.toString( bSuccess ) + "<");
        return bSuccess;
    }

    // **********************************************************
    // ***************          doBackup          ***************
    // **********************************************************
    private boolean doBackup(String sInLine)
    {
        logMessage("PatchEngineImpl.doBackup: " + sInLine);
    
        FalconStringTokenizer strTok = null;
        boolean bOKtoGo = true;
        boolean bSuccess = true;
    
        File fSource = null;
        String sTarget = null;
    
        try
        {
            strTok = new FalconStringTokenizer(sInLine,_sDeliminator); 
            if ( strTok == null )
                return false;
        
            /********* command string is fixed **********/
            String sCommand = strTok.nextToken();
        
            /********* platform string is fixed **********/
            String sPlatform = strTok.nextToken();
        
            /********* database string is fixed **********/
            String sDatabase = strTok.nextToken();
        
            /********* report error string is fixed **********/
            try {
            reportError = strTok.nextToken();
	            if(reportError.equals(""))
	            	reportError = "errorcontinue";
            }
            catch (Exception e) {
            	reportError = "errorcontinue";
            }
            /********* source file string is fixed **********/
            String sFrom = strTok.nextToken();
        
            /********* force string is fixed **********/
            String sForce = strTok.nextToken();
                    
            logMessage("PatchEngineImpl.doBackup sCommand  = >"+ sCommand + "<");
            logMessage("PatchEngineImpl.doBackup sPlatform = >"+ sPlatform + "<");
            logMessage("PatchEngineImpl.doBackup sDatabase = >"+ sDatabase + "<");
            logMessage("PatchEngineImpl.doBackup reportError = >" + reportError + "<");
            logMessage("PatchEngineImpl.doBackup sFrom     = >" + sFrom + "<");
            logMessage("PatchEngineImpl.doBackup sTarget   = >" + sTarget + "<");
            logMessage("PatchEngineImpl.doBackup sForce    = >" + sForce + "<");
        
            boolean bForce =  (new Boolean(sForce)).booleanValue();
        
            logMessage("PatchEngineImpl.doBackup bForce    = >" + Boolean.toString( bForce ) + "<");
        
            /********* check platform type **********/
            if ( !verifyPlatform(sPlatform) )
            {
                return bSuccess;
            }
            logMessage("PatchEngineImpl.doBackup passed platform check");
        
            /********* check database type **********/
            bOKtoGo = verifyDatabase(sDatabase);
            if (bOKtoGo)
                logMessage("PatchEngineImpl.doBackup passed database check");
        
            /********* get out if not supposed to do it **********/
            if (!bOKtoGo)
                return bSuccess;
        
            /********* expand the file path **********/
            sFrom = expandCommandLine(sFrom);
            if (_bSwitchFalconRoot)
                sFrom = parseFalconRoot(sFrom,_sCurrentFalconRoot,_sTargetFalconRoot);
        
            logMessage("PatchEngineImpl.doBackup sFrom     = >"+ sFrom + "<");
        
            /********* get to see if the file/ dir exist **********/
            fSource =  new File (sFrom);
            if (!fSource.exists())
            {
                return false;  // file doesn't exist
            }
        
            /********* now lets both check the directory and know what to call it at the same time **********/
            if (fSource.isDirectory())
            {
                sTarget = sFrom + ".jar"; // add an extension to the directory
                logMessage("PatchEngineImpl.doBackup sTarget  = >"+ sTarget + "<");
                File fTmp = new File(sTarget);
                /********* check if not forcing and target already exists **********/
                if (fTmp.exists() && !bForce)
                    return false;
                /********* check if forcing and target already exists **********/
                if (fTmp.exists() && bForce)
                    sTarget = getBackupName(sFrom, "jar");
                logMessage("PatchEngineImpl.doBackup about to call backupDir");
                bSuccess = backupDir( sFrom, sTarget ); // does all the work
                logMessage("PatchEngineImpl.doBackup back from backupDir");
                PatchEngineImpl.mySleep(250);
                return bSuccess;
            } // end of isDirectory

            /********* a file is always backed up as fn.bak **********/
            sTarget = sFrom + ".bak";
            logMessage("PatchEngineImpl.doBackup sTarget  = >"+ sTarget + "<");
            /********* copy unless the target exists and we are not forcing **********/
            if (!new File(sTarget).exists() || bForce)
            {
                backupFileByCopy ( sFrom );
                return bSuccess;
            }
            return false;
        } //end of try
        catch (Exception e)
        {
            logMessage("PatchEngineImpl.doBackup: caught exception " + e.getMessage());
            return false;
        }
    }
    
// *************************************************************
// ******************          backupDir         ***************
// *************************************************************
    private boolean backupDir(String sLocation,String sBackupJar)
    {
        FileOutputStream fos;
        logMessage("PatchEngineImpl.backupDir: sLocation = >" + sLocation + "<");
        logMessage("PatchEngineImpl.backupDir: sBackupJar = >" + sBackupJar + "<");
    
        logMessage("PatchEngineImpl.backupDir: first find the backup files");
        Vector fResult = new Vector();
        File fLocation = new File(sLocation);
        String sLocationParent = fLocation.getParent();
        int lengthParent = sLocationParent.length();
        logMessage("PatchEngineImpl.backupDir: sLocationParent = >" + sLocationParent +"<");
    
        if (!fLocation.isDirectory())
        {
            logMessage(
                "PatchEngineImpl.backupDir: sLocation is not a directory - returning false");
            return false;
        }
    
        Vector fFiles = findFiles(fLocation, fResult);
        if (fFiles == null)
        {
            logMessage(
                "PatchEngineImpl.backupDir: file vector == null - returning false");
            return false;
        }
    
        if (fFiles.isEmpty())
        {
            logMessage(
                "PatchEngineImpl.backupDir: file list empty - returning true");
            return true;
        }
    
        logMessage("PatchEngineImpl.backupDir: now create the backup jar");
        logMessage("PatchEngineImpl.backupDir: now create the backup jar " + sBackupJar);
        fLocation = new File(sBackupJar);
        // first, check if the backup already exists
        if (fLocation.exists())
        {
            logMessage(
                "PatchEngineImpl.backupDir: backup jar exists - deleting");
            System.gc();
            if (!fLocation.delete()){
                logMessage("PatchEngineImpl.backupDir: backup jar delete failed - returning false");
                return false;
            }
            else
                PatchEngineImpl.mySleep(250);
        }
    
        FileInputStream fin = null;
        JarOutputStream jos = null;
    
        // lets make the jar
        Enumeration eFiles = fFiles.elements();
        Object element = null;
        logMessage("PatchEngineImpl.backupDir: lets make the jar");
        try
        {
            // first, make a stream
            fos = new FileOutputStream(sBackupJar);
            jos = new JarOutputStream(fos);
            // buffer the data
            byte[] data = new byte[18024];
            while (eFiles.hasMoreElements())
            {
                // first, pick up the next zip entry
                fLocation = (File) eFiles.nextElement();
                // now get the file name and strip off the parent path and separator
                String sName = fLocation.getAbsolutePath();
                String sOnea = sName.substring(lengthParent+1);
                logMessage("PatchEngineImpl.backupDir: lets add >" + sName+"<");
                logMessage("PatchEngineImpl.backupDir:      as  >" + sOnea+"<");
                jos.putNextEntry(new ZipEntry(sOnea));
                fin = new FileInputStream(fLocation);
                int iBytes;
                int myLength = (int)fLocation.length();
                if (myLength == 0){
                    logMessage("PatchEngineImpl.backupDir: >" + sName + "< zero length - closing");
                }
                else{
                    for (int iFails = 0; (iBytes = fin.read(data)) > 0;)
                        jos.write(data,0,iBytes);
                }
                fin.close();
                fin = null;
                jos.closeEntry();
            } // end while.enum
            logMessage("PatchEngineImpl.backupDir: done so flush the stream");
                   
            // now lets close the whole business
            jos.flush();
            fos.flush();
            jos.close();
            fos = null;
            jos = null;
            PatchEngineImpl.mySleep(250);
            boolean bSuccess = updateUserGroupForFile(sBackupJar);
            logMessage("PatchEngineImpl.backupDir: the update of user/group for >" +
            sBackupJar + "< returned >" + Boolean.toString( bSuccess ) + "<");
            // done so its time to return true
        }
        catch (IOException ioe)
        {
            logMessage("PatchEngineImpl.backupDir: caught IOException - returning false");
            logMessage("PatchEngineImpl.backupDir: " + ioe.getMessage());
            return false;
        }
        catch (Exception e)
        {
            logMessage("PatchEngineImpl.backupDir: caught Exception - returning false");
            logMessage("PatchEngineImpl.backupDir: " + e.getMessage());
            return false;
        }
        logMessage("PatchEngineImpl.backupDir: end of line");
        return true;
    }
}
