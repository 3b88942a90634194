/*
 * Runs one external command on its own thread and records how it ended. run starts the process,
 * hands its standard output and error streams to two ServiceStreamReader threads, waits for the
 * process to exit, waits two more seconds and then stops both readers. When output files are on,
 * the readers write to <installDir>/<server>.stdOut and .stdError. run then scans those files for
 * the success and failure markers and appends them to same-named files in a backup folder under
 * FalconPatchConstants.FALCON_HOME. Other threads poll isDone and, once it is true, read
 * returnCode, _runCmdSuccess and _runCmdFailure, which only the run thread writes.
 */
package com.cymelia.xcm.patchengine.impl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

class ProcessRunner extends Thread {

    private String _sCommandLine = null;
    private String _sWorkingDir = null;
    private boolean _bProcessIsDone = false;
    /**
     * Exit value from waitFor, or -10000 when run is interrupted or hits an exception outside the
     * log file handling.
     */
    private int _iProcessReturnCode = 0;
    private Process _pProcess = null;
    private String[] _sEnv = null;
    private Thread _tStdOut = null;
    private Thread _tStdError = null;
    private String _sServerName = null;
    private String _sInstallDir = null;

    private ServiceStreamReader _ssrStdOut = null;
    private ServiceStreamReader _ssrStdError = null;

    /**
     * Stays false in this class, so the generic exception handler in run always prints the stack
     * trace.
     */
    private boolean _bFileLog = false;

    private boolean _bOutputFiles = false;

    private String _successString = null;
    private String _failureString = null;

    /**
     * Results of the marker scan, read directly by the caller. They keep "UNKNOWN" unless a
     * matching line is found, so "UNKNOWN" also covers output files being off, an empty marker, or
     * a scan that stopped on an error.
     */
    public String _runCmdSuccess = "UNKNOWN";
    public String _runCmdFailure = "UNKNOWN";

    private Logger logger = Logger.getLogger("falconPatchEngine.logs");

    /**
     * Only stores the settings; nothing runs until the thread is started. A null working directory
     * makes run use this process's current directory, and a null environment makes the child
     * inherit this process's environment. A null or empty success or failure string turns that
     * check off.
     */
    ProcessRunner(String sCommandLine, String[] sEnv, String sServerName,
            String sInstallDir, String sWorkingDir, boolean outputFiles,
            String successString, String failureString) {

        _sCommandLine = sCommandLine;

        _sEnv = sEnv;
        _sWorkingDir = sWorkingDir;

        _sServerName = sServerName;
        _sInstallDir = sInstallDir;

        _bOutputFiles = outputFiles;

        _successString = successString;
        _failureString = failureString;
    }

    // Just let me know if I should quit waiting (The process is done)
    public boolean isDone() {
        return (_bProcessIsDone);
    }

    // Return the return code
    public int returnCode() {
        return (_iProcessReturnCode);
    }

    // Get handle on the Process to mess with it
    public Process getProcess() {
        return (_pProcess);
    }

    // Get handle on the stdout thread
    public Thread getStdOut() {
        return (_tStdOut);
    }

    public Thread getStdError() {
        return (_tStdError);
    }

    public ServiceStreamReader getSSRStdOut() {
        return (_ssrStdOut);
    }

    public ServiceStreamReader getSSRStdError() {
        return (_ssrStdError);
    }

    private void logMessage(String sMessageIn) {
        logger.log(Level.INFO, sMessageIn);

    }

    /**
     * Blocks until the command exits. Both normal completion and any caught exception end by
     * setting _bProcessIsDone, so callers polling isDone stop waiting once run returns.
     */
    public void run() {

        try {
            // Kick off the process
            String sStandardOut = this._sInstallDir + File.separator
                    + this._sServerName + ".stdOut";
            String sStandardError = this._sInstallDir + File.separator
                    + this._sServerName + ".stdError";

            // Null file names tell the readers to drain the streams without writing them anywhere,
            // and they also skip the marker scan and backup below.
            if (!_bOutputFiles) {
                sStandardOut = null;
                sStandardError = null;
            }
            logMessage("ProcessRunner.run: _sCommandLine = >"
                    + _sCommandLine + "<");
            if (_sEnv == null) {
                logMessage("_sEnv = null");
            } else {
                for (int i = 0; i < _sEnv.length; i++) {
                    logMessage("_sEnv[" + String.valueOf(i) + "] = >" + _sEnv[i] + "<");
                }
            }
            if (_sWorkingDir != null) {
                logMessage("ProcessRunner.run: _sWorkingDir != null");
                // Runtime.exec splits the command line on whitespace, so quotes are not treated
                // specially and an argument containing spaces becomes several arguments.
                _pProcess = Runtime.getRuntime().exec(_sCommandLine, _sEnv,
                        new File(_sWorkingDir));
            } else {
                logMessage("ProcessRunner.run: _sWorkingDir == null");
                _pProcess = Runtime.getRuntime().exec(_sCommandLine, _sEnv);
            }
            // Set up the output threads, should be one for the errorstream, and one for the OutputStream
            logMessage("ProcessRunner.run: creating standard out");
            // The readers start before waitFor so that the child cannot stall on a full output
            // pipe while this thread waits for it to exit.
            _ssrStdOut = new ServiceStreamReader(true, _sServerName,
                    sStandardOut, "stdOut", _pProcess.getInputStream());
            logMessage("ProcessRunner.run: created standard out >" + _ssrStdOut
                    + "<");
            _tStdOut = new Thread(_ssrStdOut);
            logMessage("ProcessRunner.run: calling standard out thread start");
            _tStdOut.start();
            // Standard out is fired off of _tStdOut;

            logMessage("ProcessRunner.run: creating standard error");
            _ssrStdError = new ServiceStreamReader(true, _sServerName,
                    sStandardError, "stdError", _pProcess.getErrorStream());
            logMessage("ProcessRunner.run: created standard error >"
                    + _ssrStdError + "<");
            _tStdError = new Thread(_ssrStdError);
            logMessage("ProcessRunner.run: calling standard error thread start");
            _tStdError.start();
            // Standard Error is fired off of _tStdError

            // Wait for the command to complete
            logMessage("ProcessRunner.run: kick process off");
            _iProcessReturnCode = _pProcess.waitFor();
            // Gives the reader threads two seconds to take in output still left in the pipes
            // before stopMe clears their loop flag.
            Thread.sleep(2000);

            // Everything is complete, stop the read threads
            _ssrStdOut.stopMe();
            _ssrStdError.stopMe();
            String out1 = "";
            String out2 = "";
            String fLine = "";
            if (_bOutputFiles) {
            try {
                logger.log(Level.INFO, "sStandardOut:" + sStandardOut);
                FileReader inputF1 = new FileReader(sStandardOut);
                BufferedReader bufRead1 = new BufferedReader(inputF1);

                FileReader inputF2 = new FileReader(sStandardError);
                BufferedReader bufRead2 = new BufferedReader(inputF2);

                // The success marker is searched for in both files, stdout first, and each scan
                // stops at the first line containing it. For example, with marker "DONE", a stdout
                // line "Patch DONE" sets _runCmdSuccess and ends the stdout scan there.
                if (_successString != null && !_successString.equals("")) {
                    while ((out1 = bufRead1.readLine()) != null) {
                        logger.log(Level.INFO, "out1:" + out1);
                        if (out1.contains(_successString)) {
                            this._runCmdSuccess = "RUN_COMMAND_SUCCESSFUL";
                            break;
                        }
                    }
                }
                if (_successString != null && !_successString.equals("")) {
                    while ((out2 = bufRead2.readLine()) != null) {
                        logger.log(Level.INFO, "out2:" + out2);
                        if (out2.contains(_successString)) {
                            this._runCmdSuccess = "RUN_COMMAND_SUCCESSFUL";
                            logger.log(Level.INFO, "succ in err file:"
                                    + out2);
                            break;
                        }
                    }
                }
                // A third reader on stdError is needed because bufRead2 may already be at end of
                // file after the success scan. Only stdError is searched for the failure marker.
                FileReader inputF3 = new FileReader(sStandardError);
                BufferedReader bufRead3 = new BufferedReader(inputF3);

                // Success and failure are tracked separately, so both can end up set when each
                // marker appears.
                if (_failureString != null && !_failureString.equals("")) {
                    logger.log(Level.INFO, "****FS:" + _failureString);
                    while ((fLine = bufRead3.readLine()) != null) {
                        logger.log(Level.INFO, "fLine:" + fLine);
                        if (fLine.contains(_failureString)) {
                            logMessage("Result:FAILURE****");
                            this._runCmdFailure = "RUN_COMMAND_FAILED";
                            break;
                        }
                    }
                }
                logMessage("Result::::" + this._runCmdSuccess + ":"
                        + this._runCmdFailure);

                bufRead1.close();
                bufRead2.close();
                bufRead3.close();

                // Make a copy of the log files to the falcon_home/backup.
                File in1 = new File(sStandardOut);
                // The backup is opened in append mode, so each run adds its output after earlier
                // runs for the same server instead of replacing them.
                File out = new File(FalconPatchConstants.FALCON_HOME
                        + File.separator + "backup" + File.separator
                        + this._sServerName + ".stdOut");
                int ch;
                FileInputStream fis = null;
                FileOutputStream fos = null;
                BufferedInputStream bin = null;
                BufferedOutputStream bout = null;
                fis = new FileInputStream(in1);
                fos = new FileOutputStream(out, true);
                bin = new BufferedInputStream(fis);
                bout = new BufferedOutputStream(fos);
                byte[] buf = new byte[1024];
                // read returns -1 at end of file, which ends the loop, and each pass copies only
                // the ch bytes just read.
                while ((ch = bin.read(buf)) > 0) {
                    bout.write(buf, 0, ch);
                }
                bin.close();
                bout.close();

                out = null;
                bufRead1 = null;
                fis = null;
                bin = null;
                fos = null;
                bout = null;

                //Copy stdError
                in1 = new File(sStandardError);
                out = new File(FalconPatchConstants.FALCON_HOME + File.separator
                        + "backup" + File.separator + this._sServerName
                        + ".stdError");

                fis = null;
                fos = null;
                bin = null;
                bout = null;
                fis = new FileInputStream(in1);
                fos = new FileOutputStream(out, true);
                bin = new BufferedInputStream(fis);
                bout = new BufferedOutputStream(fos);
                buf = new byte[1024];
                while ((ch = bin.read(buf)) > 0) {
                    bout.write(buf, 0, ch);
                }
                bin.close();
                bout.close();
            } catch (FileNotFoundException e) {
                System.out.println("Unable to open the log files.");
                e.printStackTrace();
            } catch (IOException e) {
                System.out.println("Error reading the log files.");
                e.printStackTrace();
            }
            }
            logMessage("ProcessRunner.run: after process finished");

        } catch (InterruptedException ie) {
            logMessage("ProcessRunner.run: Got the 'InterruptedException': "
                    + ie.getMessage());
            try {
                // destroy is wrapped so that a failure there, for example when exec never returned
                // a process, still lets the return code and done flag be set.
                _pProcess.destroy();
            } catch (Exception e) {
            }
            // Overwrites any exit value already stored, so callers can tell the run did not finish
            // normally.
            _iProcessReturnCode = -10000;
        } catch (Exception g) {
            logMessage("ProcessRunner.run: Got a generic exception: "
                    + g.getClass().getName() + ", Details: " + g.getMessage());
            if (!_bFileLog) {
                g.printStackTrace();
            }
            try {
                _pProcess.destroy();
            } catch (Exception e) {
            }
            _iProcessReturnCode = -10000;
        }

        // Done
        _bProcessIsDone = true;
    }
}
