package com.cymelia.xcm.patchengine.impl;
import com.cymelia.xcm.patchengine.ui.FalconEnv;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class PatchEngineImpl  {

    // member variables

  private String                    _sDeliminator                  = ":";
  private FalconEnv         feTargetEnv             = null;
  private String                    _sPatchJar                     = null;
  private String                    _sTargetFalconRoot             = FalconPatchConstants.FALCON_ROOT;
  private String                    _sCurrentFalconRoot            = FalconPatchConstants.FALCON_ROOT;
  private boolean                   _bSwitchFalconRoot             = false;
  private boolean                   _bBackUp                       = true;
  private boolean                   _bOverWrite                    = true;
  private boolean                   _bUpdateUserGroup              = false;
  private String                    _sUnixGroup                    = null;
  private String                    _sUnixUser                     = null;
  private String                    reportError = "errorcontinue";

    /**
   * Collects all the files below a file or directory into the list.
   *
   * @param            fSource
   *                         - the file or directory to search
   * @param            vList
   *                         - the list the files are added to
   *
   * @return                 - the list, or null if vList is null
   */
  private Vector findFiles( File fSource, Vector vList) {

    // make sure the vList is not null
    if (vList == null) {
      return null;
    }

    // first we need to determine of fSource is a directory
    if (fSource.isDirectory()) {
      
      // get the directory list
      String sDirectoryContents[] = fSource.list();

      // walk thru each one of list items
      for (int i = 0; i < sDirectoryContents.length; i++) {
        vList = findFiles( new File(fSource, sDirectoryContents[i]),vList);
      }
    }
    else {
      if (fSource.isFile()) {
        vList.add(fSource);
      }
    }

    return vList;
  }

    /**
   * Does a jar extract based on the command line.
   *
   * @param            sCommandLine
   *                         - the command line containing the extract
   *
   * @return                 - false if the command line could not be processed
   */
  private boolean doExtract(String sCommandLine) {
    logMessage("PatchEngineImpl.doExtract: >" + sCommandLine + "<");
    boolean bPassedDatabase    = true;
    String  sCommand           = null;
    String  sPlatform          = null;
    String  sDatabase          = null;
    String  sJarFile           = null;
    String  sDiskFile          = null;
    String  sOverWrite         = null;
    String  sReplace           = null;
    boolean bExtractResult     = true;
    String  sJarPath           = null;
    String  sDiskPath          = null;

    logMessage("PatchEngineImpl.doExtract: _sEffectiveEngine");

    try {
      FalconStringTokenizer fstTokenizer = new FalconStringTokenizer(sCommandLine,_sDeliminator);
      if (fstTokenizer == null) {
        return false;
      }

      // first token is command
      sCommand = fstTokenizer.nextToken();

      // second token is platform
      sPlatform = fstTokenizer.nextToken();

      // third token is database
      sDatabase = fstTokenizer.nextToken();

      // fourth token is the report error flag
      try {
        reportError = fstTokenizer.nextToken();
        if (reportError.equals("")){
          reportError = "errorcontinue";
        }
      } catch (Exception e) {
          reportError = "errorcontinue";
      }

      // fifth token is jar file path
      sJarFile = fstTokenizer.nextToken();

      // sixth is the disk file path
      sDiskFile = fstTokenizer.nextToken();

      // seventh token is overwrite flag
      try {
        sOverWrite = fstTokenizer.nextToken();
        if (sOverWrite.equals("")) {
          sOverWrite = null;
        }
      } catch (Exception e) {
        // there isn't one or it is null
        sOverWrite = null;
      }

      // eighth token is the replace flag
      try {
        sReplace = fstTokenizer.nextToken();
        if (sReplace.equals("")){
          sReplace = null;
        }
      } catch (Exception e) {
        // there isn't one
        sReplace = null;
      }

      // debug stuff
      logMessage("PatchEngineImpl.doExtract sCommand = >" + sCommand + "<");
      logMessage("PatchEngineImpl.doExtract sPlatform = >" + sPlatform + "<");
      logMessage("PatchEngineImpl.doExtract sDatabase = >" + sDatabase + "<");
      logMessage("PatchEngineImpl.doExtract reportError = >" + reportError + "<");
      logMessage("PatchEngineImpl.doExtract sJarFile = >" + sJarFile + "<");
      logMessage("PatchEngineImpl.doExtract sDiskFile = >" + sDiskFile + "<");
      logMessage("PatchEngineImpl.doExtract sOverWrite = >" + sOverWrite + "<");
      logMessage("PatchEngineImpl.doExtract sReplace = >" + sReplace + "<");

      // test the replace
      boolean bReplaceOnly = false;
      if ((sReplace != null)&&(sReplace.equals("replaceOnly"))) {
        bReplaceOnly = true;
      }

    // verify that the command is applicable to the current platform
      if (verifyPlatform(sPlatform)) {
        logMessage("PatchEngineImpl.doExtract passed platform check");
        
        // now if we are through here - we can check the database
        bPassedDatabase = verifyDatabase(sDatabase);
        if (bPassedDatabase) {
          logMessage("PatchEngineImpl.doExtract passed database check");
        }
           
        if (bPassedDatabase) {
          // expand the name
          sJarPath         = expandCommandLine(sJarFile);
          sDiskPath        = expandCommandLine(sDiskFile);
          // okay lets switch the falcon root
          if (_bSwitchFalconRoot) {
            sDiskPath = parseFalconRoot(sDiskPath,_sCurrentFalconRoot,_sTargetFalconRoot);
          }
          
          logMessage("PatchEngineImpl.doExtract sJarFile = >" + sJarPath + "<");
          logMessage("PatchEngineImpl.doExtract sDiskFile = >" + sDiskPath + "<");

          // next we need to determine if we should extract a directory
          if (sJarPath.endsWith("*")) {
            logMessage("PatchEngineImpl.doExtract sJarFile ends with a *");
            String sSearchPath = sJarPath.substring(0,sJarPath.length() - 1);
            logMessage("PatchEngineImpl.doExtract sSearchPath >" + sSearchPath + "<");
            String sDiskPath1 = sDiskPath.substring(0,sDiskPath.length() - 1);
            logMessage("PatchEngineImpl.doExtract sDiskPath >" + sDiskPath1 + "<");
            
            // okay we need to go in here and extract all the files in the
            // given directory - so lets get all the jar entries and run through them
            Enumeration enumJarEntries = getJarIndex(_sPatchJar);
            JarEntry      jeEntry         = null;
            String        sName           = null;
            String        sTarget         = null;
            String        sPostPath       = null;
            
            while (enumJarEntries.hasMoreElements()) {
              jeEntry = (JarEntry)enumJarEntries.nextElement();
              sName   = jeEntry.getName();
              logMessage("PatchEngineImpl.doExtract: sJarPath = >" + sName + "<");
              
              // check to see we are in the right directory
              if (sName.indexOf(sSearchPath) != -1) {
                // okay we need to check to see of this is a directory or not
                if (jeEntry.isDirectory()) {
                  logMessage("PatchEngineImpl.doExtract: sJarPath is a directory");
                  
                  if (sJarPath.length() < sName.length()) {
                    sPostPath = sName.substring(sSearchPath.length());
                    sTarget = sDiskPath1 + sPostPath;
                  }
                  else {
                    sTarget = sDiskPath1 + "/";
                  }
                  // okay lets switch the falcon root
                  if (_bSwitchFalconRoot) {
                    sTarget = parseFalconRoot(sTarget,_sCurrentFalconRoot,_sTargetFalconRoot);
                  }
                  
                  logMessage("PatchEngineImpl.doExtract: verify directory extract >" + sTarget + "<");
                  bExtractResult = verifyDirectory(sTarget);
                  logMessage("PatchEngineImpl.doExtract: verify result = " + new Boolean(bExtractResult).toString());
                }
                else {
                  // it isn't a directory
                  if (sJarPath.length() < sName.length()) {
                    sPostPath = sName.substring(sSearchPath.length());
                    sTarget = sDiskPath1 + sPostPath;
                  }
                  else {
                    sTarget = sDiskPath1 + "/";
                  }
                  
                  // okay lets switch the falcon root
                  if (_bSwitchFalconRoot) {
                    sTarget = parseFalconRoot(sTarget,_sCurrentFalconRoot,_sTargetFalconRoot);
                  }
                  
                  logMessage("PatchEngineImpl.doExtract: extract >" + sName + "< to >" + sTarget + "<");
                  
                  // now we need to determine a couple things
                  // 1. Does it exist
                  // 2. If it exists can it be overwritten
                  File fCheckDirectory = new File(sTarget);
                  
                  // it exist
                  if (fCheckDirectory.exists()) {
                     // can it be overwritten
                    if (!_bOverWrite) {
                      logMessage("PatchEngineImpl.doExtract: " + sTarget + " exists and _bOverWrite is false");
                      continue;
                    }
                    
                    // should it be backed up
                    if (_bBackUp) {
                      logMessage("PatchEngineImpl.doExtract: " + sTarget + " exists and _bBackup is true");
                      backupFile(sTarget); 
                    }
                  }
                 
                  // okay we have dealt with the exists and bOverWrite_ issue
                  if (bReplaceOnly) {
                    
                    logMessage("PatchEngineImpl.doExtract: replace only - check to see if the file exists");
                    // check to see if the file exists
                    if (fCheckDirectory.exists()) {
                      logMessage("PatchEngineImpl.doExtract: replace only - file exists - replace");
                      bExtractResult = extractFile(sName,sTarget);
                    }
                    else {
                      logMessage("PatchEngineImpl.doExtract: replace only - files does not exist");
                    }
                  }
                  else {
                    bExtractResult = extractFile(sName,sTarget);
                  }
                  
                  logMessage("PatchEngineImpl.doExtract: extract result = " + new Boolean(bExtractResult).toString());
                  logMessage("PatchEngineImpl.doExtract: extract result = " + new Boolean(bExtractResult).toString());
                }
              }
            }
          
            
            // all extracting is done - now update the usergroup for the directory
            updateUserGroupForFile(sDiskPath);
          }
          else {
            // just a regular file - we don't have to extract all directories
        
            // if replace only is set 
            if (bReplaceOnly) {
              
              // test to see if the file exists
              File fFile = new File(sDiskPath);
              
              // it exist
              if (fFile.exists()) {
                // simple replace 
                extractFile(sJarPath,sDiskPath);
                
                // and then update the usergroup
                updateUserGroupForFile(sDiskPath);
              }
            }
            else { 
              // extract the file
              extractFile(sJarPath,sDiskPath);
              // now update the usergroup for the single file
              updateUserGroupForFile(sDiskPath);              
            }
          }
        }
      }

    }
    catch (Exception e) {
      logMessage("PatchEngineImpl.doExtract: caught exception " + e.getMessage());
      return false;
    }
    return true;
  }
  
    /**
   * Sets the unix owner and group of a file, or recursively of a directory
   * when the location ends with a '*'.
   *
   * @return         - boolean return
   */
  private boolean updateUserGroupForFile(String sLocation) {
    // define a boolean return variable
    boolean bUpdateResult = true;
    
    logMessage("PatchEngineImpl.updateUserGroupForFile: start");
    
    try {
      if (_bUpdateUserGroup) {
        
        // okay is this a directory
        if (sLocation.endsWith("*")) {
          logMessage("PatchEngineImpl.updateUserGroupForFile: location is >" + sLocation + "<");
          String sPath = sLocation.substring(0,sLocation.length() - 2);
          logMessage("PatchEngineImpl.updateUserGroupForFile: sPath is >" + sPath + "<");
          String sParent = new File(sPath).getParent();
          logMessage("PatchEngineImpl.updateUserGroupForFile: sParent is >" + sParent + "<");
          String sDir = sPath.substring(sParent.length() + 1);     
          logMessage("PatchEngineImpl.updateUserGroupForFile: sDir is >" + sDir + "<");
          
          String sCommand = "run";
          String sPlatform = null;
          if (feTargetEnv.isLinux()){
            sPlatform = "Linux";
          }

          String sRun         = "/bin/chown -R " + _sUnixUser + " " + sDir;
          String sWorkingDir  = sParent;
          String sOutputDir   = sParent;
          String sReportError = null;
          
          // now put it together
          String sCommandLine = sCommand + ":" + sPlatform + ":" + "ALL" + ":" + sRun + ":" + sWorkingDir + ":" + sOutputDir;
          
           logMessage("PatchEngineImpl.updateUserGroupForFile: sCommand      = >" + sCommand + "<");
          logMessage("PatchEngineImpl.updateUserGroupForFile: sPlatform     = >" + sPlatform + "<");
          logMessage("PatchEngineImpl.updateUserGroupForFile: sRun          = >" + sRun + "<");          
          logMessage("PatchEngineImpl.updateUserGroupForFile: sWorkingDir   = >" + sWorkingDir + "<");
          logMessage("PatchEngineImpl.updateUserGroupForFile: sOutputDir    = >" + sOutputDir + "<");
            
         // okay run the command
          bUpdateResult = doRun(sCommandLine);
          logMessage("PatchEngineImpl.updateUserGroupForFile: back from doRun - bUpdateResult = >" + Boolean.toString(bUpdateResult) + "<");
          
          sRun         = "/bin/chgrp -R " + _sUnixGroup + " " + sDir;
          sCommandLine = sCommand + ":" + sPlatform + ":" + "ALL" + ":" + sRun + ":" + sWorkingDir + ":" + sOutputDir;
          
          logMessage("PatchEngineImpl.updateUserGroupForFile: sCommand      = >" + sCommand + "<");
          logMessage("PatchEngineImpl.updateUserGroupForFile: sPlatform     = >" + sPlatform + "<");
          logMessage("PatchEngineImpl.updateUserGroupForFile: sRun          = >" + sRun + "<");          
          logMessage("PatchEngineImpl.updateUserGroupForFile: sWorkingDir   = >" + sWorkingDir + "<");
          logMessage("PatchEngineImpl.updateUserGroupForFile: sOutputDir    = >" + sOutputDir + "<");
            
          // okay run the command
           bUpdateResult = doRun(sCommandLine);
          
           logMessage("PatchEngineImpl.updateUserGroupForFile: back from doRun - bUpdateResult = >" + Boolean.toString(bUpdateResult) + "<");
 
        }
        else {
          // it isn't a directory
          logMessage("PatchEngineImpl.updateUserGroupForFile: single file is >" + sLocation + "<");
          String sCommand = "run";
          String sPlatform = null;
          if (feTargetEnv.isLinux()){
            sPlatform = "Linux";
          }

          String sRun         = "/bin/chown " + _sUnixUser + " " + sLocation;
          String sWorkingDir  = "+DSH+/bin";
          String sOutputDir   = "+DSH+/bin";
          String sReportError = null;
          
          // now put it together
          String sCommandLine = sCommand + ":" + sPlatform + ":" + "ALL" + ":" + sRun + ":" + sWorkingDir + ":" + sOutputDir;
          
           logMessage("PatchEngineImpl.updateUserGroupForFile: sCommand      = >" + sCommand + "<");
          logMessage("PatchEngineImpl.updateUserGroupForFile: sPlatform     = >" + sPlatform + "<");
          logMessage("PatchEngineImpl.updateUserGroupForFile: sRun          = >" + sRun + "<");          
          logMessage("PatchEngineImpl.updateUserGroupForFile: sWorkingDir   = >" + sWorkingDir + "<");
          logMessage("PatchEngineImpl.updateUserGroupForFile: sOutputDir    = >" + sOutputDir + "<");
            
          // okay run the command
          bUpdateResult = doRun(sCommandLine);
          logMessage("PatchEngineImpl.updateUserGroupForFile: back from doRun - bUpdateResult = >" + Boolean.toString(bUpdateResult) + "<");
            
          // update the usergroup 
          sRun         = "/bin/chgrp " + _sUnixGroup + " " + sLocation;
          sCommandLine = sCommand + ":" + sPlatform + ":" + "ALL" + ":" + sRun + ":" + sWorkingDir + ":" + sOutputDir;
         
          logMessage("PatchEngineImpl.updateUserGroupForFile: sCommand      = >" + sCommand + "<");
          logMessage("PatchEngineImpl.updateUserGroupForFile: sPlatform     = >" + sPlatform + "<");
          logMessage("PatchEngineImpl.updateUserGroupForFile: sRun          = >" + sRun + "<");          
          logMessage("PatchEngineImpl.updateUserGroupForFile: sWorkingDir   = >" + sWorkingDir + "<");
          logMessage("PatchEngineImpl.updateUserGroupForFile: sOutputDir    = >" + sOutputDir + "<");
            
          // okay run the command
          bUpdateResult = doRun(sCommandLine);
          logMessage("PatchEngineImpl.updateUserGroupForFile: back from doRun - bUpdateResult = >" + Boolean.toString(bUpdateResult) + "<");
    
        }
      }
      else {
        logMessage("PatchEngineImpl.updateUserGroupForFile: do not need to update");
      }
    }
    catch (Exception e) {
      logMessage("PatchEngineImpl.updateUserGroupForFile: caught Exception = >" + e.getMessage() + "<");
      bUpdateResult = false;        
    }
    
    return bUpdateResult;
  }
  
  

    /**
   * Renames a file to a .bak file unless a .bak file already exists.
   */
  private void backupFile(String sFile) {
    boolean bVerifySuccess = true;
    
    // the name of the backup file
    String sBackUp = sFile + ".bak";
    
    // get a file object
    File fBackFile = null;
    File fSource   = new File(sFile);
    
    fBackFile = new File(sBackUp);       
    
    // it there is already a bak version, we are going to
    // assume that this mean the patch has already applied once
    if (fBackFile.exists()) {
      return;
    }
    
    // move the source to the bak
    fSource.renameTo(fBackFile);
    
    // now update the user group for the file
    bVerifySuccess = updateUserGroupForFile(sBackUp);
    logMessage("PatchEngineImpl.backupDir: the update of user/group for >" + sBackUp + "< returned >" + Boolean.toString(bVerifySuccess) + "<");

    mySleep(250);	
    
    return; 
  }

  public String getUnixUser() {
    return _sUnixUser;
  }

  public void setUnixUser(String sUnixUser) {
    _sUnixUser = sUnixUser;
  }

  public String getUnixGroup() {
    return _sUnixGroup;
  }

  public void setUnixGroup(String sUnixGroup) {
    _sUnixGroup = sUnixGroup;
  }


    /**
    * extractFile - Extract a single file from the patch jar.
    *
    * @param            sJarPath
    *                     - path of the entry in the patch jar
    *
    *
    * @param            sExtractFile
    *                     - path of the file to write
    *
    * @return           boolean
    *                     - Did it succeed
    */
    private boolean extractFile(String sJarPath, String sExtractFile) {
      JarFile             jfPatchJar          = null;
      ZipEntry            zeJarEntry          = null;
      InputStream         isInput             = null;
      BufferedInputStream bisInput            = null;
      boolean             bSuccess            = true;
      int                 iSize               = 512;
      int                 iReadResult         = -1;
      byte[]              bBuf                = new byte[iSize];
      FileOutputStream    fosOutput           = null;
      BufferedOutputStream    bosOutput       = null;
      long lJarDate                           = -1;
      try{

         try {
             jfPatchJar = new JarFile(_sPatchJar);
             
             zeJarEntry = jfPatchJar.getEntry(sJarPath);
             if (zeJarEntry == null){
              bSuccess = false;
             }
             else {
	            lJarDate = zeJarEntry.getTime();
	            isInput = jfPatchJar.getInputStream(zeJarEntry);
	            bisInput = new BufferedInputStream(isInput);
	            	    
	            fosOutput = new FileOutputStream(sExtractFile);
	            bosOutput = new BufferedOutputStream(fosOutput);
		
	            while ((iReadResult = bisInput.read(bBuf, 0, iSize)) != -1) {
	     	  bosOutput.write(bBuf, 0, iReadResult);
		  bosOutput.flush();
	            }
	  	  }
         }
         catch (IOException ioException) {
           logMessage("PatchEngineImpl.extractFile: caught IOException = >" + ioException.getMessage() + "<");
           appendPatchErrorMsg("PatchEngineImpl.extractFile: caught IOException = >" + ioException.getMessage() + "<");
           bSuccess = false;
         }
         catch (Exception e) {
           logMessage("PatchEngineImpl.extractFile: caught Exception = >" + e.getMessage() + "<");
	   appendPatchErrorMsg("PatchEngineImpl.extractFile: caught Exception = >" + e.getMessage() + "<");
           bSuccess = false;
         }
         finally {
            if (isInput != null) {
              isInput.close();
            }
            if (bisInput != null) {
              bisInput.close();
            }
            if (fosOutput != null) {
            	      fosOutput.close();
            	  }
            if (bosOutput != null) {
            	      bosOutput.close();
            	  }
            if (jfPatchJar != null) {
              jfPatchJar.close();
            }
         }
      }
      catch (IOException e) {
        bSuccess = false;
      }

      if (zeJarEntry != null){
        if (lJarDate != -1){
          File f = new File(sExtractFile);
          if (f != null){
            f.setLastModified(lJarDate);
            logMessage("PatchEngineImpl.extractFile: set last modifiled date");
          }
        }
      }
      return bSuccess;
    }


 /** 
   * getJarIndex - Retrieve the entries of the patch jar.
 *
   * @return           Enumeration
 *                     - List of the entries in the patch jar
 *
   * @exception        IOException
   *                     - if the patch jar cannot be opened
   */
  public Enumeration getJarIndex(String sJarFile) throws IOException {
    return new JarFile(_sPatchJar).entries();
  }
  
  
    /**
   * Copies a single file based on the command line.
   *
   * @param            sCommandLine
   *                         - the command to parse
   *
   * @return                 - boolean result of the operation
   */
  private boolean doCopy(String sCommandLine) {
    logMessage("PatchEngineImpl.doCopy: " +  sCommandLine);
    String  sCommand          = null;
    String  sPlatform         = null;
    String  sDatabase         = null;
    String  sFrom             = null;
    String  sTo               = null;
    String  sForce            = null;
    boolean bPassedDatabase   = true;

    try {
      FalconStringTokenizer fstTokenizer = new FalconStringTokenizer(sCommandLine,_sDeliminator);
      if (fstTokenizer == null) {
        return true;
      }

      // first token is command
      sCommand = fstTokenizer.nextToken();

      // second token is platform
      sPlatform = fstTokenizer.nextToken();

      // third token is database
      sDatabase = fstTokenizer.nextToken();

      // fourth token is the report error flag
      try {
        reportError = fstTokenizer.nextToken();
        if (reportError.equals("")){
          reportError = "errorcontinue";
        }
      } catch (Exception e) {
          reportError = "errorcontinue";
      }
      
      // fifth token is from path
      sFrom = fstTokenizer.nextToken();

      // sixth is to path
      sTo = fstTokenizer.nextToken();

      // seventh token is force flag
      sForce = fstTokenizer.nextToken();

      // debug stuff
      logMessage("PatchEngineImpl.doCopy sCommand  = >" + sCommand + "<");
      logMessage("PatchEngineImpl.doCopy sPlatform = >" + sPlatform + "<");
      logMessage("PatchEngineImpl.doCopy sDatabase = >" + sDatabase + "<");
      logMessage("PatchEngineImpl.doCopy reportError = >" + reportError + "<");
      logMessage("PatchEngineImpl.doCopy sFrom     = >" + sFrom + "<");
      logMessage("PatchEngineImpl.doCopy sTo       = >" + sTo + "<");
      logMessage("PatchEngineImpl.doCopy sForce    = >" + sForce + "<");
      boolean bForce = (new Boolean(sForce)).booleanValue();
      logMessage("PatchEngineImpl.doCopy bForce    = >" + Boolean.toString(bForce) + "<");

      // verify that the command is applicable to the current platform
      if (verifyPlatform(sPlatform)) {
        logMessage("PatchEngineImpl.doCopy passed platform check");
      } else {
        return true;
      }

      // now if we are through here - we can check the database
      bPassedDatabase = verifyDatabase(sDatabase);
      if (bPassedDatabase) {
        logMessage("PatchEngineImpl.doCopy passed database check");
      }

      if (!bPassedDatabase) {
        return false;
      }

      // okay lets expand the from file
      String sFromFile    = expandCommandLine(sFrom);
      String sToFile      = expandCommandLine(sTo);
      
      // okay lets switch the falcon root
      if (_bSwitchFalconRoot) {
        sFromFile = parseFalconRoot(sFromFile,_sCurrentFalconRoot,_sTargetFalconRoot);
      }
      
      // okay lets switch the falcon root
      if (_bSwitchFalconRoot) {
        sToFile = parseFalconRoot(sToFile,_sCurrentFalconRoot,_sTargetFalconRoot);
      }
      
      logMessage("PatchEngineImpl.doCopy sFrom     = >" + sFromFile + "<");
      logMessage("PatchEngineImpl.doCopy sTo       = >" + sToFile + "<");

      // okay at this point we should be making this only for one file
      File fFromFile = new File(sFromFile);
      File fToFile   = new File(sToFile);
      
      // if the from doesn't exist
      if (!fFromFile.exists()) {
        return false;
      }

      if (fFromFile.isDirectory()) {
        return false;
      }

      // if the to already exists do a backup
      if (fToFile.exists()) {
        if (_bBackUp) {
          backupFileByCopy(sToFile);
        }
      }

      // now copy the file
      if (!(fToFile.exists()) || bForce) {
        if (fToFile.exists()) {
          if (bForce) {
          	      System.gc();
          	      fToFile.delete();
          	      mySleep(250);
          	}
        }
        FileInputStream        fis1  = null;
        FileOutputStream       fis2  = null;
        BufferedInputStream    bis1  = null;
        BufferedOutputStream   bis2  = null;
        fis1 = new FileInputStream( fFromFile );
        fis2 = new FileOutputStream( fToFile );
        bis1 = new BufferedInputStream(fis1);
        bis2 = new BufferedOutputStream(fis2);
        
        int numBytes;
        byte[] buf = new byte[1024];
        while ((numBytes = bis1.read(buf)) > 0){
          bis2.write(buf, 0, numBytes);
        }

        bis1.close();
        bis2.close();
      } else {
        return false;
      }
    }
    catch (Exception e) {
       appendPatchErrorMsg("PatchEngineImpl.doCopy: [" + sCommandLine + "] caught Exception = >" + e.getMessage() + "<");
      return false;
    }

    return true;

  }  // end of doCopy

}
