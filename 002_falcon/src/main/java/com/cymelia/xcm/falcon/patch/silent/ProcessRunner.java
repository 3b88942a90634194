/*
 * Runs one command line as a child process on its own thread and records how it ended. run starts
 * the process with Runtime.exec, starts two ServiceStreamReader threads that consume its stdout
 * and stderr, waits for it to exit, then stops the readers. When output files are enabled, it
 * scans the captured files for the success and failure strings and appends copies of them under
 * the backup directory. Callers start the thread, poll isDone(), and only then read returnCode()
 * and the public result fields, which run fills in before it sets the done flag.
 */
package com.cymelia.xcm.falcon.patch.silent;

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

class ProcessRunner extends Thread
{
	private String			_sCommandLine		= null;
	private String			_sWorkingDir		= null;
	/**
	 * Set only as the last step of run, after the return code and result fields have been written.
	 */
	private boolean			_bProcessIsDone		= false;
	/**
	 * Stays 0 until waitFor returns the exit status; run sets it to -10000 when it catches an
	 * exception.
	 */
	private int				_iProcessReturnCode	= 0;
	private Process			_pProcess			= null;
	private String[]		_sEnv				= null;
	private Thread			_tStdOut			= null;
	private Thread			_tStdError			= null;
	/**
	 * The install dir and server name together give the capture paths, e.g. dir /opt/f and server
	 * S give /opt/f/S.stdOut and /opt/f/S.stdError.
	 */
	private String			_sServerName		= null;
	private String			_sInstallDir		= null;
	private ServiceStreamReader	_ssrStdOut			= null;
	private ServiceStreamReader	_ssrStdError		= null;
	private boolean			_bFileLog			= false;
	private boolean			_bOutputFiles		= false;
	/**
	 * Each string is searched for as a substring of whole lines; a null or empty string skips its
	 * search.
	 */
	private String			_successString		= null;
	private String			_failureString		= null;
	/**
	 * Both fields stay "UNKNOWN" unless a match sets them, and they are set on their own, so a run
	 * can end with both the success and the failure value set. With output files off, neither
	 * changes.
	 */
	public String			_runCmdSuccess            = "UNKNOWN";
	public String			_runCmdFailure            = "UNKNOWN";
	private Logger logger = Logger.getLogger(ProcessBuilder.class.getName());
	//-----------------------------------------------------------------------------------------

	ProcessRunner(String sCommandLine, String[] sEnv, String sServerName, String sInstallDir, String sWorkingDir, boolean bOutputFiles, String successString, String failureString)
	{
		// The constructor only stores its arguments; nothing is executed until the thread is
		// started.
		_sCommandLine     = sCommandLine;
		_sEnv             = sEnv;
		_sWorkingDir      = sWorkingDir;
		_sServerName      = sServerName;
		_sInstallDir      = sInstallDir;
		_bOutputFiles = bOutputFiles;
		_successString = successString;
		_failureString = failureString;
	}
	//-----------------------------------------------------------------------------------------
	public boolean isDone()
	{
		return _bProcessIsDone;
	}
	//-----------------------------------------------------------------------------------------
	public int returnCode()
	{
		return _iProcessReturnCode;
	}
	//-----------------------------------------------------------------------------------------
	public Process getProcess()
	{
		return _pProcess;
	}
	//-----------------------------------------------------------------------------------------
	public Thread getStdOut()
	{
		return _tStdOut;
	}
	//-----------------------------------------------------------------------------------------
	public Thread getStdError()
	{
		return _tStdError;
	}
	//-----------------------------------------------------------------------------------------
	public ServiceStreamReader getSSRStdOut()
	{
		return _ssrStdOut;
	}
	//-----------------------------------------------------------------------------------------
	public ServiceStreamReader getSSRStdError()
	{
		return _ssrStdError;
	}
	//-----------------------------------------------------------------------------------------

    private void logMessage(String sMessage)
    {
        logger.log(Level.INFO, sMessage);
    }
    //-----------------------------------------------------------------------------------------

    @Override
    public void run ()
	{
		try
		{
			String sStandardOut   = _sInstallDir + File.separator + _sServerName + ".stdOut";
			String sStandardError = _sInstallDir + File.separator + _sServerName + ".stdError";

			// A null path makes the matching ServiceStreamReader read and discard its stream
			// instead of writing a file.
			if (!_bOutputFiles)
			{
				sStandardOut   = null;
				sStandardError = null;
			}
			logMessage("ProcessRunner.run: _sCommandLine = >" + _sCommandLine + "<");	
			if (_sEnv == null)
			{
				logMessage("_sEnv = null");			
			} 
			else
			{
				for (int i=0; i < _sEnv.length; i++)
				{
					logMessage("_sEnv[" + String.valueOf(i) + "] = >" + _sEnv[i] + "<");			
				}
			}
			
			if (_sWorkingDir != null)
			{
				logMessage("ProcessRunner.run: _sWorkingDir != null");
				// Runtime.exec(String, ...) splits the command line on whitespace, so quoted
				// arguments are not kept together. A null _sEnv makes the child inherit this
				// process's environment.
				_pProcess = Runtime.getRuntime().exec(_sCommandLine, _sEnv, new File(_sWorkingDir));
			}
			else
			{
				logMessage("ProcessRunner.run: _sWorkingDir == null");
				// Without a working directory, the child runs in the current directory of this
				// JVM.
				_pProcess = Runtime.getRuntime().exec(_sCommandLine, _sEnv);
			}

			logMessage("ProcessRunner.run: creating standard out");
			// The readers are started before waitFor so the child's output pipes are emptied while
			// it runs. A child that fills a pipe buffer would otherwise block, and waitFor would
			// not return.
			_ssrStdOut      = new ServiceStreamReader(true, _sServerName, sStandardOut  , "stdOut"  , _pProcess.getInputStream ());
			logMessage("ProcessRunner.run: created standard out >" + _ssrStdOut + "<");
			_tStdOut        = new Thread(_ssrStdOut);
			logMessage("ProcessRunner.run: calling standard out thread start");
			_tStdOut.start();

			logMessage("ProcessRunner.run: creating standard error");
			_ssrStdError    	= new ServiceStreamReader(true, _sServerName, sStandardError, "stdError", _pProcess.getErrorStream());
			logMessage("ProcessRunner.run: created standard error >" + _ssrStdError + "<");
			_tStdError      = new Thread(_ssrStdError);
			logMessage("ProcessRunner.run: calling standard error thread start");
			_tStdError.start();

			logMessage("ProcessRunner.run: kick process off");
			// Blocks this thread until the child exits. An interrupt here, or during the sleep
			// below, goes to the InterruptedException handler.
			_iProcessReturnCode = _pProcess.waitFor();

            // give the stream readers time to drain the remaining output
            Thread.sleep(2000);

			// stopMe only clears each reader's loop flag, and a reader sees it between reads.
			_ssrStdOut.stopMe();
			_ssrStdError.stopMe();

		// Scan the captured output files for the success and failure strings.
        String sLine   = "";
		String fLine   = "";
		String line   = "";

				// Scanning and copying happen only when output files are enabled. Any file error
				// in this block is printed, leaves the result fields as they are, and does not
				// change the return code.
				if (_bOutputFiles)
				try
			{
					logger.log(Level.INFO, "sStandardOut:"+sStandardOut);
					FileReader stdOutReader = new FileReader(sStandardOut);
					BufferedReader brStdOut = new BufferedReader(stdOutReader);
					
					FileReader stdErrReader = new FileReader(sStandardError);
					BufferedReader brStdErr = new BufferedReader(stdErrReader);
					
					// The success string is searched in stdout first; the loop stops at the first
					// line that contains it.
					if (_successString != null && !_successString.equals(""))
					{
						while ((sLine =brStdOut.readLine() )!=null)
						{
							logger.log(Level.INFO, "out1:"+sLine);
								if(sLine.contains(_successString))
								{_runCmdSuccess = "RUN_COMMAND_SUCCESSFUL";
								break;}
						}
					}
					// Stderr is also searched for the success string. This reads brStdErr up to
					// the match or to the end of the file.
					if (_successString != null && !_successString.equals(""))
					{
						while ((line =brStdErr.readLine() )!=null)
						{
							logger.log(Level.INFO, "out2:"+line);
								if(line.contains(_successString))
								{
								_runCmdSuccess = "RUN_COMMAND_SUCCESSFUL";
								logger.log(Level.INFO, "succ in err file:"+line);
								break;
								}
						}
					}
					// A second reader is opened on stderr because the success scan may already
					// have consumed brStdErr. The failure string is searched in stderr only.
					FileReader fstdErrReader = new FileReader(sStandardError);
					BufferedReader fbrStdErr = new BufferedReader(fstdErrReader);
					if (_failureString != null && !_failureString.equals(""))
					{
						logger.log(Level.INFO, "****FS:"+_failureString);
						while ((fLine =fbrStdErr.readLine() )!=null)
						{
							logger.log(Level.INFO, "fLine:"+fLine);
								if(fLine.contains(_failureString))
								{logMessage("Result:FAILURE****");
								_runCmdFailure = "RUN_COMMAND_FAILED";
								break;}
						}
					}
				// E.g., success found in stdout and failure found in stderr logs
				// "Result::::RUN_COMMAND_SUCCESSFUL:RUN_COMMAND_FAILED".
				logMessage("Result::::"+_runCmdSuccess+":"+_runCmdFailure);
					brStdOut.close();
					brStdErr.close();
					fbrStdErr.close();
					
					// Creating output file handles to make a copy of the original StdOut/Error.
					
					File fFromStdOut = new File(sStandardOut);
					// The copy goes to FALCON_HOME/backup/<server>.stdOut. The stream is opened in
					// append mode, so output from repeated runs piles up in one backup file.
					File fToStdOut = new File(FalconPatchConstants.FALCON_HOME+File.separator+"backup"+File.separator+_sServerName+".stdOut");
					
					FileOutputStream fwOutput = null;
					FileInputStream frOutput = null;
					BufferedInputStream brOutput = null;
					BufferedOutputStream bwOutput = null;
					// Creating input streams to read the faile stream.
					frOutput = new FileInputStream(fFromStdOut);
					fwOutput = new FileOutputStream(fToStdOut, true);
					brOutput = new BufferedInputStream(frOutput);
					bwOutput = new BufferedOutputStream(fwOutput);
					// Buffer to write the file contents to the destination.
					byte[] bufOutput = new byte[1024];
					int len;
					// Copies up to 1024 bytes per read until read returns -1 at end of file.
					while ((len = brOutput.read(bufOutput)) > 0) {
							bwOutput.write(bufOutput, 0, len);
					}
				   
					brOutput.close();
					bwOutput.close();
					
					File fFromStdErr = new File(sStandardError);
					// Stderr is backed up the same way, to FALCON_HOME/backup/<server>.stdError.
					File fToStdErr = new File(FalconPatchConstants.FALCON_HOME+File.separator+"backup"+File.separator+_sServerName+".stdError");
					
					FileOutputStream fwErr = null;
					FileInputStream frErr = null;
					BufferedInputStream brErr = null;
					BufferedOutputStream bwErr = null;
					// Creating input streams to read the faile stream.
					frErr = new FileInputStream(fFromStdErr);
					fwErr = new FileOutputStream(fToStdErr, true);
					brErr = new BufferedInputStream(frErr);
					bwErr = new BufferedOutputStream(fwErr);
					// Buffer to write the file contents to the destination.
					byte[] bufErr = new byte[1024];
					int length;
					while ((length = brErr.read(bufErr)) > 0) {
							bwErr.write(bufErr, 0, length);
					}
				   
					brErr.close();
					bwErr.close();
							
						}
						catch (FileNotFoundException ex) {
							// These handlers print to standard output, and run then goes on to log
							// that the process finished.
							System.out.println("Unable to open the log files.");
							ex.printStackTrace();
						}
						catch (IOException ex) {
							System.out.println("Error reading the log files.");
							ex.printStackTrace();
						}

					logMessage("ProcessRunner.run: after process finished");

		} 
		catch (InterruptedException e)
		{
				// An interrupt while waiting kills the child and marks the run with -10000.
				logMessage("ProcessRunner.run: Got the 'InterruptedException': " + e.getMessage());									
			try
			{
				_pProcess.destroy();		
			} 
			catch (Exception e2)
			{
				// just in case Process.destroy throws an exception				
			}
			_iProcessReturnCode = -10000;
		}
		catch (Exception e)
		{
				// This also catches exec failing to start the command. _pProcess is then null, and
				// the resulting NullPointerException from destroy is absorbed by the inner catch.
				logMessage("ProcessRunner.run: Got a generic exception: " + e.getClass().getName() + ", Details: " + e.getMessage());									
			if (!_bFileLog)
			{
				e.printStackTrace();
			}
			try
			{
				_pProcess.destroy();		
			} 
			catch (Exception e2)
			{
				// just in case Process.destroy throws an exception
			}
			_iProcessReturnCode = -10000;
		}
		// Reached after the normal path and after either catch block.
		_bProcessIsDone = true;
	}
}
//================================ END OF CODE ============================================================================
