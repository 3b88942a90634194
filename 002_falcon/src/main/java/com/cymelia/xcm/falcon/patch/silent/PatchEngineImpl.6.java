/*
 * Applies entries from a patch jar to disk and keeps backups of what it replaces. doExtract parses
 * a colon-separated action and checks platform and database. It then either extracts one entry
 * through extractFile or, for a jar path ending in "*", walks getJarIndex and copies every
 * matching entry under a target directory, with isWithinDirectory as a guard. Files about to be
 * replaced may be renamed to ".bak" by backupFile, while backupDir packs a whole tree collected by
 * findFiles into a jar. After writing, updateUserGroupForFile builds chown and chgrp "run" actions
 * for doRun, reusing the reportError value that the last doExtract parsed.
 */
package com.cymelia.xcm.falcon.patch.silent;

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
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

public class PatchEngineImpl {
    
    //
    //  Object variables
    //
    private String          _sDeliminator                             = ":";
                                                                      
    /**
     * Only its isLinux answer is read here, to choose the platform token of the chown/chgrp
     * actions. It must be set before updateUserGroupForFile runs with _bUpdateUserGroup true.
     */
    private FalconEnv       feTargetEnv                               = null;
                                                                      
    /**
     * Patch jar that getJarIndex and extractFile open; each of those calls opens it again rather
     * than sharing one handle.
     */
    private String          _sPatchJar                                = null;
                                                                      
    /**
     * When _bSwitchFalconRoot is true, doExtract passes disk paths through parseFalconRoot with
     * _sCurrentFalconRoot and this value, both before and after building per-entry target paths.
     */
    private String          _sTargetFalconRoot                        = FalconPatchConstants.FALCON_ROOT;
                                                                      
    private String          _sCurrentFalconRoot                       = FalconPatchConstants.FALCON_ROOT;
    
    private boolean         _bSwitchFalconRoot                        = false;
    
    /**
     * Read only in the wildcard branch of doExtract: an existing target is renamed to ".bak" by
     * backupFile before the entry is extracted over it.
     */
    private boolean         _bBackUp                                  = true;
    
    /**
     * Also read only in the wildcard branch: when false, a target that already exists is skipped
     * before any backup or extraction happens.
     */
    private boolean         _bOverWrite                               = true;
    
    /**
     * Gate for updateUserGroupForFile; while false that method logs and returns true without
     * running any command.
     */
    private boolean         _bUpdateUserGroup                         = false;
                                                                               
    /**
     * Pasted as-is into the chgrp command text, as _sUnixUser is into chown.
     */
    private String          _sUnixGroup                               = null;
                                                                               
    private String          _sUnixUser                                = null;
    
    //
    //  Error handling for patches
    //
    private String          reportError                               = "errorcontinue";
    
    /**
     * Packs every regular file under sLocation into a new jar at sBackupJar. Returns false when
     * sLocation is not a directory, when an old jar cannot be deleted, or on any exception while
     * writing; an empty tree returns true without creating a jar at all.
     */
    private boolean backupDir(String sLocation, String sBackupJar) {
        logMessage("PatchEngineImpl.backupDir: sLocation = >" + sLocation
                + "<");
        logMessage("PatchEngineImpl.backupDir: sBackupJar = >" + sBackupJar
                + "<");
        //
        //  Build a vector of the files that we are interested in backing up
        //
        logMessage("PatchEngineImpl.backupDir: first find the backup files");
        Vector vFiles = new Vector();
        File fLocation = new File(sLocation);
        // Entry names are taken relative to the parent of sLocation, so the directory's own name
        // becomes the top folder inside the jar.
        String sLocationParent = fLocation.getParent();
        int iLocationParent = sLocationParent.length();
        logMessage("PatchEngineImpl.backupDir: sLocationParent = >"
                + sLocationParent + "<");
        if (!fLocation.isDirectory()) {
            logMessage("PatchEngineImpl.backupDir: sLocation is not a directory - returning false");
            return false;
        }
        // The vector starts non-null here, so findFiles cannot return null for this call.
        vFiles = findFiles(fLocation, vFiles);
        if (vFiles == null) {
            logMessage("PatchEngineImpl.backupDir: file vector == null - returning false");
            return false;
        }
        if (vFiles.isEmpty()) {
            logMessage("PatchEngineImpl.backupDir: file list empty - returning true");
            return true;
        }
        //
        //  We have a list of files so now lets create the new jar file
        //
        logMessage("PatchEngineImpl.backupDir: now create the backup jar");
        logMessage("PatchEngineImpl.backupDir: now create the backup jar "
                + sBackupJar);
        File fBackupJar = new File(sBackupJar);
        // An existing jar at the same path is replaced rather than appended to; the short pause
        // after deletion comes before the new file is created.
        if (fBackupJar.exists()) {
            logMessage("PatchEngineImpl.backupDir: backup jar exists - deleting");
            System.gc();
            if (!fBackupJar.delete()) {
                logMessage("PatchEngineImpl.backupDir: backup jar delete failed - returning false");
                return false;
            }
            mySleep(250);
        }
        //
        //  Vars used to copy the files into the jar.
        //  Need to strip off dirs to get where they go
        //
        File fFile = null;
        String sFile = null;
        String sFilePath = null;
        JarFile jfJar = null;
        ZipEntry zeFile = null;
        FileInputStream fisFile = null;
        Enumeration eEnum = vFiles.elements();
        JarOutputStream josBackupJar = null;
        //
        //  Lets make the jar - but handle the fact that the directory
        //  might be enpty
        //
        logMessage("PatchEngineImpl.backupDir: lets make the jar");
        try {
            josBackupJar = new JarOutputStream(new FileOutputStream(sBackupJar));
            // Shared copy buffer reused for every file; each read moves at most its length into
            // the current entry.
            byte[] bBuffer = new byte[18024];
            while (eEnum.hasMoreElements()) {
                fFile = (File) eEnum.nextElement();
                sFile = fFile.getAbsolutePath();
                // Example: sLocation "/opt/app/lib" has parent "/opt/app" (length 8), so
                // "/opt/app/lib/x/y.jar" becomes substring(9), the entry "lib/x/y.jar".
                sFilePath = sFile.substring(iLocationParent + 1);
                logMessage("PatchEngineImpl.backupDir: lets add >" + sFile
                        + "<");
                logMessage("PatchEngineImpl.backupDir:      as  >" + sFilePath
                        + "<");
                zeFile = new ZipEntry(sFilePath);
                josBackupJar.putNextEntry(zeFile);
                //
                //  Now read into the jar.
                //
                fisFile = new FileInputStream(fFile);
                int iFileLength = (int) fFile.length();
                // A zero-length file still gets its own entry, just with no data written.
                if (iFileLength == 0) {
                    logMessage("PatchEngineImpl.backupDir: >" + sFile
                            + "< zero length - closing");
                } else {
                    int iRead = 0;
                    while ((iRead = fisFile.read(bBuffer)) > 0) {
                        josBackupJar.write(bBuffer, 0, iRead);
                    }
                }
                fisFile.close();
                // Each entry must be closed before the next putNextEntry call so the data stays
                // with the right name.
                josBackupJar.closeEntry();
            }
            logMessage("PatchEngineImpl.backupDir: done so flush the stream");
            josBackupJar.flush();
            josBackupJar.flush();
            // The jar is only complete once close writes its directory; the ownership change below
            // therefore runs after this point.
            josBackupJar.close();
            mySleep(250);
            //
            // Set the configured user/group on the backup jar if
            // _bUpdateUserGroup is true.
            //
            boolean bUpdateUserGroupFile = updateUserGroupForFile(sBackupJar);
            logMessage("PatchEngineImpl.backupDir: the update of user/group for >"
                    + sBackupJar
                    + "< returned >"
                    + Boolean.toString(bUpdateUserGroupFile) + "<");
        } catch (IOException ioe) {
            logMessage("PatchEngineImpl.backupDir: caught IOException - returning false");
            logMessage("PatchEngineImpl.backupDir: " + ioe.getMessage());
            return false;
        } catch (Exception e) {
            logMessage("PatchEngineImpl.backupDir: caught Exception - returning false");
            logMessage("PatchEngineImpl.backupDir: " + e.getMessage());
            return false;
        }
        logMessage("PatchEngineImpl.backupDir: end of line");
        return true;
    }
    
    /**
     * Helper method for backupDir used to recursively walk the directory tree
     * and retrieve all files.
     * 
     * @param dir
     *        The directory we start from.
     * @param vFiles
     *        The vector used to store the files.
     * 
     * @return A vector with all the files in the directory tree.
     */
    private Vector findFiles(File dir, Vector vFiles) {
        if (vFiles == null) {
            return null;
        } else if (dir.isDirectory()) {
            // Depth-first walk; only regular files are collected, so empty directories leave no
            // trace in the backup, and the order follows dir.list(), which is not sorted.
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                vFiles = findFiles(new File(dir, children[i]), vFiles);
            }
        } else if (dir.isFile()) {
            vFiles.add(dir);
        }
        return vFiles;
    }
    
    /**
     * Action tokens in order: command, platform, database, reportError, jar path, disk path,
     * overwrite, replace. Returns false only when an exception escapes; failed checks or failed
     * extractions still return true, with the outcome only logged.
     */
    private boolean doExtract(String sAction) {
        logMessage("PatchEngineImpl.doExtract: >" + sAction + "<");
        logMessage("PatchEngineImpl.doExtract: _sEffectiveEngine");
        String sCommand = null;
        String sPlatform = null;
        String sJarFile = null;
        String sDiskFile = null;
        String sOverWrite = null;
        String sReplace = null;
        String sDatabase = null;
        boolean bResult = true;
        boolean bReplaceOnly = false;
        //
        //  Parse the action
        //
        try {
            // The command, platform, database, jar and disk tokens are read without their own
            // catch, so an exception while reading any of them reaches the outer catch and makes
            // the call return false.
            FalconStringTokenizer st = new FalconStringTokenizer(sAction,
                    _sDeliminator);
            if (st == null) {
                return false;
            }
            sCommand = st.nextToken();
            sPlatform = st.nextToken();
            sDatabase = st.nextToken();
            // The fourth token is optional: blank or absent both leave reportError at
            // "errorcontinue", which later run actions inherit.
            try {
                reportError = st.nextToken();
                if (reportError.equals(""))
                    reportError = "errorcontinue";
            } catch (Exception e) {
                reportError = "errorcontinue";
            }
            sJarFile = st.nextToken();
            sDiskFile = st.nextToken();
            try {
                sOverWrite = st.nextToken();
                if (sOverWrite.equals(""))
                    sOverWrite = null;
            } catch (Exception nsee) {
                sOverWrite = null;
            }
            try {
                sReplace = st.nextToken();
                if (sReplace.equals(""))
                    sReplace = null;
            } catch (Exception e) {
                sReplace = null;
            }
            logMessage("PatchEngineImpl.doExtract sCommand = >" + sCommand
                    + "<");
            logMessage("PatchEngineImpl.doExtract sPlatform = >" + sPlatform
                    + "<");
            logMessage("PatchEngineImpl.doExtract sDatabase = >" + sDatabase
                    + "<");
            logMessage("PatchEngineImpl.doExtract reportError = >"
                    + reportError + "<");
            logMessage("PatchEngineImpl.doExtract sJarFile = >" + sJarFile
                    + "<");
            logMessage("PatchEngineImpl.doExtract sDiskFile = >" + sDiskFile
                    + "<");
            logMessage("PatchEngineImpl.doExtract sOverWrite = >" + sOverWrite
                    + "<");
            logMessage("PatchEngineImpl.doExtract sReplace = >" + sReplace
                    + "<");
            // Only the exact text "replaceOnly" switches to replace-only mode; any other value
            // extracts unconditionally.
            if (sReplace != null && sReplace.equals("replaceOnly")) {
                bReplaceOnly = true;
            }
            //
            //  Make all the verification checks
            //
            if (verifyPlatform(sPlatform)) {
                logMessage("PatchEngineImpl.doExtract passed platform check");
                boolean bDatabaseCheck = true;
                bDatabaseCheck = verifyDatabase(sDatabase);
                if (bDatabaseCheck) {
                    logMessage("PatchEngineImpl.doExtract passed database check");
                }
                if (bDatabaseCheck) {
                    // Placeholders in both paths are expanded first, so the root switch and the
                    // "*" test below see the final text.
                    sJarFile = expandCommandLine(sJarFile);
                    sDiskFile = expandCommandLine(sDiskFile);
                    //
                    // Switch _sCurrentFalconRoot for _sTargetFalconRoot
                    //
                    if (_bSwitchFalconRoot) {
                        sDiskFile = parseFalconRoot(sDiskFile,
                                _sCurrentFalconRoot,
                                _sTargetFalconRoot);
                    }
                    logMessage("PatchEngineImpl.doExtract sJarFile = >"
                            + sJarFile + "<");
                    logMessage("PatchEngineImpl.doExtract sDiskFile = >"
                            + sDiskFile + "<");
                    //
                    //  Are we extract a directory
                    //
                    if (sJarFile.endsWith("*")) {
                        logMessage("PatchEngineImpl.doExtract sJarFile ends with a *");
                        //
                        //  Build the search string and disk path
                        //
                        String sSearchPath = sJarFile.substring(0,
                                sJarFile.length() - 1);
                        logMessage("PatchEngineImpl.doExtract sSearchPath >"
                                + sSearchPath + "<");
                        String sDiskPath = sDiskFile.substring(0,
                                sDiskFile.length() - 1);
                        logMessage("PatchEngineImpl.doExtract sDiskPath >"
                                + sDiskPath + "<");
                        //
                        //  Get the entries of the patch jar
                        //
                        Enumeration eJarIndex = getJarIndex(_sPatchJar);
                        JarEntry je = null;
                        String sJarPath = null;
                        String sCopyTo = null;
                        File fCopyTo = null;
                        //
                        //  Cycle through the contents of the jar
                        //
                        while (eJarIndex.hasMoreElements()) {
                            je = (JarEntry) eJarIndex.nextElement();
                            sJarPath = je.getName();
                            logMessage("PatchEngineImpl.doExtract: sJarPath = >"
                                    + sJarPath + "<");
                            if (sJarPath.indexOf(sSearchPath) != -1) {
                                if (je.isDirectory()) {
                                    logMessage("PatchEngineImpl.doExtract: sJarPath is a directory");
                                    //
                                    //  Its a directory. Merely create a
                                    //  following path. Check to see if they
                                    //  started with only a *. If so then
                                    //  just append the rest of the jar path
                                    //
                                    if (sJarFile.length() < sJarPath.length()) {
                                        String sRest = sJarPath.substring(sSearchPath.length());
                                        sCopyTo = sDiskPath + sRest;
                                        // Entries whose resolved target leaves sDiskPath, such as
                                        // one containing "../", are skipped rather than created.
                                        if (!isWithinDirectory(sDiskPath, sCopyTo)) {
                                            logMessage("PatchEngineImpl.doExtract: skipping >"
                                                    + sJarPath + "< - outside of >" + sDiskPath + "<");
                                            continue;
                                        }
                                    } else {
                                        sCopyTo = sDiskPath + "/";
                                    }
                                    //
                                    // Switch _sCurrentFalconRoot for
                                    // _sTargetFalconRoot
                                    //
                                    if (_bSwitchFalconRoot) {
                                        sCopyTo = parseFalconRoot(sCopyTo,
                                                _sCurrentFalconRoot,
                                                _sTargetFalconRoot);
                                    }
                                    logMessage("PatchEngineImpl.doExtract: verify directory extract >"
                                            + sCopyTo + "<");
                                    // Creates or checks the directory; the result is logged and
                                    // later overwritten by the next entry's outcome.
                                    bResult = verifyDirectory(sCopyTo);
                                    logMessage("PatchEngineImpl.doExtract: verify result = "
                                            + new Boolean(bResult).toString());
                                } else {
                                    //
                                    //  Check to see if they
                                    //  started with only a *. If so then
                                    //  just append the rest of the jar path
                                    //
                                    if (sJarFile.length() < sJarPath.length()) {
                                        String sRest = sJarPath.substring(sSearchPath.length());
                                        sCopyTo = sDiskPath + sRest;
                                        if (!isWithinDirectory(sDiskPath, sCopyTo)) {
                                            logMessage("PatchEngineImpl.doExtract: skipping >"
                                                    + sJarPath + "< - outside of >" + sDiskPath + "<");
                                            continue;
                                        }
                                    } else {
                                        sCopyTo = sDiskPath + "/";
                                    }
                                    //
                                    // Switch _sCurrentFalconRoot for
                                    // _sTargetFalconRoot
                                    //
                                    if (_bSwitchFalconRoot) {
                                        sCopyTo = parseFalconRoot(sCopyTo,
                                                _sCurrentFalconRoot,
                                                _sTargetFalconRoot);
                                    }
                                    logMessage("PatchEngineImpl.doExtract: extract >"
                                            + sJarPath + "< to >" + sCopyTo
                                            + "<");
                                    fCopyTo = new File(sCopyTo);
                                    // The overwrite check comes before the backup, so a file that
                                    // is skipped is never renamed away.
                                    if (fCopyTo.exists() && !_bOverWrite) {
                                        logMessage("PatchEngineImpl.doExtract: "
                                                + sCopyTo
                                                + " exists and _bOverWrite is false");
                                        continue;
                                    }
                                    if (fCopyTo.exists() && _bBackUp) {
                                        logMessage("PatchEngineImpl.doExtract: "
                                                + sCopyTo
                                                + " exists and _bBackup is true");
                                        backupFile(sCopyTo);
                                    }
                                    if (bReplaceOnly) {
                                        logMessage("PatchEngineImpl.doExtract: replace only - check to see if the file exists");
                                        if (fCopyTo.exists()) {
                                            logMessage("PatchEngineImpl.doExtract: replace only - file exists - replace");
                                            bResult = extractFile(sJarPath, sCopyTo);
                                        } else {
                                            logMessage("PatchEngineImpl.doExtract: replace only - files does not exist");
                                        }
                                    } else {
                                        bResult = extractFile(sJarPath, sCopyTo);
                                    }
                                    logMessage("PatchEngineImpl.doExtract: extract result = "
                                            + new Boolean(bResult).toString());
                                    logMessage("PatchEngineImpl.doExtract: extract result = "
                                            + new Boolean(bResult).toString());
                                }
                            }
                        }
                        // sDiskFile still ends in "*" here, which makes updateUserGroupForFile
                        // take its recursive branch over the whole target directory.
                        bResult = updateUserGroupForFile(sDiskFile);
                    } else {
                        //
                        //  No it is not a directory. Extract the file
                        //
                        if (bReplaceOnly) {
                            File fCopyTo = new File(sDiskFile);
                            if (fCopyTo.exists()) {
                                bResult = extractFile(sJarFile, sDiskFile);
                                bResult = updateUserGroupForFile(sDiskFile);
                            }
                        } else {
                            bResult = extractFile(sJarFile, sDiskFile);
                            bResult = updateUserGroupForFile(sDiskFile);
                        }
                    }
                }
            }
        } catch (Exception e) {
            //
            //  Generic failure
            //
            logMessage("PatchEngineImpl.doExtract: caught exception "
                    + e.getMessage());
            return false;
        }
        return true;
    }
    
    //
    // Sets the configured Unix user and group on the file or directory
    // if _bUpdateUserGroup is true.
    //
    private boolean updateUserGroupForFile(String sDiskFile) {
        // Returns true when updating is disabled, false on an exception, and otherwise the result
        // of the second doRun, the chgrp.
        boolean bResult = true;
        logMessage("PatchEngineImpl.updateUserGroupForFile: start");
        try {
            if (_bUpdateUserGroup) {
                if (sDiskFile.endsWith("*")) {
                    logMessage("PatchEngineImpl.updateUserGroupForFile: location is >"
                            + sDiskFile + "<");
                    //
                    // Snip off the '/*' at the end.
                    //
                    String sPath = sDiskFile.substring(0,
                            sDiskFile.length() - 2);
                    logMessage("PatchEngineImpl.updateUserGroupForFile: sPath is >"
                            + sPath + "<");
                    //
                    // Compute the parent directory
                    //
                    File fPath = new File(sPath);
                    String sParent = fPath.getParent();
                    logMessage("PatchEngineImpl.updateUserGroupForFile: sParent is >"
                            + sParent + "<");
                    //
                    // Snip the parent path from sPath so we
                    // we can set the user and group without
                    // having to use absolute path names.
                    //
                    String sDir = sPath.substring(sParent.length() + 1);
                    logMessage("PatchEngineImpl.updateUserGroupForFile: sDir is >"
                            + sDir + "<");
                    //
                    // First update Unix user. Command: chown -R <user> <dir>
                    //
                    String sCommand = "run";
                    String sPlatform = null;
                    if (feTargetEnv.isLinux()) {
                        sPlatform = "Linux";
                    }
                    String sRun = "/bin/chown -R " + _sUnixUser + " " + sDir;
                    String sWorkingDir = sParent;
                    String sOutputDir = sParent;
                    String sAction = null;
                    // Fields joined with _sDeliminator: command, platform, the database token
                    // "ALL", reportError, command line, working directory, output directory.
                    sAction = sCommand + _sDeliminator + sPlatform + _sDeliminator + "ALL" + _sDeliminator + reportError + _sDeliminator
                            + sRun + _sDeliminator + sWorkingDir + _sDeliminator + sOutputDir;
                    logMessage("PatchEngineImpl.updateUserGroupForFile: sCommand      = >"
                            + sCommand + "<");
                    logMessage("PatchEngineImpl.updateUserGroupForFile: sPlatform     = >"
                            + sPlatform + "<");
                    logMessage("PatchEngineImpl.updateUserGroupForFile: sRun          = >"
                            + sRun + "<");
                    logMessage("PatchEngineImpl.updateUserGroupForFile: sWorkingDir   = >"
                            + sWorkingDir + "<");
                    logMessage("PatchEngineImpl.updateUserGroupForFile: sOutputDir    = >"
                            + sOutputDir + "<");
                    // This result is replaced by the chgrp run below, so a chown failure shows
                    // only in the log.
                    bResult = doRun(sAction);
                    logMessage("PatchEngineImpl.updateUserGroupForFile: back from doRun - bUpdateResult = >"
                            + Boolean.toString(bResult) + "<");
                    //
                    // Update Unix group. Command: chgrp -R <group> <dir>
                    //
                    sRun = "/bin/chgrp -R " + _sUnixGroup + " " + sDir;
                    sAction = sCommand + _sDeliminator + sPlatform + _sDeliminator + "ALL" + _sDeliminator + reportError + _sDeliminator
                            + sRun + _sDeliminator + sWorkingDir + _sDeliminator + sOutputDir;
                    logMessage("PatchEngineImpl.updateUserGroupForFile: sCommand      = >"
                            + sCommand + "<");
                    logMessage("PatchEngineImpl.updateUserGroupForFile: sPlatform     = >"
                            + sPlatform + "<");
                    logMessage("PatchEngineImpl.updateUserGroupForFile: sRun          = >"
                            + sRun + "<");
                    logMessage("PatchEngineImpl.updateUserGroupForFile: sWorkingDir   = >"
                            + sWorkingDir + "<");
                    logMessage("PatchEngineImpl.updateUserGroupForFile: sOutputDir    = >"
                            + sOutputDir + "<");
                    bResult = doRun(sAction);
                    logMessage("PatchEngineImpl.updateUserGroupForFile: back from doRun - bUpdateResult = >"
                            + Boolean.toString(bResult) + "<");
                } else {
                    logMessage("PatchEngineImpl.updateUserGroupForFile: single file is >"
                            + sDiskFile + "<");
                    //
                    // First update Unix user. Command: chown <user> <file>
                    //
                    String sCommand = "run";
                    String sPlatform = null;
                    if (feTargetEnv.isLinux()) {
                        sPlatform = "Linux";
                    }
                    // The single-file branch passes the full path, since its working directory is
                    // not the file's parent.
                    String sRun = "/bin/chown " + _sUnixUser + " " + sDiskFile;
                    String sWorkingDir = "+DSH+/bin";
                    String sOutputDir = "+DSH+/bin";
                    String sAction = null;
                    sAction = sCommand + _sDeliminator + sPlatform + _sDeliminator + "ALL" + _sDeliminator + reportError + _sDeliminator
                            + sRun + _sDeliminator + sWorkingDir + _sDeliminator + sOutputDir;
                    logMessage("PatchEngineImpl.updateUserGroupForFile: sCommand      = >"
                            + sCommand + "<");
                    logMessage("PatchEngineImpl.updateUserGroupForFile: sPlatform     = >"
                            + sPlatform + "<");
                    logMessage("PatchEngineImpl.updateUserGroupForFile: sRun          = >"
                            + sRun + "<");
                    logMessage("PatchEngineImpl.updateUserGroupForFile: sWorkingDir   = >"
                            + sWorkingDir + "<");
                    logMessage("PatchEngineImpl.updateUserGroupForFile: sOutputDir    = >"
                            + sOutputDir + "<");
                    bResult = doRun(sAction);
                    logMessage("PatchEngineImpl.updateUserGroupForFile: back from doRun - bUpdateResult = >"
                            + Boolean.toString(bResult) + "<");
                    //
                    // Update Unix group. Command: chgrp <group> <file>
                    //
                    sRun = "/bin/chgrp " + _sUnixGroup + " " + sDiskFile;
                    sAction = sCommand + _sDeliminator + sPlatform + _sDeliminator + "ALL" + _sDeliminator + reportError + _sDeliminator
                            + sRun + _sDeliminator + sWorkingDir + _sDeliminator + sOutputDir;
                    logMessage("PatchEngineImpl.updateUserGroupForFile: sCommand      = >"
                            + sCommand + "<");
                    logMessage("PatchEngineImpl.updateUserGroupForFile: sPlatform     = >"
                            + sPlatform + "<");
                    logMessage("PatchEngineImpl.updateUserGroupForFile: sRun          = >"
                            + sRun + "<");
                    logMessage("PatchEngineImpl.updateUserGroupForFile: sWorkingDir   = >"
                            + sWorkingDir + "<");
                    logMessage("PatchEngineImpl.updateUserGroupForFile: sOutputDir    = >"
                            + sOutputDir + "<");
                    bResult = doRun(sAction);
                    logMessage("PatchEngineImpl.updateUserGroupForFile: back from doRun - bUpdateResult = >"
                            + Boolean.toString(bResult) + "<");
                }
            } else {
                logMessage("PatchEngineImpl.updateUserGroupForFile: do not need to update");
            }
        } catch (Exception e) {
            logMessage("PatchEngineImpl.updateUserGroupForFile: caught Exception = >"
                    + e.getMessage() + "<");
            bResult = false;
        }
        return bResult;
    }
    
    /**
     * Renames sFile to sFile plus ".bak", unless such a file already exists; the earliest saved
     * copy is then kept across repeated patches and no ownership change runs.
     */
    private void backupFile(String sFile) {
        String sBackupFile = sFile + ".bak";
        File fFile = new File(sFile);
        File fBackupFile = new File(sBackupFile);
        if (fBackupFile.exists()) {
            return;
        }
        fFile.renameTo(fBackupFile);
        //
        // Set the configured user/group on the backup file if
        // _bUpdateUserGroup is true.
        //
        boolean bUpdateUserGroupFile = updateUserGroupForFile(sBackupFile);
        logMessage("PatchEngineImpl.backupDir: the update of user/group for >"
                + sBackupFile
                + "< returned >"
                + Boolean.toString(bUpdateUserGroupFile) + "<");
        mySleep(250);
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
     * Copies the entry named sJarFile from the patch jar to sDiskFile, creating or truncating it.
     * Returns false when the entry is absent or any exception occurs, and also hands the message
     * to appendPatchErrorMsg.
     */
    private boolean extractFile(String sJarFile, String sDiskFile) {
        JarFile jfPatchJar = null;
        ZipEntry zeJarFile = null;
        InputStream isJarFile = null;
        BufferedInputStream bisJarFile = null;
        boolean bResult = true;
        // Copy moves 512 bytes at a time, flushing the buffered output after each chunk.
        int iBufferSize = 512;
        int iBytesRead = -1;
        byte[] bBuffer = new byte[iBufferSize];
        FileOutputStream fosDiskFile = null;
        BufferedOutputStream bosDiskFile = null;
        long lDate = -1;
        try {
            try {
                jfPatchJar = new JarFile(_sPatchJar);
                zeJarFile = jfPatchJar.getEntry(sJarFile);
                if (zeJarFile == null) {
                    bResult = false;
                } else {
                    // The entry's stored time is captured before copying, so it can be applied to
                    // the disk file afterwards.
                    lDate = zeJarFile.getTime();
                    isJarFile = jfPatchJar.getInputStream(zeJarFile);
                    bisJarFile = new BufferedInputStream(isJarFile);
                    fosDiskFile = new FileOutputStream(sDiskFile);
                    bosDiskFile = new BufferedOutputStream(fosDiskFile);
                    while ((iBytesRead = bisJarFile.read(bBuffer, 0, iBufferSize)) != -1) {
                        bosDiskFile.write(bBuffer, 0, iBytesRead);
                        bosDiskFile.flush();
                    }
                }
            } catch (IOException ioe) {
                logMessage("PatchEngineImpl.extractFile: caught IOException = >"
                        + ioe.getMessage() + "<");
                appendPatchErrorMsg("PatchEngineImpl.extractFile: caught IOException = >"
                        + ioe.getMessage() + "<");
                bResult = false;
            } catch (Exception e) {
                logMessage("PatchEngineImpl.extractFile: caught Exception = >"
                        + e.getMessage() + "<");
                appendPatchErrorMsg("PatchEngineImpl.extractFile: caught Exception = >"
                        + e.getMessage() + "<");
                bResult = false;
            } finally {
                if (isJarFile != null) {
                    isJarFile.close();
                }
                if (bisJarFile != null) {
                    bisJarFile.close();
                }
                if (fosDiskFile != null) {
                    fosDiskFile.close();
                }
                if (bosDiskFile != null) {
                    bosDiskFile.close();
                }
                if (jfPatchJar != null) {
                    jfPatchJar.close();
                }
            }
        } catch (IOException e) {
            bResult = false;
        }
        // The timestamp is set only after the streams are closed, so no later write changes it
        // again; -1 from getTime means no time is stored, and then nothing is set.
        if (zeJarFile != null && lDate != -1) {
            File fFile = new File(sDiskFile);
            if (fFile != null) {
                fFile.setLastModified(lDate);
                logMessage("PatchEngineImpl.extractFile: set last modifiled date");
            }
        }
        return bResult;
    }
    
    private boolean isWithinDirectory(String sDir, String sPath) throws IOException {
        // Both paths are resolved to canonical form, with an empty string meaning the current
        // directory. Example: base "/opt/app/lib" and target "/opt/app/lib/../etc/x" resolve to
        // "/opt/app/etc/x", which lacks the prefix "/opt/app/lib/", giving false.
        String sBase = new File(sDir.length() == 0 ? "." : sDir).getCanonicalPath();
        String sTarget = new File(sPath.length() == 0 ? "." : sPath).getCanonicalPath();
        // The separator is appended so that a sibling such as "/opt/app/libx" does not pass the
        // prefix test for "/opt/app/lib".
        String sPrefix = sBase.endsWith(File.separator) ? sBase : sBase + File.separator;
        return sTarget.equals(sBase) || sTarget.startsWith(sPrefix);
    }
    
    /**
     * Opens the jar named by _sPatchJar and returns its entries; the JarFile is not closed here,
     * since the enumeration reads from it.
     */
    public Enumeration getJarIndex(String sPatchJar) throws IOException {
        //
        //  First open a jar file that represents the patch jar
        //
        JarFile jfPatchJar = new JarFile(_sPatchJar);
        //
        //  Retrieve all the JarEntries in the jar
        //
        Enumeration eEnum = jfPatchJar.entries();
        return eEnum;
    }
}
