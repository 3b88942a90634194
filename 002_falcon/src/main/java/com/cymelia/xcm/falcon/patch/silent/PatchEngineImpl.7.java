package com.cymelia.xcm.falcon.patch.silent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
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
import java.nio.file.StandardCopyOption;

/**
 * Runs copy, move and delete actions from ":"-separated action strings, and restores labelled
 * property lines. The backup and root-switch settings are kept per instance, while the error text
 * is shared by all instances.
 */
public class PatchEngineImpl
{

    //////////////////////////////////////////////////////////////////////
    //
    //   N a m e s   a n d   D e f i n e s   
    //
    //////////////////////////////////////////////////////////////////////

    private String  _sDeliminator = ":";
    private String  _sTargetFalconRoot = FalconPatchConstants.FALCON_ROOT;
    private String  _sCurrentFalconRoot = FalconPatchConstants.FALCON_ROOT;
    private boolean _bSwitchFalconRoot  = false;

    /**
     * The platform line separator, used to end each error message.
     */
    public static final String NEWLINE = System.getProperty ("line.separator");

    /**
     * The text is static, so messages from every instance build up in the same string.
     */
    private static String _sPatchErrorMsg = "";

    /** true if we back up files by default */
    private boolean _bBackUp      = true;

    /** true if we replace existing files by default */
    private boolean _bOverWrite   = true;

    /** true if we record the user/group for the files we update. */
    private boolean _bUpdateUserGroup = false;

    /** error level of the current action, defaults to errorcontinue */
    private String reportError = "errorcontinue";

    ///////////////////////////////////////////////////////////////////////////
    //
    //   P r i v a t e   M e t h o d s   R u n   A c t i o n s
    //
    ///////////////////////////////////////////////////////////////////////////

    /** do the copy for SUCCESS=... FAIL=... OR EXECUTE=...
     * @param sAction is the data string for the action
     * @return true or false based on the success or failure of the action
     */
    private boolean doCopy (String sAction)
    {
        logMessage ("PatchEngineImpl.doCopy: " + sAction);
        // The delimiter is ":"
        // ACTION : PLATFORM : DATABASES : REPORTERROR : FROM : TO : FORCE

        String   sCommand  = null;
        String   sPlatform = null;
        String   sFrom     = null;
        String   sTo       = null;
        String   sForce    = null;
        String   sDatabase = null;
        boolean  bForce    = false;
        boolean  bResult   = true;
        File     fFrom     = null;
        File     fTo       = null;
        File     fBackup   = null;

        // parse the files
        try
        {
            // a missing or empty error level token defaults to errorcontinue
            FalconStringTokenizer st = new FalconStringTokenizer (sAction, _sDeliminator);
            if (st == null)
                return true;
            sCommand  = st.nextToken();
            sPlatform = st.nextToken();
            sDatabase = st.nextToken();
            try
            {
               // reportError is a field, so each parsed action overwrites it, and the value stays
               // after the action returns.
               reportError = st.nextToken();
               if (reportError.equals(""))
               {
                   reportError = "errorcontinue";
               }
            }catch (Exception e)
            {
              reportError = "errorcontinue";
            }
            sFrom     = st.nextToken();
            sTo       = st.nextToken();
            sForce    = st.nextToken();

            logMessage ("PatchEngineImpl.doCopy sCommand  = >" + sCommand  + "<");
            logMessage ("PatchEngineImpl.doCopy sPlatform = >" + sPlatform + "<");
            logMessage ("PatchEngineImpl.doCopy sDatabase = >" + sDatabase + "<");
            logMessage ("PatchEngineImpl.doCopy reportError = >" + reportError + "<");
            logMessage ("PatchEngineImpl.doCopy sFrom     = >" + sFrom     + "<");
            logMessage ("PatchEngineImpl.doCopy sTo       = >" + sTo       + "<");
            logMessage ("PatchEngineImpl.doCopy sForce    = >" + sForce    + "<");

            // new Boolean is true only for "true" in any letter case. Any other text, or null,
            // means no force.
            bForce = new Boolean(sForce).booleanValue();
            logMessage ("PatchEngineImpl.doCopy bForce    = >" + Boolean.toString (bForce) + "<");

            // first make sure we run with this platform
            if (!verifyPlatform (sPlatform))
            {
                // this is normal
                return true;
            }
            logMessage ("PatchEngineImpl.doCopy passed platform check");

            // first make sure we run with this database
            boolean bDatabaseCheck = true;
            bDatabaseCheck = verifyDatabase (sDatabase);
            if (bDatabaseCheck)
            {
                logMessage ("PatchEngineImpl.doCopy passed database check");
            }
            if (!bDatabaseCheck)
            {
                // A database mismatch makes doCopy return false, while doMove and doDelete return
                // true for the same case. A platform mismatch returns true in all three.
                return false;
            }

            // expand/ replace environment variables
            sFrom       = expandCommandLine (sFrom);
            sTo         = expandCommandLine (sTo);

            // The root switch is applied to the already expanded path, to both source and
            // destination.
            if (_bSwitchFalconRoot)
            {
                // switch the falcon root for the source
                sFrom = parseFalconRoot (sFrom, _sCurrentFalconRoot, _sTargetFalconRoot);
            }
            if (_bSwitchFalconRoot)
            {
                // switch the falcon root for the destination
                sTo = parseFalconRoot (sTo, _sCurrentFalconRoot, _sTargetFalconRoot);
            }
            logMessage ("PatchEngineImpl.doCopy sFrom     = >" + sFrom     + "<");
            logMessage ("PatchEngineImpl.doCopy sTo       = >" + sTo       + "<");

            fFrom       = new File (sFrom);
            fTo         = new File (sTo);

            // first make sure we have the from file and that it is not a directory
            if (!fFrom.exists())
            {
                // A missing source or a directory source fails the copy. Only single files are
                // copied.
                return false;
            }
            if (fFrom.isDirectory())
            {
                return false;
            }

            // if we have the to file, back it up if allowed
            if (fTo.exists() && _bBackUp)
            {
                // The backup is taken before the force check, so an existing destination is backed
                // up even when the copy is then skipped.
                backupFileByCopy (sTo);
            }

            // now check the overwrite logic
            if ((fTo.exists()) && (!bForce))
            {
                // skip copy as we don't want to overwrite an existing file
                return false;
            }
            // The result of the delete is ignored. The gc gives unreferenced streams a chance to
            // be finalized and let go of the file, and the pause gives the file system time before
            // the new output stream opens it.
            if (fTo.exists() && bForce)
            {
                // delete the existing destination first
                System.gc();
                fTo.delete();
                mySleep (250);
            }

            FileOutputStream  fw   = null;
            FileInputStream   fr   = null;
            BufferedInputStream     br = null;
            BufferedOutputStream    bw = null;
            int len;

            fr = new FileInputStream(fFrom);
            fw = new FileOutputStream(fTo);
            br = new BufferedInputStream (fr);
            bw = new BufferedOutputStream (fw);
            byte[] buf = new byte[1024];      // read from input stream into this byte array
            // read returns -1 at end of stream, which ends the loop.
            while ((len=br.read(buf)) > 0)
            {
                bw.write(buf,0,len);
            }
            br.close();
            // Closing the buffered stream flushes the last partial buffer to the file.
            bw.close();

            return true;
        }
        catch (Exception e)
        {
            appendPatchErrorMsg ("PatchEngineImpl.doCopy: [" + sAction + "] caught Exception = >" + e.getMessage() + "<");
            return false;
        }

    }  // end of private doCopy

    public static void appendPatchErrorMsg(String errMsg)
    {
        // Messages containing "Start installing" are added without the error prefix. Every message
        // ends with the platform line separator. A null errMsg throws NullPointerException.
        if(errMsg.indexOf("Start installing") >= 0)
            _sPatchErrorMsg += errMsg + NEWLINE;
        else
            _sPatchErrorMsg += "FalconUpdateError: " + errMsg + NEWLINE;
    }

    /** used to check the existance of a directory, creating it if it is missing
     * @param sDiskDirectory is the directory that contains the file
     * @return true if the directory exists
     */
    private boolean verifyDirectory (String sDiskDirectory)
    {
        boolean bResult = true;
        File fDiskDirectory = new File (sDiskDirectory);

        if (fDiskDirectory.exists())
        {
            if (fDiskDirectory.isDirectory())
            {
                bResult = true;
            }
            else
            {
                // The path exists but is a file, so it cannot serve as a directory.
                bResult = false;
            }
        }
        else
        {
            // mkdirs also creates missing parent directories and returns false if any of them
            // cannot be created.
            bResult = fDiskDirectory.mkdirs();
        }

        return bResult;
    }  // end of verifyDirectory

    public boolean getUpdateUserGroup()
    {
        return _bUpdateUserGroup;
    }

    public void setUpdateUserGroup (boolean bUpdateUserGroup)
    {
        _bUpdateUserGroup = bUpdateUserGroup;
    }

    /** used to backup the file sFile via a copy, */
    private void backupFileByCopy (String sFile)
    {
        // move existing file to a backup

        try
        {
            File fFile = new File (sFile);

            String sBackupFile = getBackupName (sFile, "bak");

            File fBackupFile = new File (sBackupFile);

            FileOutputStream fos = new FileOutputStream (fBackupFile);
            FileInputStream  fis = new FileInputStream (fFile);

            // read the existing contents of fFile and dump to fBackupFile
            int iFileLength = (int) fFile.length();
            // The whole file is read into one buffer of its length. For an empty file the read
            // returns 0 at once, and an empty backup is written.
            byte [] bBuffer = new byte [iFileLength];
            int iRead = 0;

            while ((iRead = fis.read (bBuffer, 0, iFileLength)) > 0)
            {
                fos.write (bBuffer, 0, iRead);
            }

            // release back to the system
            fos.flush();
            fos.close();
            fis.close();

            // sleep a bit so UNIX can catch up
            mySleep (1000);

            // the backup file may be owned by the wrong user/group, so update it
            boolean bUserGroup = updateUserGroupForFile (sBackupFile);
            // The user/group update runs after the streams are closed and a 1000 ms pause. Its
            // result is only logged.
            logMessage ("PatchEngineImpl.backupFileByCopy user/group result >" + Boolean.toString (bUserGroup) + "<");
        }
        catch (FileNotFoundException fnfe)
        {
            // Backup failures are only logged. The caller carries on with the copy or move
            // regardless.
            logMessage ("PatchEngineImpl.backupFileByCopy: caught FileNotFoundException " + fnfe.getMessage());
        }
        catch (IOException ioe)
        {
            logMessage ("PatchEngineImpl.backupFileByCopy: caught IOException " + ioe.getMessage());
        }

        return;
    }  // end of backupFileByCopy

    /**
     *  Returns the first name of the form <name>.<ext> or <name><n>.<ext>
     *  that does not exist yet, the number going right before the extension.
     */
    public String getBackupName(String sBackupName, String sBackupExtension)
    {
        File fBackupName = new File(sBackupName + "." + sBackupExtension);
        String sResult = sBackupName + "." + sBackupExtension;

        if (fBackupName.exists())
        {
            // loop until we find a file that doesn't exist
            boolean bLoop = true;
            for(int iCount = 0; bLoop; iCount++)
            {
                // test for file name
                sResult = sBackupName + Integer.toString(iCount) + "." + sBackupExtension;
                File fResult = new File(sResult);
                if (!fResult.exists())
                    bLoop = false;
            }
        }

        return sResult;
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // do the delete for SUCCESS=... FAIL=... OR EXECUTE=...
    //
    ///////////////////////////////////////////////////////////////////////////
    private boolean doDelete (String sAction)
    {
        logMessage ("PatchEngineImpl.doDelete: " + sAction);

        // The delimiter is ":"
        // ACTION : PLATFORM : DATABASES : REPORTERROR : LOCATION

        String   sCommand  = null;
        String   sPlatform = null;
        String   sLocation = null;
        String   sDatabase = null;
        boolean  bResult   = true;
        File     fLocation = null;

        // parse the files
        try
        {
            // a missing or empty error level token defaults to errorcontinue
            FalconStringTokenizer st = new FalconStringTokenizer (sAction, _sDeliminator);
            if (st == null)
                return bResult;
            logMessage ("PatchEngineImpl.doDelete: parse command line");
            sCommand  = st.nextToken();
            sPlatform = st.nextToken();
            sDatabase = st.nextToken();
            try
            {
               reportError = st.nextToken();
               if (reportError.equals(""))
               {
                 reportError = "errorcontinue";
               }
            }catch (Exception e)
            {
              reportError = "errorcontinue";
            }
            sLocation = st.nextToken();

            logMessage ("PatchEngineImpl.doDelete sCommand  = >" + sCommand  + "<");
            logMessage ("PatchEngineImpl.doDelete sPlatform = >" + sPlatform + "<");
            logMessage ("PatchEngineImpl.doDelete sDatabase = >" + sDatabase + "<");
            logMessage ("PatchEngineImpl.doDelete reportError = >" + reportError + "<");
            logMessage ("PatchEngineImpl.doDelete sLocation = >" + sLocation + "<");

            // first make sure we run with this platform
            if (!verifyPlatform (sPlatform))
            {
                // this is normal
                return bResult;
            }
            logMessage ("PatchEngineImpl.doDelete passed platform check");

            // first make sure we run with this database
            boolean bDatabaseCheck = true;
            bDatabaseCheck = verifyDatabase (sDatabase);
            if (bDatabaseCheck)
            {
                logMessage ("PatchEngineImpl.doDelete passed database check");
            }
            if (!bDatabaseCheck)
            {
                // bResult is still true here, so a database mismatch counts as success.
                return bResult;
            }

            // expand/ replace environment variables
            sLocation = expandCommandLine (sLocation);

            if (_bSwitchFalconRoot)
            {
                // switch the falcon root for the location
                sLocation = parseFalconRoot (sLocation, _sCurrentFalconRoot, _sTargetFalconRoot);
            }
            logMessage ("PatchEngineImpl.doDelete sLocation     = >" + sLocation     + "<");

            fLocation = new File (sLocation);

            // only delete if the location exists
            if (fLocation.exists())
            {
                // a directory has to be deleted recursively
                if (fLocation.isDirectory())
                {
                    logMessage ("PatchEngineImpl.doDelete call deleteDir for >" + sLocation + "<");
                    // Children are removed first. The first child that cannot be deleted stops the
                    // walk, which can leave a partly emptied tree.
                    bResult = deleteDir (fLocation);
                    logMessage ("PatchEngineImpl.doDelete back from deleteDir and bResult = >" + Boolean.toString (bResult) + "<");
                }
                else
                {
                    logMessage ("PatchEngineImpl.doDelete single file - delete >" + sLocation + "<");
                    System.gc();
                    bResult = fLocation.delete();
                    logMessage ("PatchEngineImpl.doDelete delete bResult = >" + Boolean.toString (bResult) + "<");
                }

            }
            else
            {
                logMessage ("PatchEngineImpl.doDelete >" + sLocation + "< does not exist");
                // A location that does not exist counts as a failed delete.
                bResult = false;
            }

            return bResult;
        }
        catch (Exception e)
        {
            logMessage ("PatchEngineImpl.doDelete caught exception " + e.getMessage());
            return false;
        }

    }  // end of private doDelete

    /** set the default backup flag
     *
     * @param  bBackUp is the true or false flag to turn on or off backup
     */
    public void setBackUp (boolean bBackUp)
    {
        _bBackUp = bBackUp;
    } /* end of setBackUp (bool) */

    /** get the default backup flag
     *
     * @return the state of _bBackUp
     */
    public boolean getBackUp ()
    {
        return _bBackUp;
    } /* end of getBackUp */

    private boolean deleteDir (File dir)
    {
        logMessage ("PatchEngineImpl.deleteDir: start");
        logMessage ("PatchEngineImpl.deleteDir: dir = >" + dir.getAbsolutePath() + "<");

        // assume that this call will fail
        boolean bResult = false;

    if (dir.isDirectory())
    {
       logMessage ("PatchEngineImpl.deleteDir: dir >" + dir.getAbsolutePath() + "< - is a directory");
           String[] children = dir.list();

           logMessage ("PatchEngineImpl.deleteDir: dir >" + dir.getAbsolutePath() + "< - found children");
           for (int i=0; i<children.length; i++)
           {
                // recursion
                logMessage ("PatchEngineImpl.deleteDir: for dir >" + dir.getAbsolutePath() + "< - delete >" + children[i] + "<");
                // Each entry is handled by the same method, so subdirectories are emptied before
                // their own delete.
                boolean success = deleteDir (new File(dir, children[i]));
                logMessage ("PatchEngineImpl.deleteDir: for dir >" + dir.getAbsolutePath() + "< - delete >" + children[i] + "< result >" + Boolean.toString (success) + "<");

                if (!success)
                {
                    // didn't delete so bail out
                    return false;
                }
           }

    }

    // now we're ready to delete
    // sometimes folders are slow to delete, so retry the delete a few times
    boolean bLoop = true;
    int iLoop = 0;

    logMessage ("PatchEngineImpl.deleteDir: dir >" + dir.getAbsolutePath() + "< - file so now delete");
    System.gc();
    // Up to six delete attempts, because iLoop is compared before it is incremented and takes the
    // values 0 through 5. There is no pause between attempts. A plain file reaches this point
    // directly without being listed.
    while (bLoop && iLoop++ <= 5)
    {
       // The directory is now empty so delete it
       bResult = dir.delete();
       if (bResult)
       {
           // done so get out
           bLoop = false;
       }
       else
       {
           // we will loop again
           logMessage ("PatchEngineImpl.deleteDir: retry delete on >" + dir.getAbsolutePath() + "<");
       }
    }

        logMessage ("PatchEngineImpl.deleteDir: delete dir result = >" + Boolean.toString (bResult) + "<");

        return bResult;
    }  // end of deleteDir

    ///////////////////////////////////////////////////////////////////////////
    //
    // do the move for SUCCESS=... FAIL=... OR EXECUTE=...
    //
    ///////////////////////////////////////////////////////////////////////////
    private boolean doMove (String sAction)
    {
        logMessage ("PatchEngineImpl.doMove: " + sAction);

        // The delimiter is ":"
        // ACTION : PLATFORM : DATABASES : REPORTERROR : FROM : TO : FORCE

        String   sCommand  = null;
        String   sPlatform = null;
        String   sFrom     = null;
        String   sTo       = null;
        String   sDatabase = null;
        String   sForce    = null;
        boolean  bForce    = false;
        boolean  bResult   = true;
        File     fFrom     = null;
        File     fTo       = null;
        File     fBackup   = null;

        // parse the files
        try
        {
            // a missing or empty error level token defaults to errorcontinue
            FalconStringTokenizer st = new FalconStringTokenizer (sAction, _sDeliminator);
            if (st == null)
                return false;
            sCommand  = st.nextToken();
            sPlatform = st.nextToken();
            sDatabase = st.nextToken();
            try
            {
               reportError = st.nextToken();
               if (reportError.equals(""))
               {
                   reportError = "errorcontinue";
               }
            }catch (Exception e)
            {
              reportError = "errorcontinue";
            }
            sFrom     = st.nextToken();
            sTo       = st.nextToken();
            sForce    = st.nextToken();

            logMessage ("PatchEngineImpl.doMove sCommand  = >" + sCommand  + "<");
            logMessage ("PatchEngineImpl.doMove sPlatform = >" + sPlatform + "<");
            logMessage ("PatchEngineImpl.doMove sDatabase = >" + sDatabase + "<");
            logMessage ("PatchEngineImpl.doMove reportError = >" + reportError + "<");
            logMessage ("PatchEngineImpl.doMove sFrom     = >" + sFrom     + "<");
            logMessage ("PatchEngineImpl.doMove sTo       = >" + sTo       + "<");
            logMessage ("PatchEngineImpl.doMove sForce    = >" + sForce    + "<");

            // Same rule as doCopy: only "true" in any case enables force.
            bForce = new Boolean(sForce).booleanValue();
            logMessage ("PatchEngineImpl.doMove bForce    = >" + Boolean.toString (bForce) + "<");

            // first make sure we run with this platform
            if (!verifyPlatform (sPlatform))
            {
                // this is normal
                return true;
            }
            logMessage ("PatchEngineImpl.doMove passed platform check");

            // first make sure we run with this database
            boolean bDatabaseCheck = true;
            bDatabaseCheck = verifyDatabase (sDatabase);
            if (bDatabaseCheck)
            {
                logMessage ("PatchEngineImpl.doMove passed database check");
            }
            if (!bDatabaseCheck)
            {
                // A database mismatch counts as success for a move.
                return true;
            }

            // expand/ replace environment variables
            sFrom       = expandCommandLine (sFrom);
            sTo         = expandCommandLine (sTo);

            if (_bSwitchFalconRoot)
            {
                // switch the falcon root for the source
                sFrom = parseFalconRoot (sFrom, _sCurrentFalconRoot, _sTargetFalconRoot);
            }
            if (_bSwitchFalconRoot)
            {
                // switch the falcon root for the destination
                sTo = parseFalconRoot (sTo, _sCurrentFalconRoot, _sTargetFalconRoot);
            }
            logMessage ("PatchEngineImpl.doMove sFrom     = >" + sFrom     + "<");
            logMessage ("PatchEngineImpl.doMove sTo       = >" + sTo       + "<");

            fFrom       = new File (sFrom);
            fTo         = new File (sTo);

            // first make sure we have the from file
            if (!fFrom.exists())
            {
                return false;
            }

            // now check the overwrite logic
            if ((!fTo.exists()) || (bForce))
            {
                // try a rename first and fall back to a copy
                if (!fFrom.renameTo(fTo))
                {
                    // The fallback copy replaces an existing destination, which is only reached
                    // when bForce is set. The source is deleted only after the copy succeeds.
                    // Unlike doCopy, no backup of the destination is taken.
                    Files.copy(fFrom.toPath(), fTo.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    Files.delete(fFrom.toPath());
                }
                mySleep (250);

            }
            else
            {
                // skip move as we don't want to overwrite an existing file
                return false;
            }

            return true;
        }
        catch (Exception e)
        {
            logMessage ("PatchEngineImpl.doMove: caught exception " + e.getMessage());
            return false;
        }
    }  // end of private doMove

    /** set the default overwrite flag
     *
     * @param  bOverWrite is the true or false flag to turn on or off overwrite of old file
     */
    public void setOverWrite (boolean bOverWrite)
    {
        _bOverWrite = bOverWrite;
    }

    /** get the default overwrite flag
     *
     * @return _bOverWrite is the true or false flag to turn on or off overwrite of old file
     */
    public boolean getOverWrite ()
    {
        return _bOverWrite;
    }

    /** The goal of restorePropertyFile -- copy defined lines to the original file
     *  to restore the custom properties.
     * @param sLabel is the label that is used to turn off, the symbols "#<sLabel>" are assumed to be in the line
     * @param sFileName is the file name that we are going to replace lines in.  A file with this name followed by ".hld" is created.
     * @return true if the file was restored or there was nothing to restore
     */
    private boolean restorePropertyFile(String sLabel, String sFileName)
    {
        // define variables
        FileOutputStream  fos = null;
        FileInputStream   ios = null;
        InputStreamReader isr = null;
        OutputStreamWriter osw = null;
        BufferedReader br = null;
        BufferedWriter bw = null;
        // The hold file sits beside the original and takes its name once the original is deleted.
        String sOutputFileName = sFileName + ".hld";
        boolean bDone = false;
        boolean bError = false;
        String sInputLine = null;
        int iMaxTries = 5;
        String MODIFY_TAG = "MODIFY";
        String INSERT_TAG = "INSERT";

        // first build the buffered reads and writes for the file
        try
        {
            ios = new FileInputStream(sFileName);
            isr = new InputStreamReader(ios);
            br = new BufferedReader(isr);
        }
        catch (FileNotFoundException fnfe)
        {
            // Don't return false here since it is normal to NOT have a restore file;
            return true;
        }
        try
        {
            fos = new FileOutputStream(sOutputFileName);
            osw = new OutputStreamWriter(fos);
            bw = new BufferedWriter(osw);
        }
        catch (Exception e)
        {
            // bad news
            return false;
        }

        // now loop until the file is misshandled or end of file
        // get the first line
        try
        {
            sInputLine = br.readLine();
            // An empty input file skips the loop but still produces an empty ".hld" file, which
            // then replaces the original.
            if (sInputLine == null) bDone = true;
        }
        catch (IOException ioe)
        {
            bDone = true;
            bError = true;
        }

        // The trailing space is part of the modify tag. With sLabel "gob", the line "#gobMODIFY
        // key=1" is written out as "key=1", and the line after it is dropped.
        String modifyTag = "#" + sLabel + MODIFY_TAG + " ";
        // The insert tag has no trailing space, so any line that starts with "#gobINSERT" matches.
        // That line and the one after it are both dropped.
        String insertTag = "#" + sLabel + INSERT_TAG;
        boolean readNextLine = false;

        while (!bDone)
        {
            // read the buffer line by line
            readNextLine = false;
            // first check is the case where the modify line starts with #sLabelMODIFY
            // Note that with this scheme, sLabel that is both a prefix and complete
            // for example 'gob' and 'gob2' will both work assuming that the MODIFY and
            // INSERT label is terminating the label part
            if (sInputLine.startsWith(modifyTag))
            {
             try
             {
            // write the rest of the line after the tag, the next line is skipped
            bw.write(sInputLine.substring(modifyTag.length()));
           bw.newLine();
               readNextLine = true;
             }
             catch (IOException ioe)
             {
            // punt this one
            bDone = true;
            bError = true;
             }
            }
            else
            {
           if (sInputLine.startsWith(insertTag))
           {
             // this is sLabelINSERT so drop it and the next line
              readNextLine = true;
          }
            else
          {
             // write the line and a newline
             try
             {
            bw.write(sInputLine);
            bw.newLine();
             }
             catch (IOException ioe)
             {
            // punt this one
            bDone = true;
            bError = true;
             }
          }
            }

            // read the for the next loop through
            try
            {
           // After a tagged line, one extra line is read and discarded before the next line to
           // examine. At end of file both reads return null, so the loop ends cleanly.
           if (readNextLine)
           {
          // skip the line following the tag
          sInputLine = br.readLine();
           }
               sInputLine = br.readLine();
               if (sInputLine == null)
              bDone = true;
            }
            catch (IOException ioe)
            {
           bDone = true;
           bError = true;
            }
        } // done while !bDone

        // close input and output files
        try
        {
           ios.close();
           bw.flush();
           bw.close();
        }
        catch (Exception e)
        {
        }

        // keep the original file if the hold file is incomplete
        if (bError)
        {
           // On any read or write error the partial hold file is removed and the original file is
           // left untouched.
           new File(sOutputFileName).delete();
           return false;
        }

        // wait a bit and then delete the original and then rename the "hld" to the original file name
        mySleep(250);

        File fInputFileName = new File(sFileName);
        File fOutputFileName = new File(sOutputFileName);
        System.gc();
        boolean bWorked = true;

        // special loop to handle delete / rename problem
        for (int i=0; i < iMaxTries; i++)
        {
           // delete the file
           bWorked = fInputFileName.delete();
           mySleep(250);
           // in theory, if the delete works, then the rename will work.  But until
           // you prove otherwise, better program defensively
           if (!bWorked)
           {
              logMessage("PatchEngineImpl.delete: file failed " + i + " times. File=" + fInputFileName.getAbsolutePath());
           System.gc();
              // A failed delete does not end this attempt. The rename is still tried, and the next
              // pass retries the delete.
              bWorked = true;   // still try the rename below
           }

           // regardless of the return value, try to rename it.  if renaming hits a snag,
           // then it will spin in a loop
           bWorked = bWorked & fOutputFileName.renameTo(fInputFileName);
           mySleep(250);

           if (bWorked)
           {
              return bWorked;  // force the return out of the loop.
           }
           else
           {
              logMessage("PatchEngineImpl.renameTo: file failed " + i + " times. File=" + fInputFileName.getAbsolutePath());
           System.gc();
           }
        } // done looping through for this bit until bWorked

        // Reached only after iMaxTries (5) failed rounds, each pausing 500 ms, so it always
        // returns false here.
        return bWorked;
    }

}
