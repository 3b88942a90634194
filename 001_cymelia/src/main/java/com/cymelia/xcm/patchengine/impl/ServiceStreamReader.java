/*
 * Copies one process output stream on its own thread, either to a log file or to nowhere, until
 * stopMe clears its flag. ProcessRunner creates one reader for stdout and one for stderr, runs
 * each in a Thread, and calls stopMe after the process exits. The stream is closed when the read
 * loop ends.
 */
package com.cymelia.xcm.patchengine.impl;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

class ServiceStreamReader implements Runnable {

    private String  _sServer 	    = null;
    private String _sLogFile    = null;
    /**
     * Cleared by stopMe from another thread; run checks it only between readLine calls.
     */
    private boolean _bThreadActive = true;
    private boolean _bDebug = false;
    private boolean _bFileLog = false;

    private InputStream _isStream = null;
    private String      _sType = null;
    private Logger logger = Logger.getLogger("falconPatchEngine.logs");

    /**
     * The debug flag gates every log message in this class, including those written during run.
     */
    ServiceStreamReader(boolean bDebugIn, String sServerIn, String sLogFileIn, String sTypeIn, InputStream isStreamIn) {
              _bDebug = bDebugIn;
               _sServer = sServerIn;
               _sLogFile = sLogFileIn;
               _isStream = isStreamIn;
               _sType    = sTypeIn;

               if (_bDebug) logMessage("ServiceStreamReader.constructor: sServer  = " + sServerIn);
               if (_bDebug) logMessage("ServiceStreamReader.constructor: sLogFile = " + sLogFileIn);
               if (_bDebug) logMessage("ServiceStreamReader.constructor: sType    = " + sTypeIn);
               if (_bDebug) logMessage("ServiceStreamReader.constructor: isStream = " + isStreamIn);
           }

    public String getLogFile() { return(_sLogFile); }

    private void logMessage(String sMessageIn) {
        if (_bDebug) {
             logger.log(Level.INFO, sMessageIn);
        }
    }

public void run() {

    // A null log file means the output is read and discarded, so the process does not block on a
    // full pipe.
    if (_sLogFile == null) {
        try {
            if (_bDebug) logMessage("ServiceStreamReader.run: start for " + _sServer + " with _sLogFile >null<");

            InputStreamReader qisrStreamReader = new InputStreamReader(_isStream);
            BufferedReader qbr = new BufferedReader(qisrStreamReader);
            String sLine = null;

            try {
                // Drain the stream without keeping the output
                while (_bThreadActive == true) {
                    sLine = qbr.readLine();
                }
            } catch (IOException e) {
                if (_bDebug) logMessage("ServiceStreamReader.run: caught IOException on " + _sServer + " " + _sType);
                if (_bDebug) logMessage("ServiceStreamReader.run: " + e.getMessage());
            } finally {
                _isStream.close();
            }
        } catch (Exception d) {
            if (_bDebug) logMessage("ServiceStreamReader.run: Got a generic exception on : " + _sServer + " " + _sType);
            if (_bDebug) logMessage("ServiceStreamReader.run: " + d.getMessage());
        }
    } else {
        try {
            if (_bDebug) logMessage("ServiceStreamReader.run: start for " + _sServer + " with _sLogFile >" + _sLogFile + "<");

            InputStreamReader qisrStreamReader = new InputStreamReader(_isStream);
            BufferedReader qbr = new BufferedReader(qisrStreamReader);
            File qf = new File(_sLogFile);
            // FileWriter without append truncates the log file, so each run starts with an empty
            // file.
            FileWriter qfw 		= new FileWriter(qf);
            BufferedWriter qbw = new BufferedWriter(qfw);
            String sLine = null;

            try {
                while (_bThreadActive == true) {
                    sLine = qbr.readLine();
                    qbw.write(sLine);
                    qbw.newLine();
                    // Flushing after every line keeps the file current on disk, because
                    // ProcessRunner reads it after stopping this reader.
                    qbw.flush();
                }
            } catch (IOException e) {
                if (_bDebug) logMessage("ServiceStreamReader.run: caught IOException on " + _sServer + " " + _sType);
                if (_bDebug) logMessage("ServiceStreamReader.run: " + e.getMessage());
            } finally {
                // Flushes and closes the file and closes the process stream whether the loop ended
                // through the flag or an exception. Exceptions raised here go to the outer
                // handler.
                qbw.flush();
                qbw.close();
                _isStream.close();
            }
        } catch (Exception d) {
            if (_bDebug) logMessage("ServiceStreamReader.run: Got a generic exception on : " + _sServer + " " + _sType);
            if (_bDebug) logMessage("ServiceStreamReader.run: " + d.getMessage());
        }
    }
}

/**
 * Only clears the flag. A reader blocked in readLine notices it only after its next line or read
 * failure.
 */
public void stopMe() {
    _bThreadActive = false;
}
}
