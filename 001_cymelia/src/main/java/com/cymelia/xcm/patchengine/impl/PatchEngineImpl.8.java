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
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class PatchEngineImpl
{   
    private String _sDeliminator = ":";
    private String _sTargetFalconRoot = FalconPatchConstants.FALCON_ROOT;
    private String _sCurrentFalconRoot = FalconPatchConstants.FALCON_ROOT;
    private boolean _bSwitchFalconRoot = false;
    public static final String NEWLINE = System.getProperty("line.separator");
    private static String _sPatchErrorMsg = "";
    private boolean _bBackUp = true;
    private boolean _bOverWrite = true;
    private boolean _bUpdateUserGroup = false   ;
    private String reportError = "errorcontinue";
    
    
    public static void appendPatchErrorMsg ( String sMsg )
    {
        if ( sMsg.indexOf ( "Start installing" ) >= 0)
            _sPatchErrorMsg += sMsg + NEWLINE;
        else
            _sPatchErrorMsg += "FalconUpdateError: " + sMsg + NEWLINE;
    }
    
    private boolean verifyDirectory ( String sPath )
    {
        boolean bResult = true;
        
        int RETRY = 1;
        File oFile = new File ( sPath );
        
        if ( oFile.exists() )
        {
            if ( oFile.isDirectory() )
            {
    
            }
            else
                bResult = false;
        }
        else
            bResult = oFile.mkdirs();
        
        return bResult;
    }

    //
    // Getter and setter for _bUpdateUserGroup 
    //
    public boolean getUpdateUserGroup() {
      return _bUpdateUserGroup;
    }
    public void setUpdateUserGroup(boolean b) {
      _bUpdateUserGroup = b;
    }
    
    //
    // backupFileByCopy - copy the old file into a new backup file
    //                    and update its user/group.
    //
    private void backupFileByCopy ( String sFile )
    {
        try
        {
            File oFrom = new File ( sFile );
            
            String tmpString = getBackupName(sFile, "bak");
            File oTo = new File(tmpString);
            FileOutputStream os = new FileOutputStream(oTo);
            FileInputStream is = new FileInputStream(oFrom);
            
            int size = (int)oFrom.length();
            // a zero-length buffer would make read() return 0 forever
            byte[] bs = new byte[size > 0 ? size : 1];
            
            int n = 0;
            while ((n = is.read(bs, 0, bs.length)) != -1)
            {
                os.write(bs,0,n);
            }
            os.flush();
            
            os.close();
            is.close();
            
            mySleep(1000);
            boolean result = updateUserGroupForFile(tmpString);   
            logMessage("PatchEngineImpl.backupFileByCopy user/group result >" + Boolean.toString(result) + "<");
        }
        catch (java.io.FileNotFoundException fnfe)
        {
            logMessage("PatchEngineImpl.backupFileByCopy: caught FileNotFoundException " + fnfe.getMessage());
        }
        catch (java.io.IOException ex)
        {
            logMessage("PatchEngineImpl.backupFileByCopy: caught IOException " + ex.getMessage());
        }
    }
    // -------------------- End of backupFileByCopy ---------------------------
    
    //
    // getBackupName - Create a unique backup file name
    //
    public String getBackupName(String sFrom, String sAppend)
    {
        File oFrom = new File(sFrom + "." + sAppend);
        String tmpTo = sFrom + "." + sAppend;
        if (oFrom.exists())
        {
            boolean bLoop = true;
            int Counter = 0;
            while (bLoop == true)
            {
                tmpTo = sFrom + Integer.toString(Counter) + "." + sAppend;
                oFrom = new File(tmpTo);
                if (oFrom.exists())
                {
                    Counter++;
                }
                else
                {
                    bLoop = false;
                }
            }
            
        }
        return tmpTo;
    }
    
    //
    // doDelete - delete the give file or directory
    //            just log errors for now
    //
    private boolean doDelete ( String sCommand )
    {
         logMessage("PatchEngineImpl.doDelete: " + sCommand);
         boolean bResult = true;
         String sPlatform = null;
         String sDatabase = null;
         String LOCATION = null;
         String DIRECTORY = null;
         FalconStringTokenizer sTokenizer = null;
         String sLocation = null;
         
         try {
            sTokenizer = new FalconStringTokenizer ( sCommand, _sDeliminator);
            
             if ( sTokenizer != null )
             {
                                    logMessage("PatchEngineImpl.doDelete: parse command line");
                 String sCommand1   = sTokenizer.nextToken();
                 String sPlatform1  = sTokenizer.nextToken();
                 String sDatabase1  = sTokenizer.nextToken();
                 try
                 {
                    reportError  = sTokenizer.nextToken();
                    if ( reportError.equals("") )
                    { 
                        reportError = "errorcontinue";
                    }
                 }
                 catch (Exception ex) {
                    reportError = "errorcontinue";
                 }      
                 String sLocation1  = sTokenizer.nextToken();
                 
                 logMessage("PatchEngineImpl.doDelete sCommand  = >" + sCommand1 + "<");
                 logMessage("PatchEngineImpl.doDelete sPlatform = >" + sPlatform1 + "<");
                 logMessage("PatchEngineImpl.doDelete sDatabase = >" + sDatabase1 + "<");
                 logMessage("PatchEngineImpl.doDelete reportError = >" + reportError + "<");
                 logMessage("PatchEngineImpl.doDelete sLocation = >" + sLocation1 + "<");
                        
                
                 if (     verifyPlatform(sPlatform1) )
                 {
                  logMessage("PatchEngineImpl.doDelete passed platform check");
                  if ( verifyDatabase(sDatabase1) != false )
                  {
                    logMessage("PatchEngineImpl.doDelete passed database check");
                      
                    sLocation = expandCommandLine(sLocation1);
                    
                    if (_bSwitchFalconRoot)
                    {
                        sLocation = parseFalconRoot(sLocation,_sCurrentFalconRoot,_sTargetFalconRoot);
                    }
                    
                                        logMessage("PatchEngineImpl.doDelete sLocation     = >" + sLocation + "<");
                    
                     File oFile = new File ( sLocation );
                     if ( oFile.exists() )
                     {
                          if ( oFile.isDirectory() )
                          {
                                            logMessage("PatchEngineImpl.doDelete call deleteDir for >" + sLocation + "<");
                                bResult = deleteDir ( oFile );
                                logMessage("PatchEngineImpl.doDelete back from deleteDir and bResult = >" + Boolean.toString(bResult) + "<");
                          }
                          else
                          {
                                            logMessage("PatchEngineImpl.doDelete single file - delete >" + sLocation + "<");
                                System.gc();
                                bResult = oFile.delete();
                                logMessage("PatchEngineImpl.doDelete delete bResult = >" + Boolean.toString(bResult) + "<");
                            }
                     }
                     else
                     {
                         logMessage("PatchEngineImpl.doDelete >" + sLocation + "< does not exist");
                         bResult = false;
                     }
                  }
                  }
                  else
                  {
                     
                  }
              } 
         }
         catch ( Exception oException )
         {            logMessage("PatchEngineImpl.doDelete caught exception " + oException.getMessage());
             bResult = false;
          }
         
         return bResult;
    }
    // ----------------------------- End of doDelete --------------------------
    
    //
    // Getter and setter for _bBackUp 
    // so we can set up the back up file and 
    // if we should make a back up
    //
    public void setBackUp ( boolean bBackUp )
    {
        _bBackUp = bBackUp;
    }

    public boolean getBackUp ( )
    {
        return _bBackUp;
    }
    //
    //    deleteDir - delete a directory and all of its children
    //            
    private boolean deleteDir(File dir) 
    {
        logMessage("PatchEngineImpl.deleteDir: start"); 
        logMessage("PatchEngineImpl.deleteDir: dir = >" + dir.getAbsolutePath() + "<");
        if ( dir.isDirectory() )
        {
            logMessage("PatchEngineImpl.deleteDir: dir >" + dir.getAbsolutePath() + "< - is a directory"); 
            String[] children = dir.list();
            logMessage("PatchEngineImpl.deleteDir: dir >" + dir.getAbsolutePath() + "< - found children"); 
            for ( int i=0; i<children.length; i++ ) 
            {
                              logMessage("PatchEngineImpl.deleteDir: for dir >" + dir.getAbsolutePath() + "< - delete >" + children[i] + "<"); 
                
                boolean deletestatus = deleteDir(new File(dir, children[i]));
                              logMessage("PatchEngineImpl.deleteDir: for dir >" + dir.getAbsolutePath() + "< - delete >" + children[i] + "< result >" + Boolean.toString(deletestatus) + "<"); 
                if (!deletestatus) 
                {
                    return false;
                }
            }
        } 
        logMessage("PatchEngineImpl.deleteDir: dir >" + dir.getAbsolutePath() + "< - file so now delete"); 
        int RETRY = 1;
        int i = 0;
        boolean bResult = false;
        
                System.gc();        
        while ( RETRY != 0 && i++ <=  5)
        {
            bResult = dir.delete();
            if ( bResult )
                RETRY = 0;
            else
                            logMessage("PatchEngineImpl.deleteDir: retry delete on >" + dir.getAbsolutePath() + "<");
        }
            
                logMessage("PatchEngineImpl.deleteDir: delete dir result = >" + Boolean.toString(bResult) + "<");
        return bResult;
    }
    // ----------------------- deleteDir end -------------------------------
    
    //
    // doMove - move the given file or directory
    //          just log errors for now
    //
    private boolean doMove ( String sCommand )
    {
        logMessage("PatchEngineImpl.doMove: " + sCommand);
        boolean bResult = true;
        String sPlatform = null;
        String sDatabase = null;
        String sForce = null;
        String LOCATION = null;
        String DIRECTORY = null;
        boolean bForce = false;
        int PRINTER = 0;
        int FUNCTIONDIR = 1;

        FalconStringTokenizer sTokenizer = null;
        String sFrom = null;
        String sTo   = null;
        
        try {
            sTokenizer = new FalconStringTokenizer ( sCommand, _sDeliminator);
            if ( sTokenizer != null )
            {
                String sCommand1   = sTokenizer.nextToken();
                String sPlatform1  = sTokenizer.nextToken();
                String sDatabase1  = sTokenizer.nextToken();
                try
                {
                    reportError  = sTokenizer.nextToken();
                    if ( reportError.equals("") )
                    {  
                        reportError = "errorcontinue";
                    }
                 }
                 catch (Exception ex) {
                    reportError = "errorcontinue";
                 }      
                
                String sFrom1  = sTokenizer.nextToken();
                String sTo1  = sTokenizer.nextToken();
                String sForce1 = sTokenizer.nextToken();
                
                logMessage("PatchEngineImpl.doMove sCommand  = >" + sCommand1 + "<");
                logMessage("PatchEngineImpl.doMove sPlatform = >" + sPlatform1 + "<");
                logMessage("PatchEngineImpl.doMove sDatabase = >" + sDatabase1 + "<");
                logMessage("PatchEngineImpl.doMove reportError = >" + reportError + "<");
                logMessage("PatchEngineImpl.doMove sFrom     = >" + sFrom1 + "<");
                logMessage("PatchEngineImpl.doMove sTo       = >" + sTo1 + "<");
                logMessage("PatchEngineImpl.doMove sForce    = >" + sForce1 + "<");
            
                
                bForce=(new Boolean(sForce1)).booleanValue();
                logMessage("PatchEngineImpl.doMove bForce    = >" + Boolean.toString(bForce) + "<");

                if (     verifyPlatform(sPlatform1) )
                {
                 logMessage("PatchEngineImpl.doMove passed platform check");
                 if ( verifyDatabase(sDatabase1) != false )
                 {
                     logMessage("PatchEngineImpl.doMove passed database check");
                     
                     sFrom = expandCommandLine(sFrom1);
                     sTo = expandCommandLine(sTo1);
                     
                     if (_bSwitchFalconRoot)
                     {
                            sFrom = parseFalconRoot(sFrom,_sCurrentFalconRoot,_sTargetFalconRoot);
                     }
                     if (_bSwitchFalconRoot)
                     {
                            sTo = parseFalconRoot(sTo,_sCurrentFalconRoot,_sTargetFalconRoot);
                     }
                     
                     logMessage("PatchEngineImpl.doMove sFrom     = >" + sFrom + "<");
                     logMessage("PatchEngineImpl.doMove sTo       = >" + sTo + "<");
                     
                     File oFileFrom = new File ( sFrom );
                     File oFileTo = new File (sTo);
                     
                     if ( oFileFrom.exists() )
                     {
                          if ( (oFileTo.exists()) && (bForce == false)) {
                              bResult = false;
                          }
                          else
                          {
                              // fall back to a copy when the rename fails
                              if ( !oFileFrom.renameTo(oFileTo) )
                              {
                                  Path from = oFileFrom.toPath(); 
                                  Path to = oFileTo.toPath(); 
                                  Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
                              }
                              
                              mySleep(250);                   
                          }
                     }
                     else
                     {
                          bResult = false;
                     } 
                 }
                }
              }
            else
            {
                bResult = false;
            }
         }
         catch ( Exception oException )
         {
            logMessage("PatchEngineImpl.doMove: caught exception " + oException.getMessage());
            bResult = false;
          }
             
        return bResult;
    }
    
    //
    // Getter and setter for _bOverWrite
    // used to set the overwrite flag 
    //         
    public void setOverWrite ( boolean bOverWrite )
    {
        _bOverWrite = bOverWrite;
    }

    public boolean getOverWrite ( )
    {
        return _bOverWrite;
    }
    
    //
    // restorePropertyFile - Restore the given property file: lines saved
    //                       as MODIFY comments are put back and the line
    //                       after them as well as INSERT markers and the
    //                       line after them are dropped.
    //
    private boolean restorePropertyFile ( String sPlatform, String sFile )
    {
        // get a file specifier
        FileInputStream oInputStream = null;
        InputStreamReader osr = null;
        BufferedReader in = null;
        FileOutputStream oOutputStream = null;
        OutputStreamWriter os = null;
        
        BufferedWriter out = null;
        
        String tmpFile = sFile + ".hld";
        
        boolean bEOF = false;
        
        boolean bInsert = false;
        boolean bModify = false;
        
        String sLine = null;
        String sUCLine = null;
        
        File oInFile = null;
        File oOutFile = null;
        
        int RETRY = 5;
        int Count = 0;
        
        // Open file for read and string for properties
        try
        {
            oInputStream = new FileInputStream ( sFile );
            osr = new InputStreamReader (oInputStream);
            in = new BufferedReader(osr);
        }
        
        catch ( FileNotFoundException oException )
        {
                return true;
        }
        
        
        try
        {
            oOutputStream = new FileOutputStream ( tmpFile );
            os = new OutputStreamWriter (oOutputStream);
            out = new BufferedWriter(os);
        }
        
        catch ( Exception oException )
        {
                return false;
            }
        
        // Loop thru lines looking for what to do
        try
        {
            sLine = in.readLine();
            if (sLine == null)
            {
                bEOF = true;
            }
        }
        catch ( IOException ex )
        {
            bEOF = true;
        }
        
        String MODIFY = "#" + sPlatform + "MODIFY" + " ";
        String INSERT = "#" + sPlatform + "INSERT";
        
        int i = 0;
        while ( bEOF == false )
        {
            bModify = false;
            bInsert = false;
                     
            if ( sLine.startsWith( MODIFY ))
            {
                sLine = sLine.substring ( MODIFY.length() );
                
                try
                {
                    out.write ( sLine );
                    out.newLine();
                    bModify = true;
                }
                catch ( IOException ex )
                {
                    bEOF = true;
                }
                
            }
            else if ( sLine.startsWith( INSERT ))
            {
                bInsert = true;
            }
            else
            {
                
                try
                {
                    out.write ( sLine );
                    out.newLine();
                }
                catch ( IOException ex )
                {
                    bEOF = true;
                }
                
            }  //end else
                
            try
            {
                if ( bModify == true || bInsert == true )
                {
                    // bypass this line
                    sLine = in.readLine();
                }
                sLine = in.readLine();
                if (sLine == null)
                {
                    bEOF = true;
                }
                
            }
            catch ( IOException ex )
            {
                bEOF = true;
            }
            
        } //end while
        
        
        try
        {
        
            in.close();
            oInputStream.close();
             
            out.flush();
            out.close();
            
        }
        catch ( Exception oException )
        {
        }
        
        mySleep(250);                   
        
        oInFile = new File ( sFile );
        oOutFile = new File ( tmpFile );
        
        boolean bResult = true;
        
        Count = 0;
        boolean bSubResult=false;
        
        System.gc();
                //
                //    We don't know the order that delete or renameTo may fail.
                //    So we separate and track them independently.
                //
        while ( Count < RETRY )
        {
            boolean bDeleteResult = oInFile.delete();
            mySleep(250);                   
            
            
            if (bDeleteResult == false) {
                        logMessage("PatchEngineImpl.delete: file failed " + Count + " times. File=" + oInFile.getAbsolutePath());
                        System.gc();
                        bDeleteResult=true;
            }
            
            bSubResult = bResult & oOutFile.renameTo(oInFile);
            mySleep(250);                   
            
            if ( bSubResult == true)
                Count =  RETRY;
            else {
                        logMessage("PatchEngineImpl.renameTo: file failed " + Count + " times. File=" + oInFile.getAbsolutePath());
                        System.gc();
            }
                    
            Count++;
        }
        
        bResult = bSubResult;
        
        return bResult;
    }
    // ------------- End of restore ----------------------------------------------
    
    //
    // doAddLineToFile - add a line in the given file. 
    //
    private boolean doAddLineToFile ( String sCommand )
    {
        logMessage("PatchEngineImpl.doAddLineToFile: >" + sCommand + "<");
        boolean bResult  = true;
        boolean bExactMatch = true;
        boolean bAfter = true;
        boolean bOnce = true;
        
        FalconStringTokenizer sTokenizer = null;
        String sFile = null;
        String sTestString = null;
        String sLine       = null;
        
        try {
            sTokenizer = new FalconStringTokenizer ( sCommand, _sDeliminator);
            if ( sTokenizer != null )
            {
                String sCommand1   = sTokenizer.nextToken();
                String sPlatform1  = sTokenizer.nextToken();
                String sDatabase1  = sTokenizer.nextToken();
                try
                {
                    reportError  = sTokenizer.nextToken();
                    if ( reportError.equals("") )
                    {  
                        reportError = "errorcontinue";
                    }
                 }
                 catch (Exception ex) {
                    reportError = "errorcontinue";
                 }      
                String sFile1      = sTokenizer.nextToken();
                String sTestString1 = sTokenizer.nextToken();
                String sLine1      = sTokenizer.nextToken();
                
                try
                {
                    String sBool1 = sTokenizer.nextToken();
                    if ( sBool1 != null )
                    {
                        if ( sBool1.equalsIgnoreCase("contains"))
                        {
                            bExactMatch = false;
                        }
                    }
                }
                catch ( Exception oException )
                {
                }
                try
                {
                    String sBool1 = sTokenizer.nextToken();
                    if ( sBool1 != null )
                    {
                        if ( sBool1.equalsIgnoreCase("before"))
                        {
                            bAfter = false;
                        }
                    }
                }
                catch ( Exception oException )
                {
                }
                try
                {
                    String sBool1 = sTokenizer.nextToken();
                    if ( sBool1 != null )
                    {
                        if ( sBool1.equalsIgnoreCase("all"))
                        {
                            bOnce = false;
                        }
                    }
                }
                catch ( Exception oException )
                {
                }
                
                logMessage("PatchEngineImpl.doAddLineToFile: sCommand            = >" + sCommand1 + "<");
                logMessage("PatchEngineImpl.doAddLineToFile: sPlatform           = >" + sPlatform1 + "<");
                logMessage("PatchEngineImpl.doAddLineToFile: sDatabase           = >" + sDatabase1 + "<");
                logMessage("PatchEngineImpl.doAddLineToFile: reportError         = >" + reportError + "<");
                logMessage("PatchEngineImpl.doAddLineToFile: sFile               = >" + sFile1 + "<");
                logMessage("PatchEngineImpl.doAddLineToFile: sTestString         = >" + sTestString1 + "<");
                logMessage("PatchEngineImpl.doAddLineToFile: sLine               = >" + sLine1 + "<");
                logMessage("PatchEngineImpl.doAddLineToFile: bExactMatch         = >" + Boolean.toString(bExactMatch) + "<");
                logMessage("PatchEngineImpl.doAddLineToFile: bAfter              = >" + Boolean.toString(bAfter) + "<");
                logMessage("PatchEngineImpl.doAddLineToFile: bOnce               = >" + Boolean.toString(bOnce) + "<");
                
                sFile                   = expandCommandLine(sFile1);
                sTestString             = expandCommandLine(sTestString1);     
                sLine                   = expandCommandLine(sLine1);           
                logMessage("PatchEngineImpl.doAddLineToFile: sExpandedFile       = >" + sFile + "<");
                logMessage("PatchEngineImpl.doAddLineToFile: sExpandedTestString = >" + sTestString + "<");
                logMessage("PatchEngineImpl.doAddLineToFile: sExpandedLine       = >" + sLine + "<");

                if (verifyPlatform(sPlatform1))
                {
                                    logMessage("PatchEngineImpl.doAddLineToFile: passed platform check");
                    if (    verifyDatabase(sDatabase1) != false)
                    {
                                            logMessage("PatchEngineImpl.doAddLineToFile: passed database check");
                                            logMessage("PatchEngineImpl.doAddLineToFile: first check to see if the line is already there");
                        try
                        {
                            if ( isLineInFile ( sFile, sLine ) == true )
                            {
                                            logMessage("PatchEngineImpl.doAddLineToFile: line all ready there - skip");
                                  return true;
                              }
                        } catch ( FileNotFoundException oException )
                        {
                                            logMessage("PatchEngineImpl.doAddLineToFile: file not found during check - exit method");
                              return false;
                          }
                          mySleep(250);                   

                                            logMessage("PatchEngineImpl.doAddLineToFile: line not found so lets add it");
                        if ( addLineToFile ( sFile, sTestString, sLine, bExactMatch, bAfter, bOnce ) == true )
                          {
                                            logMessage("PatchEngineImpl.doAddLineToFile: line added");
                              bResult = true;
                          }
                          else
                          {
                                            logMessage("PatchEngineImpl.doAddLineToFile: line add failed");
                              bResult  = false;
                              appendPatchErrorMsg ( "PatchEngineImpl.doAddLineToFile: [" + sCommand + "] on file:" + sFile + " failed<");
                          }
                          mySleep(250);                   
                        
                      }
                  }
             }
             else
                 bResult = false;
         }
         catch ( Exception oException )
         {

                    logMessage("PatchEngineImpl.doAddLineToFile: caught Exception");
                    logMessage("PatchEngineImpl.doAddLineToFile: " + oException.getMessage());
                 bResult = false;
                    appendPatchErrorMsg ( "PatchEngineImpl.doAddLineToFile: [" + sCommand + "] caught Exception = >" + oException.getMessage() + "<");
          }
         
         return bResult;
    }
    // ----------------- End of doAddLineToFile -------------------------------------------
    
    //
    // isLineInFile - Check to see if the given line 
    //                is already in the given properties file
    //
    private boolean isLineInFile ( String sFile, String sLine ) throws FileNotFoundException
    {
        boolean bResult = false;

        // get a file specifier
        FileInputStream oInputStream = null;
        InputStreamReader osr = null;
        BufferedReader in = null;
        String sLineFromFile = null;
        String sLineFromFileUC = null;
        
        boolean bEOF = false;
        
        try
        {
            oInputStream = new FileInputStream ( sFile );
            osr = new InputStreamReader (oInputStream);
            in = new BufferedReader(osr);
        }
        
        catch ( FileNotFoundException oException )
        {
            throw oException;
        }
        
        String sUCString = null;

        
        try
        {
            sLineFromFile = in.readLine();
            
            if (sLineFromFile == null)
            {
                bEOF = true;
            }
        }
        catch ( IOException ex )
        {
            bEOF = true;
        }
            
        while ( (bEOF == false))
        {
            
            // Check to see if the line matches

            if (  sLineFromFile.equalsIgnoreCase(sLine))
            {
                bResult = true;
                break;
            }
            
            else
            {
                try
                {
                    sLineFromFile = in.readLine();
                    if (sLineFromFile == null)
                    {
                        bEOF = true;
                    }
                }
                catch ( IOException ex )
                {
                    bEOF = true;
                }
            }
            
        }
      
        try
        {
            in.close();
            oInputStream.close();
        }
        
        catch ( Exception oException )
        { }
        
        return bResult;
    }
}
