/*
 * Applies patch actions that edit text files line by line, and passes property-file update and
 * restore actions on to helper methods. Each do* method splits a colon-delimited action string
 * into a command, platform, database, an error-reporting mode kept in the shared reportError
 * field, and fields specific to that action. It expands the file and text fields through
 * expandCommandLine and acts only when both verifyPlatform and verifyDatabase pass. The two line
 * editors copy the target file into a sibling ".hld" file, dropping or rewriting the lines that
 * match. They then delete the original and rename the temp file over it, retrying up to five
 * times. Failures are logged, and most are also recorded through appendPatchErrorMsg; an action
 * skipped by the platform or database check still reports success.
 */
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatchEngineImpl {


	/**
	 * Separator for every action string parsed here; changing it changes the action syntax for all
	 * three parsers at once.
	 */
	private String 					_sDeliminator			= ":";	

	/**
	 * Holds the error-reporting mode from the fourth token of the most recently parsed action.
	 * Each parser overwrites it and falls back to "errorcontinue" when the token is empty or
	 * reading it throws, so it only ever reflects the last action parsed.
	 */
	private String reportError = "errorcontinue";	

	
	//----------------------------------------------------------------
	//
	// Method:
	// doRemoveLineFromFile
	//
	//----------------------------------------------------------------	
	private boolean doRemoveLineFromFile( String sAction )
	{
		// Expects an action shaped as command:platform:database:reportError:file:line, optionally
		// followed by :contains and then :all. For example "X:P:D::cfg:debug" means an exact
		// match, removing only the first hit, with reportError defaulting to "errorcontinue".
		logMessage ( "PatchEngineImpl.doRemoveLineFromFile: >" + sAction + "<" );
		
		String sCommand					= null;
		String	sPlatform				= null;
		String	sDatabase				= null;
		String	sFile					= null;
		String	sLine					= null;
		boolean bExactMatch				= true;
		boolean bOnce					= true;
		// Starts true, so an action that the platform or database check skips returns true as if
		// it had succeeded.
		boolean bResult					= true;
		
		try
		{
			FalconStringTokenizer st = new FalconStringTokenizer( sAction, _sDeliminator );
			if( st != null )
			{
				// command
				sCommand = st.nextToken();
				
				// parse into sections
				sPlatform = st.nextToken();
				sDatabase = st.nextToken();
				try
				{
					reportError = st.nextToken();
					if ( reportError.equals("") ) // empty string
						reportError = "errorcontinue"; // default	 
				}
				catch ( Exception e )
				{
					reportError = "errorcontinue"; // default	
				}					
				// File and line are required; if reading either one throws, control goes to the
				// outer catch, which records the error and returns false.
				sFile = st.nextToken();
				sLine = st.nextToken();
	
				// exact match by default, the optional token "contains"
				// switches to a contains match
				try
				{
					// Optional seventh token; any value other than "contains" (compared ignoring
					// case) keeps exact matching.
					String sMatch = st.nextToken();
					if ( sMatch != null )
					{
						if ( sMatch.equalsIgnoreCase( "contains" ) )
						{
							bExactMatch = false;
						}
					}
				}
				catch ( Exception e )
				{
					// don't need to catch this
				}
				
				try
				{
					// Optional eighth token, read by position, so asking for "all" needs some
					// seventh token first: "...:debug:exact:all" removes every exact match.
					String sFrequency = st.nextToken();
					if ( sFrequency != null )
					{
						if ( sFrequency.equalsIgnoreCase( "all" ) )
						{
							bOnce = false;
						}
					}
				}
				catch ( Exception e )
				{
					// don't need to catch this
				}
								
				logMessage( "PatchEngineImpl.doRemoveLineFromFile: sCommand            = >" + sCommand		+ "<" );
				logMessage( "PatchEngineImpl.doRemoveLineFromFile: sPlatform           = >" + sPlatform		+ "<" );
				logMessage( "PatchEngineImpl.doRemoveLineFromFile: sDatabase           = >" + sDatabase		+ "<" );
				logMessage( "PatchEngineImpl.doRemoveLineFromFile: reportError         = >" + reportError	+ "<" );
				logMessage( "PatchEngineImpl.doRemoveLineFromFile: sFile               = >" + sFile			+ "<" );
				logMessage( "PatchEngineImpl.doRemoveLineFromFile: sLine               = >" + sLine			+ "<" );
				logMessage( "PatchEngineImpl.doRemoveLineFromFile: bExactMatch         = >" + Boolean.toString( bExactMatch )	+ "<" );
				logMessage( "PatchEngineImpl.doRemoveLineFromFile: bOnce               = >" + Boolean.toString( bOnce )			+ "<" );								
	
				// see if we need to substitute sExpFile or sexpLine
				String sExpandedFile = expandCommandLine( sFile );
				// Both fields are expanded before the platform and database checks, so expansion
				// runs even for actions that end up skipped.
				String sExpandedLine = expandCommandLine( sLine );
				logMessage( "PatchEngineImpl.doRemoveLineFromFile: sExpandedFile       = >" + sExpandedFile	+ "<" );
				logMessage( "PatchEngineImpl.doRemoveLineFromFile: sExpandedLine       = >" + sExpandedLine	+ "<" );				
				
				if( verifyPlatform( sPlatform ) )
				{
					logMessage( "PatchEngineImpl.doRemoveLineFromFile: passed platform check" );
					if( verifyDatabase( sDatabase ) )
					{
						logMessage( "PatchEngineImpl.doRemoveLineFromFile: passed database check" );
						
						try
						{
							// removeLineFromFile returns false when the output file cannot be
							// opened, a copy write fails, or every delete/rename attempt fails;
							// each of these is recorded as a patch error.
							if ( removeLineFromFile( sExpandedFile, sExpandedLine, bExactMatch, bOnce ) == true )
							{
								logMessage( "PatchEngineImpl.doRemoveLineFromFile: line removed" );
								bResult = true;
							}
							else
							{
								logMessage( "PatchEngineImpl.doRemoveLineFromFile: line remove failed" );
								bResult = false;	
								appendPatchErrorMsg( "PatchEngineImpl.doRemoveLineFromFile: [" + sAction 
										+ "] on file:" + sExpandedFile + " failed<" );
							}
						}
						catch( FileNotFoundException fnfe )
						{
							logMessage( "PatchEngineImpl.doRemoveLineFromFile: file not found during check - exit method" );
							// A missing target file returns false after logging only; unlike the
							// other failures, nothing is passed to appendPatchErrorMsg.
							return false;
						}						
						// A 250 ms pause follows every attempted removal, whether it succeeded or
						// failed.
						mySleep( 250 );					
					}   								
				}
			}
			else
			{
				return false; // should never happen
			}
		}
		catch ( Exception e )
		{
			logMessage( "PatchEngineImpl.doRemoveLineFromFile: caught Exception" );
			logMessage( "PatchEngineImpl.doRemoveLineFromFile: " + e.getMessage() );
			
			// Tokenizer and expansion exceptions land here, are recorded with the full action
			// text, and make the method return false.
			appendPatchErrorMsg( "PatchEngineImpl.doRemoveLineFromFile: [" + sAction + "] caught Exception = >" + e.getMessage() + "<" );			
			
			return false;
		}
		
		return bResult;
	}	

	//----------------------------------------------------------------
	//
	// Method:
	// replaceLineToFile
	//
	//----------------------------------------------------------------	
	private boolean replaceLineToFile( String sFileName, String sCheckString, String sReplaceFrom, String sReplaceTo, 
									 boolean bExactMatch, boolean bLineReplaceFirst, boolean bOnce, int iRelativePosition, String sExtraRegex, boolean bExpectedResult )
		throws FileNotFoundException
	{
		// Copies sFileName to a temp file, editing lines chosen by sCheckString. iRelativePosition
		// 1 edits the line after a match, -1 edits it and writes it before the match, and any
		// other value edits the matched line itself. The edit uses String.replaceFirst or
		// replaceAll, so sReplaceFrom is a regex and "$" or "\" in sReplaceTo are special.
		// sExtraRegex, when set, must find() a match exactly when bExpectedResult is true. bOnce
		// limits edits to the first match.
		FileOutputStream fos			= null;
		FileInputStream ios			= null;
		InputStreamReader isr		= null;
		OutputStreamWriter osw  	= null;	
		BufferedReader br 			= null;
		BufferedWriter bw	 			= null;
		// For example, "app.cfg" is written to "app.cfg.hld" and later renamed back over
		// "app.cfg".
		String sOutputFileName 	= sFileName + ".hld";
		boolean bDone					= false;
		String sInputLine				= null;
		boolean bWritten				= false;
		boolean bIoFailed				= false;
		
		// Every branch below assigns this before reading it, so the value left over from the
		// previous line never carries across.
		boolean passRegexChecking	= true;
		
		// Number of delete-and-rename attempts made when swapping the temp file in.
		int iMaxTries = 5;
		
		//----------------------------------------------------------------
		//			open input file
		//----------------------------------------------------------------		
		try
		{
			ios = new FileInputStream( sFileName );
			isr = new InputStreamReader( ios );
			br = new BufferedReader( isr );
		}
		catch ( FileNotFoundException fnfe )
		{
			// Rethrown so the caller can tell a missing file apart from other failures, which
			// return false.
			throw fnfe;
		}

		//----------------------------------------------------------------
		//			Open output file
		//----------------------------------------------------------------				
		try
		{
			fos = new FileOutputStream( sOutputFileName );
			osw = new OutputStreamWriter( fos );
			bw = new BufferedWriter( osw );	
		}
		catch ( Exception e )
		{
			// If the temp file cannot be created, the method returns false before the original
			// file has been changed.
			return false;
		}

		
		//----------------------------------------------------------------
		//		scan all lines of input file till an error is detected
		//----------------------------------------------------------------				
		try
		{
			// Primes the loop; an empty file skips the loop entirely and is replaced by an empty
			// temp file.
			sInputLine = br.readLine();
			if( sInputLine == null )
			{
				bDone = true;
			}
		}
		catch ( IOException e )
		{
			bDone = true;
		}		
		while ( !bDone )
		{

			// do we check for match or contains match
			boolean bReplaceLine = false;
			if ( bExactMatch == true )
			{
				// Exact matching here is case-sensitive, whereas removeLineFromFile ignores case.
				if ( sInputLine.equals( sCheckString )  == true)
				{
					bReplaceLine = true;
					logMessage( "PatchEngineImpl.replaceLineToFile: Exact Match checkStr=" + sCheckString + " in line=" + sInputLine );
				}
			}
			else
			{
				// A case-sensitive substring test; an empty sCheckString is found in every line,
				// so every line counts as a match.
				if( sInputLine.indexOf( sCheckString ) != -1 )
				{
					bReplaceLine = true;
					logMessage( "PatchEngineImpl.replaceLineToFile: Contains Match checkStr=" + sCheckString + " in line=" + sInputLine );
				}
			}
			
			// does this line meet the check criteria
			if( bReplaceLine == true )
			{					
				// The matched line is written unchanged, and the line after it is the one edited.
				if ( iRelativePosition == 1)
				{
					try
					{
						bw.write( sInputLine );
						bw.newLine();
					}
					catch ( IOException e )
					{
						bDone = true; // error writing new line, exit loop
					}	

					//============================================
					// read next line
					if( bWritten == false )
					{
						
						// Once bWritten is set, this block is skipped, and the following line is
						// left to the bottom read, where it is tested as a match itself. Otherwise
						// that line is consumed here and is never tested against sCheckString.
						try
						{
							sInputLine = br.readLine();
							if( sInputLine == null )
							{
								bDone = true;
								// A match on the last line has already been written, so leaving
								// the loop loses nothing.
								break;
							}
						}
						catch ( IOException e )
						{
							bDone = true;
							break;
						}
						
						// Reuse code when trying to check after line

						// check secondary regex pattern before doing the replace
						if ( sExtraRegex !=null && sExtraRegex.length() > 0 )
						{
							try
							{
								// The pattern is compiled again for every edited line. With
								// sExtraRegex "^#" and bExpectedResult false, only lines that do
								// not start with '#' are changed.
								Pattern pattern = Pattern.compile( sExtraRegex );
								Matcher matcher = pattern.matcher( sInputLine );

								if( matcher.find() == bExpectedResult )
								{
									passRegexChecking = true;
								}
								else
								{
									passRegexChecking = false;
								}
							}
							catch ( Exception regE )
							{
								logMessage( "PatchEngineImpl.replaceLineToFile: BEFORE LINE Met Exception=" + regE.getMessage() + " sExtraRegex=" + sExtraRegex + " bExpectedResult=" + bExpectedResult + " sInputLine=" + sInputLine );
								// a failing pattern does not block the replace
								passRegexChecking = true;			
							}											
						}
						else
						{
							passRegexChecking = true;
						}				

						if( passRegexChecking == true )
						{
							if( bLineReplaceFirst )
							{
								// Example: sReplaceFrom "port=\\d+" and sReplaceTo "port=8080"
								// turn "port=80 port=81" into "port=8080 port=81" here, and into
								// two replacements in the replaceAll branch.
								sInputLine = sInputLine.replaceFirst( sReplaceFrom, sReplaceTo );

								logMessage( "PatchEngineImpl.replaceLineToFile: BEFORE LINE Replace First after: From=" + sReplaceFrom + " To=" + sReplaceTo + " replace, line=" + sInputLine );
							}
							else
							{
								sInputLine = sInputLine.replaceAll( sReplaceFrom, sReplaceTo );

								logMessage( "PatchEngineImpl.replaceLineToFile: BEFORE LINE Replace All: From=" + sReplaceFrom + " To=" + sReplaceTo + " after replace, line=" + sInputLine );
							}
						}
						else
						{
							// line not updated				
						}
						// end Reuse code when trying to check after line
						
						try
						{
							bw.write( sInputLine );
							bw.newLine();
						}
						catch ( IOException e )
						{
							bDone = true; // error writing new line, exit loop
						}	
						// With bOnce, later matches still write their own line but no longer
						// consume or edit the line after them.
						if (bOnce == true)
							bWritten = true;
					}
				}
				else if ( iRelativePosition == -1)
				{
					// The matched line is saved so it can be written after the edited following
					// line. Lines A (match), B come out as B', A.
					String oldInputLine = sInputLine;
					
						
					// Reuse code when trying to check after line
					if( bWritten == false )
					{
					
					try
					{
						// When the match is the last line, there is no following line to edit; the
						// saved line is written before breaking so it is not dropped.
						sInputLine = br.readLine();
						if( sInputLine == null )
						{
							// keep the matched line when it is the last one
							try
							{
								bw.write( oldInputLine );
								bw.newLine();
							}
							catch ( IOException e )
							{
							}
							bDone = true;
							break;
						}
					}
					catch ( IOException e )
					{
						bDone = true;
						break;
					}

					// check secondary regex pattern before doing the replace
					if ( sExtraRegex !=null && sExtraRegex.length() > 0 )
					{
						try
						{
							Pattern pattern = Pattern.compile( sExtraRegex );
							Matcher matcher = pattern.matcher( sInputLine );

							if( matcher.find() == bExpectedResult )
							{
								passRegexChecking = true;
							}
							else
							{
								passRegexChecking = false;
							}
						}
						catch ( Exception regE )
						{
							logMessage( "PatchEngineImpl.replaceLineToFile: AFTER LINE Met Exception=" + regE.getMessage() + " sExtraRegex=" + sExtraRegex + " bExpectedResult=" + bExpectedResult + " sInputLine=" + sInputLine );
							// a failing pattern does not block the replace
							passRegexChecking = true;			
						}											
					}
					else
					{
						passRegexChecking = true;
					}				

					if( passRegexChecking == true )
					{
						if( bLineReplaceFirst )
						{
							sInputLine = sInputLine.replaceFirst( sReplaceFrom, sReplaceTo );

							logMessage( "PatchEngineImpl.replaceLineToFile: AFTER LINE Replace First after: From=" + sReplaceFrom + " To=" + sReplaceTo + " replace, line=" + sInputLine );
						}
						else
						{
							sInputLine = sInputLine.replaceAll( sReplaceFrom, sReplaceTo );

							logMessage( "PatchEngineImpl.replaceLineToFile: AFTER LINE Replace All: From=" + sReplaceFrom + " To=" + sReplaceTo + " after replace, line=" + sInputLine );
						}
					}
					else
					{
						// line not updated				
					}
						
					try
					{
						bw.write( sInputLine );
						bw.newLine();
					}
					catch ( IOException e )
					{
						bDone = true; // error writing new line, exit loop
					}	

					if (bOnce == true)
						bWritten = true;
					}
					// end Reuse code when trying to check after line

					try
					{
						// Written in both cases; once bWritten is set, this is the only output for
						// a matched line.
						bw.write( oldInputLine );
						bw.newLine();
					}
					catch ( IOException e )
					{
						bDone = true; // error writing new line, exit loop
					}	
				}
				else
				{
					// check secondary regex pattern before doing the replace
					if ( sExtraRegex !=null && sExtraRegex.length() > 0 )
					{
						// Reached for any iRelativePosition other than 1 or -1, such as 0: the
						// matched line is itself checked and edited.
						try
						{
							Pattern pattern = Pattern.compile( sExtraRegex );
							Matcher matcher = pattern.matcher( sInputLine );

							if( matcher.find() == bExpectedResult )
							{
								passRegexChecking = true;
							}
							else
							{
								passRegexChecking = false;
							}
						}
						catch ( Exception regE )
						{
							logMessage( "PatchEngineImpl.replaceLineToFile: SELF LINE Met Exception=" + regE.getMessage() + " sExtraRegex=" + sExtraRegex + " bExpectedResult=" + bExpectedResult + " sInputLine=" + sInputLine );
							// a failing pattern does not block the replace
							passRegexChecking = true;			
						}											
					}
					else
					{
						passRegexChecking = true;
					}				

					// Holds the line before any replacement, so matches after a bOnce edit are
					// written unchanged.
					String oldInputLine = sInputLine;

					if( passRegexChecking == true )
					{
						if( bLineReplaceFirst )
						{
							sInputLine = sInputLine.replaceFirst( sReplaceFrom, sReplaceTo );

							logMessage( "PatchEngineImpl.replaceLineToFile: SELF LINE Replace First after: From=" + sReplaceFrom + " To=" + sReplaceTo + " replace, line=" + sInputLine );
						}
						else
						{
							sInputLine = sInputLine.replaceAll( sReplaceFrom, sReplaceTo );

							logMessage( "PatchEngineImpl.replaceLineToFile: SELF LINE Replace All: From=" + sReplaceFrom + " To=" + sReplaceTo + " after replace, line=" + sInputLine );
						}
					}
					else
					{
						// line not updated				
					}

					if( bWritten == false )
					{
						try
						{
							bw.write( sInputLine );
							bw.newLine();
						}
						catch ( IOException e )
						{
							bDone = true; // error writing new line, exit loop
						}	

						if (bOnce == true)
							bWritten = true;
					}
					else
					{
						try
						{
							bw.write( oldInputLine );
							bw.newLine();
						}
						catch ( IOException e )
						{
							bDone = true; // error writing new line, exit loop
						}	
					}
				}
			}
			else
			{
				try
				{
					// Non-matching lines are copied as they are. Only this write and the read
					// below set bIoFailed; the write failures inside the match branches just end
					// the loop.
					bw.write( sInputLine );
					bw.newLine();
				}
				catch ( IOException e )
				{
					bDone = true; // error writing new line, exit loop
					bIoFailed = true;
				}	
			}
			
			//============================================
			// read next line
			try
			{
				// A null return marks end of file. BufferedWriter.newLine writes the platform line
				// separator, so line endings can change and a last line without a terminator gains
				// one.
				sInputLine = br.readLine();
				if( sInputLine == null )
				{
					bDone = true;
				}
			}
			catch ( IOException e )
			{
				bDone = true;
				bIoFailed = true;
			}
		}
		
		//----------------------------------------------------------------
		//		close files
		//----------------------------------------------------------------				
		try
		{
			// Closing bw also closes the OutputStreamWriter and FileOutputStream under it; any
			// exception here counts as an I/O failure.
			ios.close();
			bw.flush();
			bw.close();
		}
		catch ( Exception e )
		{
			bIoFailed = true;
		}
		// Returns before the original is touched; the ".hld" file is left on disk.
		if ( bIoFailed )
			return false;

		// pause before replacing the original file
		mySleep( 250 );
		
		
		//----------------------------------------------------------------
		//		delete original and rename temp to original
		//----------------------------------------------------------------				
		File fInputFileName = new File( sFileName );
		File fOutputFileName = new File( sOutputFileName );
		// System.gc only requests a collection; nothing below depends on it actually running.
		System.gc();
		
		boolean bWorked = true;

		// Each attempt deletes, waits 250 ms, renames, and waits 250 ms again. The worst case is 5
		// × 500 ms = 2500 ms before giving up with false.
		for( int i = 0; i < iMaxTries; i++ )
		{
			bWorked = fInputFileName.delete();	
			mySleep( 250 );						
			if ( !bWorked )
			{
				logMessage( "PatchEngineImpl.delete: file failed " + i + " times. File="
						+ fInputFileName.getAbsolutePath() );
				System.gc();
				// Forcing true lets the rename alone decide this attempt's result, even when the
				// original could not be deleted.
				bWorked = true; // force a true so the rename is still tried
			}
			// The &= makes an attempt succeed only if renameTo returns true; the first such
			// attempt returns at once.
			bWorked &= fOutputFileName.renameTo( fInputFileName );
			mySleep( 250 );
			if( bWorked == true )
			{
				return bWorked;
			}
			else
			{
				logMessage( "PatchEngineImpl.renameTo: file failed " + i + " times. File="
							+ fInputFileName.getAbsolutePath() );
				System.gc();
			}
		}

		//----------------------------------------------------------------
		//			return result
		//----------------------------------------------------------------						
		return bWorked;
	}	
	
	//----------------------------------------------------------------
	//
	// Method:
	// removeLineFromFile
	//
	//----------------------------------------------------------------	
	private boolean removeLineFromFile( String sFileName, String sCheckLine, boolean bExactMatch, boolean bOnce )
		throws FileNotFoundException
	{
		// Copies sFileName to a temp file, leaving out the lines that match sCheckLine, then swaps
		// the temp file in the same way as replaceLineToFile. Matching ignores case in both modes.
		// bOnce drops only the first match.
		FileOutputStream fos		= null;
		FileInputStream ios			= null;
		InputStreamReader isr		= null;
		OutputStreamWriter osw  	= null;	
		BufferedReader br 			= null;
		BufferedWriter bw	 		= null;
		String sOutputFileName 		= sFileName + ".hld";
		boolean bDone				= false;
		String sInputLine			= null;
		boolean bDropped			= false;
		// Set only when copying a non-matching line fails; checked after closing, before the
		// original is replaced.
		boolean bIoFailed			= false;
		
		int iMaxTries = 5;
		
		//----------------------------------------------------------------
		//			open input file
		//----------------------------------------------------------------		
		try
		{
			ios = new FileInputStream( sFileName );
			isr = new InputStreamReader( ios );
			br = new BufferedReader( isr );
		}
		catch ( FileNotFoundException fnfe )
		{
			// Rethrown so doRemoveLineFromFile can handle a missing file separately.
			throw fnfe;
		}

		//----------------------------------------------------------------
		//			Open output file
		//----------------------------------------------------------------				
		try
		{
			fos = new FileOutputStream( sOutputFileName );
			osw = new OutputStreamWriter( fos );
			bw = new BufferedWriter( osw );	
		}
		catch ( Exception e )
		{
			return false;
		}

		
		//----------------------------------------------------------------
		//		scan all lines of input file till an error is detected
		//----------------------------------------------------------------				
		try
		{
			// Primes the loop; an empty input leaves the loop skipped and the file stays empty
			// after the swap.
			sInputLine = br.readLine();
			if( sInputLine == null )
			{
				bDone = true;
			}
		}
		catch ( IOException e )
		{
			bDone = true;
		}		
		while ( !bDone )
		{

			// do we check for match or contains match
			boolean bRemoveLine = false;
			if ( bExactMatch == true )
			{
				// Exact mode ignores case: "Debug=On" matches a check line of "debug=on".
				if ( sInputLine.equalsIgnoreCase( sCheckLine ) == true )
				{
					bRemoveLine = true;
				}
			}
			else
			{
				//
				// do an ignore case match on contains that way when we have
				// multiple case we don't need for each
				//
				String sTestInputLine	= sInputLine.toLowerCase();
				// Both sides are lowercased with the default locale so that the substring test
				// ignores case; an empty check line matches every line.
				String sTestCheckLine	= sCheckLine.toLowerCase();
				if( sTestInputLine.indexOf( sTestCheckLine ) != -1 )
				{
					bRemoveLine = true;
				}
			}
			
			// does this line meet the check criteria
			if( bRemoveLine == true )
			{					
				// With bOnce, lines A, A, B come out as A, B: only the first match is dropped and
				// later duplicates are kept. Without bOnce, every match is dropped.
				if( bOnce == true )
				{
					if( bDropped == false )
					{
						bDropped = true;
					}
					else
					{
						// we've already dropped one line this is a duplicate, so let it pass		
						try
						{
							bw.write( sInputLine );
							bw.newLine();
						}
						catch ( IOException e )
						{
							bDone = true; // error writing new line, exit loop
						}												
					}					
				}
				else
				{
					//
					// don't do anything, this line is going to drop from the file
					//				
				}				
			}
			else
			{
				try
				{
					bw.write( sInputLine );
					bw.newLine();
				}
				catch ( IOException e )
				{
					bDone = true; // error writing new line, exit loop
					bIoFailed = true;
				}													
			}
			
			//============================================
			// read next line
			try
			{
				sInputLine = br.readLine();
				if( sInputLine == null )
				{
					bDone = true;
				}
			}
			catch ( IOException e )
			{
				// A read error ends the scan without setting bIoFailed, so the lines copied so far
				// still go through the swap below.
				bDone = true;
			}
		}
		
		//----------------------------------------------------------------
		//		close files
		//----------------------------------------------------------------				
		try
		{
			// Errors while closing are ignored here, unlike in replaceLineToFile.
			ios.close();
			bw.flush();
			bw.close();
		}
		catch ( Exception e )
		{
		}

		// pause before replacing the original file
		mySleep( 250 );
		
						
		//----------------------------------------------------------------
		//		delete original and rename temp to original
		//----------------------------------------------------------------				
		File fInputFileName = new File( sFileName );
		File fOutputFileName = new File( sOutputFileName );
		System.gc();

		boolean bWorked = true;
		// Checked only after closing and pausing; returning false here leaves the ".hld" file on
		// disk.
		if ( bIoFailed )
			return false;
		// Same retry rule as in replaceLineToFile: at most five attempts, returning true on the
		// first successful rename.
		for( int i = 0; i < iMaxTries; i++ )
		{
			bWorked = fInputFileName.delete();
			mySleep( 250 );
			if ( !bWorked )
			{
				logMessage( "PatchEngineImpl.delete: file failed " + i + " times. File="
						+ fInputFileName.getAbsolutePath() );
				System.gc();
				bWorked = true; // force a true so the rename is still tried
			}
			bWorked &= fOutputFileName.renameTo( fInputFileName );
			mySleep( 250 );
			if( bWorked == true )
			{
				return bWorked;
			}
			else
			{
				logMessage( "PatchEngineImpl.renameTo: file failed " + i + " times. File="
							+ fInputFileName.getAbsolutePath() );
				System.gc();
			}
		}

		//----------------------------------------------------------------
		//			return result
		//----------------------------------------------------------------						
		return bWorked;
	}		
	
	//----------------------------------------------------------------
	//
	// Method:
	// doRestorePropertyFile
	//
	//----------------------------------------------------------------	
	private boolean doRestorePropertyFile( String sAction )
	{
		// Expects command:platform:database:reportError:label:target. Only the target file is
		// expanded; the label is passed to restorePropertyFile as it is.
		String methodHeader = "PatchEngineImpl.RestorePropertyFile:";
		logMessage ( methodHeader + " >" + sAction + "<" );
		
		String sCommand				= null;
		String	sPlatform			= null;
		String	sDatabase			= null;		
		String	sLabel				= null;
		String	sTargetFile			= null;
		boolean bResult				= true;
		
		try
		{
			FalconStringTokenizer st = new FalconStringTokenizer( sAction, _sDeliminator );
			if( st != null )
			{
				// command
				sCommand = st.nextToken();
				
				// parse into sections
				sPlatform = st.nextToken();
				sDatabase = st.nextToken();
				try
				{
					reportError = st.nextToken();
					if ( reportError.equals("") )
						reportError = "errorcontinue"; // default	 
				}
				catch ( Exception e )
				{
					reportError = "errorcontinue"; // default	
				}	
 			
				// Label and target are required; if either read throws, the outer catch records it
				// and returns false.
				sLabel = st.nextToken();
				sTargetFile = st.nextToken();
			}
			else
			{
				return false; // should never happen
			}
				
			logMessage( methodHeader + " sCommand            = >" + sCommand			+ "<" );
			logMessage( methodHeader + " sPlatform           = >" + sPlatform		+ "<" );
			logMessage( methodHeader + " sDatabase           = >" + sDatabase		+ "<" );
			logMessage( methodHeader + " reportError         = >" + reportError		+ "<" );
			logMessage( methodHeader + " sLabel              = >" + sLabel			+ "<" );
			logMessage( methodHeader + " sTargetFile         = >" + sTargetFile		+ "<" );				
			
			// see if we need to substitute sExpTarget for sTarget
			String sExpandedTargetFile = expandCommandLine( sTargetFile );
			
			logMessage( methodHeader + " sExpandedTargetFile = >" + sExpandedTargetFile	+ "<" );				
			
			// If either check fails, nothing is restored and bResult stays true.
			if( verifyPlatform( sPlatform ) )
			{
				logMessage( methodHeader + " passed platform check" );
				if( verifyDatabase( sDatabase ) )
				{
					logMessage( methodHeader + " passed database check" );
					
					logMessage( methodHeader + " Update target property file" );
					// A false result is recorded with the action text and the expanded target
					// path.
					if ( restorePropertyFile( sLabel, sExpandedTargetFile ) == true )
					{
						logMessage( methodHeader + " Updated property file" );
						bResult = true;
					}
					else
					{
						logMessage( methodHeader + " Update property file failed" );
						bResult = false;	
						appendPatchErrorMsg( methodHeader + " [" + sAction 
								+ "] on file:" + sExpandedTargetFile + " failed<" );
					}
					// A 250 ms pause follows each attempted restore, whatever its outcome.
					mySleep( 250 );     								
				}
			}
		}
		catch ( Exception e )
		{
			logMessage( methodHeader + " caught Exception" );
			logMessage( methodHeader + " " + e.getMessage() );
			
			appendPatchErrorMsg( methodHeader + " [" + sAction + "] caught Exception = >" + e.getMessage() + "<" );			
			
			return false;
		}
		
		return bResult;
	}

	//----------------------------------------------------------------
	//
	// Method:
	// doUpdatePropertyFile
	//
	//----------------------------------------------------------------	
	private boolean doUpdatePropertyFile( String sAction )
	{
		// Expects command:platform:database:reportError:label:target:source, with an optional
		// overwrite token after them. Target, source and overwrite are expanded; the label is
		// passed on as it is.
		String methodHeader = "PatchEngineImpl.doUpdatePropertyFile:";
		logMessage ( methodHeader + " >" + sAction + "<" );
		
		String sCommand				= null;
		String	sPlatform			= null;
		String	sDatabase			= null;		
		String	sLabel				= null;
		String	sTargetFile			= null;
		String	sSrcFile			= null;
		String	sOverWrite			= null;	
		boolean bResult				= true;
		
		try
		{
			FalconStringTokenizer st = new FalconStringTokenizer( sAction, _sDeliminator );
			if( st != null )
			{
				// command
				sCommand = st.nextToken();
				
				// parse into sections
				sPlatform = st.nextToken();
				sDatabase = st.nextToken();
				try
				{
					reportError = st.nextToken();
					if ( reportError.equals("") )
						reportError = "errorcontinue"; // default	 
				}
				catch ( Exception e )
				{
					reportError = "errorcontinue"; // default	
				}					
				sLabel = st.nextToken();
				sTargetFile = st.nextToken();
				// Source is required; a throw here ends in the outer catch and returns false.
				sSrcFile = st.nextToken();
				try
				{
					// The overwrite token is optional; when reading it throws or it comes back
					// null, it becomes an empty string, which is still passed through
					// expandCommandLine.
					sOverWrite = st.nextToken();
					if ( sOverWrite == null )
						sOverWrite = "";
				}
				catch ( Exception e )
				{
					sOverWrite = "";
				}
			}
			else
			{
				return false; // should never happen
			}
				
			logMessage( methodHeader + " sCommand            = >" + sCommand			+ "<" );
			logMessage( methodHeader + " sPlatform           = >" + sPlatform		+ "<" );
			logMessage( methodHeader + " sDatabase           = >" + sDatabase		+ "<" );
			logMessage( methodHeader + " reportError         = >" + reportError		+ "<" );
			logMessage( methodHeader + " sLabel              = >" + sLabel			+ "<" );
			logMessage( methodHeader + " sTargetFile         = >" + sTargetFile		+ "<" );	
			logMessage( methodHeader + " sSrcFile            = >" + sSrcFile		+ "<" );	
			logMessage( methodHeader + " sOverWrite          = >" + sOverWrite		+ "<" );				
			
			// see if we need to substitute sExpTarget, sSource, or sOverwrite
			String sExpandedTargetFile = expandCommandLine( sTargetFile );
			// Expansion happens before the platform and database checks, so it also runs for
			// actions that are skipped.
			String sExpandedSrcFile = expandCommandLine( sSrcFile );
			String sExpandedOverWrite = expandCommandLine( sOverWrite );
			
			
			logMessage( methodHeader + " sExpandedTargetFile = >" + sExpandedTargetFile	+ "<" );				
			logMessage( methodHeader + " sExpandedSrcFile    = >" + sExpandedSrcFile			+ "<" );	
			logMessage( methodHeader + " sExpandedOverWrite  = >" + sExpandedOverWrite		+ "<" );
			
			if( verifyPlatform( sPlatform ) )
			{
				logMessage( methodHeader + " passed platform check" );
				if( verifyDatabase( sDatabase ) )
				{
					logMessage( methodHeader + " passed database check" );
					
					logMessage( methodHeader + " Update target property file" );
					// A false result from updatePropertyFile is recorded against the expanded
					// target path, and the method returns false.
					if ( updatePropertyFile( sLabel, sExpandedTargetFile, sExpandedSrcFile, sExpandedOverWrite ) == true )
					{
						logMessage( methodHeader + " Updated property file" );
						bResult = true;
					}
					else
					{
						logMessage( methodHeader + " Update property file failed" );
						bResult = false;	
						appendPatchErrorMsg( methodHeader + " [" + sAction 
								+ "] on file:" + sExpandedTargetFile + " failed<" );
					}
					mySleep( 250 );     								
				}
			}
		}
		catch ( Exception e )
		{
			logMessage( methodHeader + " caught Exception" );
			logMessage( methodHeader + " " + e.getMessage() );
			
			appendPatchErrorMsg( methodHeader + " [" + sAction + "] caught Exception = >" + e.getMessage() + "<" );			
			
			// Any exception during parsing, expansion or the update is recorded with the full
			// action text and makes the method return false.
			return false;
		}
		
		return bResult;
	}	

}
