/*
 * Consumes one output stream of a child process line by line until told to stop. With no log file
 * path it discards each line. With a path it writes each line to that file, overwriting earlier
 * contents and flushing after every line so another reader can open the file afterwards. The loop
 * runs while _bThreadActive is true; stopMe clears it from another thread, and an IOException also
 * ends the loop. The stream, and the file writer when one is used, is closed in a finally block.
 */
package com.cymelia.xcm.falcon.patch.silent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

class ServiceStreamReader implements Runnable
{
	private String				_sServer       = null;
	private String				_sLogFile      = null;
	/**
	 * Cleared by stopMe and checked only between readLine calls, so a thread blocked in readLine
	 * keeps waiting for the next line, end of stream, or an error.
	 */
	private boolean				_bThreadActive = true;
	private boolean				_bDebug        = false;
	private boolean		        _bFileLog      = false;
	private InputStream			_isStream      = null;
	private String				_sType         = null;
	private Logger logger = Logger.getLogger(ServiceStreamReader.class.getName());
	
	/**
	 * Only stores its arguments; reading starts when run executes on a thread.
	 */
	ServiceStreamReader(boolean bDebug, String sServer, String sLogFile, String sType, InputStream isStream)
	{
		_bDebug   = bDebug;
		_sServer  = sServer;
		_sLogFile = sLogFile;
		_isStream = isStream;
		_sType    = sType;
		if (_bDebug)
		{
			this.logMessage("ServiceStreamReader.constructor: sServer  = " + sServer);
		}
		if (_bDebug)
		{
			this.logMessage("ServiceStreamReader.constructor: sLogFile = " + sLogFile);
		}
		if (_bDebug)
		{
			this.logMessage("ServiceStreamReader.constructor: sType    = " + sType);
		}
		if (_bDebug)
		{
			this.logMessage("ServiceStreamReader.constructor: isStream = " + isStream);
		}
	}
	//-----------------------------------------------------------------------------------------
	public String getLogFile()
	{
		return _sLogFile;
	}
	//-----------------------------------------------------------------------------------------
	private void logMessage(String sMessage)
	{
		// All logging in this class passes through here, so with _bDebug false nothing is logged.
		if (_bDebug)
		{
			
			logger.log(Level.INFO, sMessage);
		}
	}
	//-----------------------------------------------------------------------------------------
	@Override
	public void run ()
	{
		// A null log file selects the discard branch; otherwise lines are written to _sLogFile.
		if (_sLogFile == null) {
			try 
			{
				if (_bDebug)
				{
					 logMessage("ServiceStreamReader.run: start for " + _sServer + " with _sLogFile >null<");
				}
	
				BufferedReader br       = null;
	
				InputStreamReader isr        = new InputStreamReader(_isStream);
				br     = new BufferedReader(isr);
				try 
				{			
					// drain the stream so the process does not block on a full pipe
					while (_bThreadActive) 
					{
						String sLine    = br.readLine();
					}										

				} catch (IOException ie) 
				{
					if (_bDebug)
					{
						logMessage("ServiceStreamReader.run: caught IOException on " + _sServer + " " + _sType); 
					}
	
					if (_bDebug)
					{
						logMessage("ServiceStreamReader.run: " + ie.getMessage()); 
					}
				} finally
				{
					// Closes the process stream even when the read loop ended with an IOException.
					_isStream.close();
				}
			} catch (Exception e)
			{
				if (_bDebug)
				{
					logMessage("ServiceStreamReader.run: Got a generic exception on : " + _sServer + " " + _sType); 
				}
				if (_bDebug)
				{
					logMessage("ServiceStreamReader.run: " + e.getMessage());									
				}
			}
		} 
		else 
		{
			try 
			{
				if (_bDebug)
				{
					 logMessage("ServiceStreamReader.run: start for " + _sServer + " with _sLogFile >" + _sLogFile + "<");
				}
	
				BufferedReader br       = null;
	
				InputStreamReader isr        = new InputStreamReader(_isStream);
				br     = new BufferedReader(isr);
				// FileWriter without the append flag truncates an existing file, so each run
				// starts the capture file fresh.
				File fOutput = new File(_sLogFile);
				FileWriter fwOutput = new FileWriter(fOutput);
				BufferedWriter bwOutput = new BufferedWriter(fwOutput);
				try 
				{			
					while (_bThreadActive) 
					{
						String sLine    = br.readLine();
						bwOutput.write(sLine);
						bwOutput.newLine();
						// Flushing every line keeps the file current for when ProcessRunner
						// reopens it to scan.
						bwOutput.flush();
					}					
	
				} 
				catch (IOException ie) 
				{
					if (_bDebug)
					{
						logMessage("ServiceStreamReader.run: caught IOException on " + _sServer + " " + _sType); 
					}
	
					if (_bDebug)
					{
						logMessage("ServiceStreamReader.run: " + ie.getMessage()); 
					}
				} 
				finally
				{
					// Flushes and closes the writer, then the stream, whether the loop ended by
					// stopMe or by an error.
					bwOutput.flush();
					bwOutput.close();
					_isStream.close();
				}
			} 
			catch (Exception e)
			{
				if (_bDebug)
				{
					logMessage("ServiceStreamReader.run: Got a generic exception on : " + _sServer + " " + _sType); 
				}
				if (_bDebug)
				{
					logMessage("ServiceStreamReader.run: " + e.getMessage());									
				}
			}
		}
	}
	//-----------------------------------------------------------------------------------------

	public void stopMe()
	{
		// Only clears the flag; the reading thread notices it on its next loop check.
		_bThreadActive = false;
	}
}
//================================ END OF CODE ============================================================================
