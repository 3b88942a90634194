/*
 * Applies patch actions to text files and checks whether a patch's prerequisites are installed.
 * doAddLineToFile splits a colon-separated action, checks platform and database, and skips the
 * edit when the line is already present. Otherwise addLineToFile copies the file to a ".hld"
 * sibling with the new line inserted, then swaps the copy into place. requirementsMet builds a
 * list of installed items from property files under _sFalconHome and tests every entry of
 * _vRequirements against it through charMatch. _sFalconHome, _sVerifyPropertiesFile, _sType and
 * _vRequirements must be set first, since a null among them makes requirementsMet return false.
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
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class PatchEngineImpl
{
   ////////////////////////////////////////////////////////////////////////
   //
   // private data
   //
   ////////////////////////////////////////////////////////////////////////
   private String _sDeliminator = ":";

   private String _sFalconHome              = null;
   /**
    * Both roots copy the static FalconPatchConstants.FALCON_ROOT when the object is built, so a
    * later setFalconRoot call does not change them.
    */
   private String _sTargetFalconRoot        = FalconPatchConstants.FALCON_ROOT;
   private String _sCurrentFalconRoot       = FalconPatchConstants.FALCON_ROOT;
   /**
    * Each entry is either one requirement, optionally prefixed "market:", or several such
    * alternatives joined by "|".
    */
   private Vector<String> _vRequirements    = null;
   /**
    * Replaced by a new empty vector on each requirementsMet call, so it only reflects the latest
    * check.
    */
   private Vector _vUnmetRequirements       = null;
   private boolean _bHasRequirements        = false;
   /**
    * Passed to VersionWrapper.getShortVersion to shorten the target version before it joins the
    * installed list.
    */
   private int _iCheckingVerBitLength       = 8;
   private String _sType                    = null;
   private String _sMarket                  = null;
   /**
    * A second market name accepted alongside _sMarket when a requirement carries a market prefix.
    */
   private String _sMarketName              = "XRX";
   private String _sInstallType             = "ServerInstall";
   private String _sVerifyPropertiesFile    = null;
   private String _sAmberVersion            = null;
   /**
    * Overwritten by each doAddLineToFile call from the action's fourth field, so the last action
    * parsed decides its value.
    */
   private String reportError               = "errorcontinue";
   /**
    * Expected action layout is command:platform:database:reportError:file:testString:line,
    * optionally followed by "contains", "before" and "all" to pick substring matching, insertion
    * before the anchor, and insertion at every anchor. Returns true when the line is already
    * present, was added, or the platform or database check did not pass. Returns false when the
    * file is missing, the rewrite fails or any exception is thrown.
    */
   private boolean doAddLineToFile( String sAction )
   {
     logMessage( "PatchEngineImpl.doAddLineToFile: >" + sAction + "<");
     String sCommand      = null;
     String sPlatform     = null;
     String sDatabase     = null;
     String sFile         = null;
     String sTestString   = null;
     String sLine         = null;       
     boolean bExactMatch  = true;
     boolean bAfter       = true;
     boolean bOnce        = true;
     boolean bResult      = true;
     try
     {
       FalconStringTokenizer st = new FalconStringTokenizer( sAction, _sDeliminator );
       if ( st != null )
       {
         // The three leading fields and the file, test string and line fields are read with no
         // local catch, so an exception on any of them reaches the outer catch and the method
         // returns false.
         sCommand = st.nextToken();
         sPlatform = st.nextToken();
         sDatabase = st.nextToken();
         try
         {
           // An empty or unreadable fourth field falls back to "errorcontinue", so a blank value
           // can be left in the action.
           reportError = st.nextToken();
           if ( reportError.equals( "" ))
           {
             reportError = "errorcontinue";
           }
         }
         catch ( Exception e ){ reportError = "errorcontinue"; }
         sFile = st.nextToken();
         sTestString = st.nextToken();
         sLine = st.nextToken();
         // Each optional field has its own try so a missing trailing field keeps its default:
         // exact match, insert after, insert once.
         try
         {
           String sMatch = st.nextToken();
           if (( sMatch != null ) && ( sMatch.equalsIgnoreCase( "contains" )))
           {
             bExactMatch = false;
           }
         }
         catch ( Exception e ){}
         try
         {
           String sPlacement = st.nextToken();
           if (( sPlacement != null ) && ( sPlacement.equalsIgnoreCase( "before" )))
           {
             bAfter = false;
           }
         }
         catch ( Exception e ){}
         try
         {
           String sFrequency = st.nextToken();
           if (( sFrequency != null ) && ( sFrequency.equalsIgnoreCase( "all" )))
           {
             bOnce = false;
           }
         }
         catch ( Exception e ){}
        logMessage( "PatchEngineImpl.doAddLineToFile: sCommand            = >" + sCommand + "<");
        logMessage( "PatchEngineImpl.doAddLineToFile: sPlatform           = >" + sPlatform + "<");
        logMessage( "PatchEngineImpl.doAddLineToFile: sDatabase           = >" + sDatabase + "<");
        logMessage( "PatchEngineImpl.doAddLineToFile: reportError         = >" + reportError + "<");
        logMessage( "PatchEngineImpl.doAddLineToFile: sFile               = >" + sFile + "<");
        logMessage( "PatchEngineImpl.doAddLineToFile: sTestString         = >" + sTestString + "<");
        logMessage( "PatchEngineImpl.doAddLineToFile: sLine               = >" + sLine + "<");
        logMessage( "PatchEngineImpl.doAddLineToFile: bExactMatch         = >" + Boolean.toString( bExactMatch ) + "<");
        logMessage( "PatchEngineImpl.doAddLineToFile: bAfter              = >" + Boolean.toString( bAfter ) + "<");
        logMessage( "PatchEngineImpl.doAddLineToFile: bOnce               = >" + Boolean.toString( bOnce ) + "<");
        // The raw fields are logged above; from here on only the expanded file name, test string
        // and new line are used.
        String sExpandedFile = expandCommandLine( sFile );
        String sExpandedTestString = expandCommandLine( sTestString );
        String sExpandedLine = expandCommandLine( sLine );
        logMessage( "PatchEngineImpl.doAddLineToFile: sExpandedFile       = >" + sExpandedFile + "<");
        logMessage( "PatchEngineImpl.doAddLineToFile: sExpandedTestString = >" + sExpandedTestString + "<");
        logMessage( "PatchEngineImpl.doAddLineToFile: sExpandedLine       = >" + sExpandedLine + "<");
        // first let's verify the platform
        if ( verifyPlatform( sPlatform ))
        {
          logMessage( "PatchEngineImpl.doAddLineToFile: passed platform check");

          // second let's verify the database
          if ( verifyDatabase( sDatabase ))
          { 
            logMessage( "PatchEngineImpl.doAddLineToFile: passed database check");

            // now it's time to add the line to the file

            // let's make sure the line is not there

            logMessage( "PatchEngineImpl.doAddLineToFile: first check to see if the line is already there");

            try
            {
              // The duplicate check ignores case and compares whole lines, which makes rerunning
              // the same action leave the file unchanged.
              if ( isLineInFile( sExpandedFile, sExpandedLine ))
              {
                logMessage( "PatchEngineImpl.doAddLineToFile: line all ready there - skip");
                return( true );
              }
            }
            catch( java.io.FileNotFoundException fnfe )
            {
              // A missing file fails the action without adding an entry through
              // appendPatchErrorMsg, unlike a failed rewrite below.
              logMessage( "PatchEngineImpl.doAddLineToFile: file not found during check - exit method");
              return ( false );
            }
            
            mySleep( 250 );

            logMessage( "PatchEngineImpl.doAddLineToFile: line not found so lets add it");

            if ( addLineToFile( sExpandedFile,
                                sExpandedTestString,
                                sExpandedLine,
                                bExactMatch,
                                bAfter,
                                bOnce ))
            {
              logMessage( "PatchEngineImpl.doAddLineToFile: line added");
              bResult = true;
            }
            else
            {
              logMessage( "PatchEngineImpl.doAddLineToFile: line add failed");
              bResult = false;
              // Records the original action text together with the expanded file name, so the
              // failing rule can be traced back.
              appendPatchErrorMsg("PatchEngineImpl.doAddLineToFile: ["+sAction+"] on file:"+sExpandedFile+" failed<");
            }

            mySleep( 250 );
            // Returns from inside the database branch, so reaching the final return means a
            // platform or database check failed (or the tokenizer was null).
            return( bResult );
          }
        }
      }
      else
      {
        bResult = false;
      }
    }
    catch ( Exception e )
    {
      logMessage( "PatchEngineImpl.doAddLineToFile: caught Exception");
      logMessage( "PatchEngineImpl.doAddLineToFile: " + e.getMessage());

      appendPatchErrorMsg("PatchEngineImpl.doAddLineToFile: ["+sAction+"] caught Exception = >"+ e.getMessage() +"<");
      return( false );
    }

    // bResult is still true when a platform or database check fails, so a non-matching action
    // counts as skipped rather than failed.
    return( bResult );
  }
  
  /**
   * Reports whether any line equals sCheckLine, ignoring case. It stops at the first match. An
   * empty file or a read error returns false, and a file that cannot be opened throws
   * FileNotFoundException to the caller.
   */
  private boolean isLineInFile( String sFileName, String sCheckLine )
    throws FileNotFoundException
  {
    FileInputStream               ios  = null;
    InputStreamReader             isr  = null;
    BufferedReader                br   = null;
    boolean                       bLineInFile = false;
    boolean                       bDone       = false;
    String                        sInputLine  = null;

    try
    {
      ios = new FileInputStream( sFileName );
      isr = new InputStreamReader ( ios );
      br  = new BufferedReader( isr );
    }
    catch ( java.io.FileNotFoundException fnfe )
    {
      throw fnfe;
    }

    try
    {
      sInputLine = br.readLine();

      if ( sInputLine == null )
      {
        bDone = true;
      }
    }
    catch ( IOException e )
    {
      bDone = true;
    }

    // While bDone is false, sInputLine holds a line that was read successfully, so the comparison
    // below never sees null.
    while ( !bDone )
    {
      if ( sInputLine.equalsIgnoreCase( sCheckLine ))
      {
        bLineInFile = true;
        break;
      }

      try
      {
        sInputLine = br.readLine();

        if ( sInputLine == null )
        {
          bDone = true;
        }
      }
      catch ( IOException e )
      {
        bDone = true;
      }
    }

    // clean up
    try
    {
      // Closing the FileInputStream also frees the reader and buffered reader built on it, as none
      // of them holds another resource.
      ios.close();
    }
    catch( Exception e )
    {
    }
    
    return( bLineInFile );
  }


  /**
   * Streams sFileName into sFileName + ".hld" and inserts sNewLine next to each anchor line,
   * either equal to sCheckString (case-sensitive) or containing it. For example, lines a,b,a with
   * anchor "a", insertion after and bOnce give a,new,b,a; with bOnce false they give
   * a,new,b,a,new. When nothing matches, the file is still rewritten unchanged. Returns false when
   * the copy cannot be made or finished.
   */
  private boolean addLineToFile( String  sFileName,
                                 String  sCheckString,
                                 String  sNewLine,
                                 boolean bExactMatch,
                                 boolean bAfter,
                                 boolean bOnce )
    throws FileNotFoundException
  {
    FileOutputStream              fos                  = null;
    FileInputStream               ios                  = null;
    InputStreamReader             isr                  = null;
    OutputStreamWriter            osw                  = null;
    BufferedReader                br                   = null;
    BufferedWriter                bw                   = null;
    String                        sOutputFileName      = sFileName + ".hld";
    boolean                       bDone                = false;
    String                        sInputLine           = null;
    boolean                       bWritten             = false;
    int                           iMaxTries            = 5;

    try
    {
      ios = new FileInputStream( sFileName );
      isr = new InputStreamReader ( ios );
      br  = new BufferedReader( isr );
    }
    catch ( java.io.FileNotFoundException fnfe )
    {
      throw fnfe;
    }

    // let's generate the output file stream
    try
    {
      // FileOutputStream truncates an existing ".hld" file, so output left by an earlier failed
      // run is overwritten.
      fos = new FileOutputStream( sOutputFileName );
      osw = new OutputStreamWriter ( fos );
      bw  = new BufferedWriter( osw );
    }
    catch ( Exception e )
    {
      return( false );
    }

    try
    {
      sInputLine = br.readLine();

      if ( sInputLine == null )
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
      // Recomputed for every line, so each anchor occurrence is judged on its own; bWritten alone
      // limits the insertions.
      boolean bAddLine = false;
      if (bExactMatch) //case-sensitive line comparison
      {
        if (sInputLine.equals(sCheckString))
          bAddLine = true;
      }
      else //substring match
      {
        if (sInputLine.indexOf(sCheckString) != -1)
          bAddLine = true;
      }
      if (bAddLine)
      {
        if ( bAfter )
        {
          try
          {
             // In "after" mode the anchor line is copied first, then the new line follows it.
             bw.write( sInputLine );
             bw.newLine();
          }
          catch ( IOException e )
          {
            bDone = true;
          }

          if ( !bWritten )
          {
            try
            {
              bw.write( sNewLine );
              bw.newLine();
            }
            catch ( IOException e )
            {
              bDone = true;
            }
            // bWritten only becomes true in once mode, so in "all" mode the new line is written at
            // every anchor.
            if ( bOnce )
            {
              bWritten = true;
            }
          }
        }
        else
        {
          // In "before" mode the new line is written ahead of the anchor, and the anchor is copied
          // afterwards.
          if ( !bWritten )
          {
            try
            {
              bw.write( sNewLine );
              bw.newLine();
            }
            catch ( IOException e )
            {
              bDone = true;
            }
            if ( bOnce )
            {
              bWritten = true;
            }
          }

          try
          {
            bw.write( sInputLine );
            bw.newLine();
          }
          catch ( IOException e )
          {
            bDone = true;
          }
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
          bDone = true;
        }
      }

      // A read error sets bDone but keeps the previous non-null line in sInputLine, and the
      // completeness check below depends on that.
      try
      {
        sInputLine = br.readLine();

        if ( sInputLine == null )
        {
          bDone = true;
        }
      }
      catch ( IOException e )
      {
        bDone = true;
      }
    }

    // clean up
    boolean bCopied = ( sInputLine == null );
    // bCopied starts true only when readLine returned null, meaning the whole input was read; a
    // failure to flush or close the writer clears it as well.
    try
    {
      ios.close();
    }
    catch( Exception e )
    {
    }
    try
    {
      bw.flush();
      bw.close();
    }
    catch( Exception e )
    {
      bCopied = false;
      try
      {
        // When closing the writer fails, its underlying stream is closed directly so the ".hld"
        // file is not left open.
        fos.close();
      }
      catch( Exception e2 )
      {
      }
    }
    // On an incomplete copy the original file is left untouched and the partial ".hld" file stays
    // on disk.
    if ( !bCopied )
    {
      logMessage( "PatchEngineImpl.addLineToFile: copy to " + sOutputFileName + " incomplete - original kept");
      return( false );
    }
    
    
    mySleep( 250 );
        
    // now lets delete the source file
    File fInputFileName = new File( sFileName );
    File fOutputFileName = new File( sOutputFileName );
    
    boolean bWorked = true;
    System.gc();
    // retry deleting the old file and renaming the new one
    for ( int i = 0; i < iMaxTries; i ++ )
    {
		bWorked = fInputFileName.delete();
		mySleep( 250 );
		if ( !bWorked )
		{
	    	logMessage( "PatchEngineImpl.delete: file failed "+i+ " times. File="+ fInputFileName.getAbsolutePath());
	    	System.gc();
	    	bWorked = true;
		}
		// now let's rename the output file to the right file name
		bWorked &=fOutputFileName.renameTo( fInputFileName );
		mySleep( 250 );
		
		if ( bWorked )
		{
	    	// Returns on the first successful rename; when all five attempts fail the loop ends
	    	// with bWorked false.
	    	return( bWorked );
		}
		else
		{
	    	logMessage( "PatchEngineImpl.renameTo: file failed " +i+ " times. File="+ fInputFileName.getAbsolutePath());
	    	System.gc();
		}
	}
	return bWorked;
  }

  ////////////////////////////////////////////////////////////////////////
  //
  // public methods
  //
  ////////////////////////////////////////////////////////////////////////

  public String getMarket()
  {
    return( _sMarket );
  }

  public void setMarket( String sMarket )
  {
    _sMarket = sMarket;
  }

  public void setInstallType( String sInstallType )
  {
    _sInstallType = sInstallType;
  }

  public String getInstallType( )
  {
    return( _sInstallType );
  }

  public void setTargetFalconRoot( String sTargetFalconRoot )
  {
  	_sTargetFalconRoot = sTargetFalconRoot;
  }

  public void setCurrentFalconRoot( String sCurrentFalconRoot )
  {
  	_sCurrentFalconRoot = sCurrentFalconRoot;
  }

  public String getTargetFalconRoot( )
  {
  	return( _sTargetFalconRoot );
  }

  public String getCurrentFalconRoot( )
  {
  	return( _sCurrentFalconRoot );
  }

  /**
   * Writes a static field, so the change is seen by every instance and by getFalconRoot. An empty
   * string or "/" is stored as "ROOT", and a null argument throws NullPointerException.
   */
  public void setFalconRoot( String sFalconRoot )
  {
    if (( sFalconRoot.equals( "" )) || ( sFalconRoot.equals( "/" )))
    {
      FalconPatchConstants.FALCON_ROOT = "ROOT";
    }
    else
    {
      FalconPatchConstants.FALCON_ROOT = sFalconRoot;
    }
  }

  public String getFalconRoot( )
  {
    return( FalconPatchConstants.FALCON_ROOT );
  }

  public Vector getRequirements()
  {
    // Returns the field itself, so changes the caller makes to the vector change the requirements
    // this object checks.
    return( _vRequirements );
  }

  public boolean hasRequirements()
  {
    return( _bHasRequirements );
  }

	/**
	 * Collects the installed list from patchesInstalled in config/DSCommon.properties and
	 * installed_languages in config/amber.properties, both comma-separated. It then adds the short
	 * form of the version read from _sVerifyPropertiesFile. Returns false if any applicable
	 * requirement is unmet or any exception occurs, for example a null _sType or _vRequirements.
	 */
	public boolean requirementsMet()
  	{
		boolean bResult = true;
		logMessage( "PatchEngineImpl.requirementsMet: start");
		try
		{
			// let's load up a vector of the patches installed on the falcon target
			Vector<String> vPatches = new Vector<>();
			_vUnmetRequirements = new Vector<>();

			// get the patch list
			PropertyFileWrapper pfw = new PropertyFileWrapper();
			pfw.load( _sFalconHome + File.separator + "config" + File.separator + "DSCommon.properties" );

			String sPatchKey = "patchesInstalled";
			String sCurrentPatches = pfw.getValue( sPatchKey );
			logMessage( "PatchEngineImpl.requirementsMet: sCurrentPatches >" + sCurrentPatches + "<");

			if ( sCurrentPatches != null )
			{
				StringTokenizer stCurrentPatches = new StringTokenizer( sCurrentPatches, "," );
				logMessage( "PatchEngineImpl.requirementsMet: stCurrentPatches >" + stCurrentPatches + "<");

				String sTemp = null;
				if ( stCurrentPatches != null )
				{
					while ( stCurrentPatches.hasMoreElements() )
					{
						sTemp = stCurrentPatches.nextToken();
						vPatches.add( sTemp );
					}
				}			
			}

			// get the langpacks list
			PropertyFileWrapper pfw2 = new PropertyFileWrapper();
			pfw2.load( _sFalconHome + File.separator + "config" + File.separator + "amber.properties" );

			String sLangKey = "installed_languages";
			String sCurrentLangpacks = pfw2.getValue( sLangKey );
			logMessage( "PatchEngineImpl.requirementsMet: sCurrentLangpacks >" + sCurrentLangpacks + "<");

			if ( sCurrentLangpacks != null )
			{
				StringTokenizer stCurrentLangpacks = new StringTokenizer( sCurrentLangpacks, "," );
				logMessage( "PatchEngineImpl.requirementsMet: stCurrentPatches >" + stCurrentLangpacks + "<");

				String sTemp = null;
				if ( stCurrentLangpacks != null )
				{
					while ( stCurrentLangpacks.hasMoreElements() )
					{
						sTemp = stCurrentLangpacks.nextToken();
						vPatches.add( sTemp );
					}
				}			
			}

			logMessage( "PatchEngineImpl.requirementsMet: adding Amber version to sCurrentPatches list >" + _sAmberVersion + "<");


			logMessage( "PatchEngineImpl.requirementsMet: load property file >" + _sVerifyPropertiesFile + "<");
			PropertyFileWrapper pfwVersion = new PropertyFileWrapper();
			pfwVersion.load( _sVerifyPropertiesFile );
			logMessage( "PatchEngineImpl.requirementsMet: loaded property file >" + _sVerifyPropertiesFile + "<");

			String sVersion = null;
			// Language packs read amber_version; every other type reads version from the same
			// property file.
			if ( _sType.equals( "falcon_lang_pack" ))
			{
				sVersion = pfwVersion.getValue( "amber_version" );
			}
			else
			{
				sVersion = pfwVersion.getValue( "version" );
			}
			
			logMessage( "PatchEngineImpl.requirementsMet: sVersion >" + sVersion + "<");
			logMessage( "PatchEngineImpl.requirementsMet: _sType >" + _sType + "<");

			logMessage( "PatchEngineImpl.requirementsMet: get version wrapper");
			VersionWrapper vw = new VersionWrapper( sVersion, _sType );
			logMessage( "PatchEngineImpl.requirementsMet: got version wrapper");

			String sAmberVersionShort = vw.getShortVersion(_iCheckingVerBitLength);
			logMessage( "PatchEngineImpl.requirementsMet: adding Amber (short) version to sCurrentPatches list >" + sAmberVersionShort + "<");
			// Only the shortened version joins vPatches; _sAmberVersion, logged above, is not
			// added.
			vPatches.add( sAmberVersionShort );

			// now lets run through the requirements
			Enumeration eRequirements = _vRequirements.elements();
			Enumeration ePatches = null;
			String sRequirement = null;
			String sPatch = null;
			boolean bFound = false;
			boolean marketNeverChecking = true;
			boolean andFound = true;
			while ( eRequirements.hasMoreElements() )
			{
				sRequirement = (String)eRequirements.nextElement();
				logMessage( "PatchEngineImpl.requirementsMet: sRequirement >" + sRequirement + "<");

				// let's do a quick check to see if this is an or

				if ( sRequirement.indexOf( "|" ) != -1 )
				{
					logMessage( "PatchEngineImpl.requirementsMet: sRequirement >" + sRequirement + "< is an OR");

					StringTokenizer stRequirements = new StringTokenizer( sRequirement, "|" );
					bFound = false;
					boolean bORMarketChecked = false;
					while ( stRequirements.hasMoreElements() )
					{
						String sORReqirement = (String)stRequirements.nextElement();

						logMessage( "PatchEngineImpl.requirementsMet: sORReqirement >" + sORReqirement + "<");
						String sORRequireMarket = "ALL";
						// Only the first ":" splits market from name, so the name part may itself
						// contain ":".
						if(sORReqirement.indexOf( ":" )  != -1){
							int orIdx1 = sORReqirement.indexOf( ":" );
							sORRequireMarket =sORReqirement.substring( 0, orIdx1);
							sORReqirement=sORReqirement.substring( orIdx1+1);
						}
						logMessage( "PatchEngineImpl.requirementsMet: sORReqirement >" + sORReqirement + "< sORRequireMarket ="+sORRequireMarket);

						if(sORRequireMarket.equalsIgnoreCase("ALL") || sORRequireMarket.equalsIgnoreCase(_sMarket)
								|| sORRequireMarket.equalsIgnoreCase(_sMarketName)
								){


							ePatches = vPatches.elements();
							marketNeverChecking = false;
							bORMarketChecked = true;
							while ( ePatches.hasMoreElements() )
							{
								sPatch = (String)ePatches.nextElement();
								logMessage( "PatchEngineImpl.requirementsMet: checking >" + sPatch + "< against >" + sORReqirement + "<");

								if ( charMatch( sPatch, sORReqirement ))
								{
									logMessage( "PatchEngineImpl.requirementsMet: checking >" + sPatch + "< against >" + sORReqirement + "< is good");
									bFound = true;
									break;
								}
							}

							if ( bFound )
							{
								break;
							}
						}
					}
					// A group with no applicable alternative neither fails nor clears
					// marketNeverChecking.
					if ( !bFound && bORMarketChecked )
					{
						andFound = false;
					}
				}
				else
				{
					logMessage( "PatchEngineImpl.requirementsMet: sRequirement >" + sRequirement + "< is not an OR");

					ePatches = vPatches.elements();
					bFound = false;
					String sSingleRequirement = new String(sRequirement);
					logMessage( "PatchEngineImpl.requirementsMet: init sSingleRequirement="+sSingleRequirement);
					String sSingleRequireMarket = "ALL";
					if(sSingleRequirement.indexOf( ":" )  != -1){
						int orIdx1 = sSingleRequirement.indexOf(":");
						sSingleRequireMarket = sSingleRequirement.substring(0,orIdx1);
						sSingleRequirement = sSingleRequirement.substring(orIdx1+1);
					}
					logMessage( "PatchEngineImpl.requirementsMet: sSingleRequireMarket="+sSingleRequireMarket+" sSingleRequirement="+sSingleRequirement);
					// a requirement for another market counts as met
					if(! sSingleRequireMarket.equalsIgnoreCase("ALL") ){
						// A single requirement tagged for a market other than _sMarket or
						// _sMarketName is preset as found, so it always passes; the scan below
						// still runs.
						if(!sSingleRequireMarket.equalsIgnoreCase(_sMarket) && !sSingleRequireMarket.equalsIgnoreCase(_sMarketName)){
							bFound=true;
						}

					}
					// Any single requirement marks the market as checked, whatever its prefix.
					marketNeverChecking = false;
					while ( ePatches.hasMoreElements() )
					{
						sPatch = (String)ePatches.nextElement();
						if ( charMatch( sPatch, sSingleRequirement ))
						{
							bFound = true;
							break;
						}
					}
					if ( !bFound )
					{
						andFound = false;
					}

				}
			}
			// bFound and sRequirement hold the state of the last requirement only, while andFound
			// carries the result of all of them. As a result _vUnmetRequirements receives at most
			// one entry, the last requirement processed.
			if ( !bFound )
			{
				bResult = false;
				if ( !marketNeverChecking )
				{
					_vUnmetRequirements.add( sRequirement );				
				}				
			}
			// marketNeverChecking stays true only when _vRequirements is empty or holds only OR
			// groups with no applicable alternative, and then the result is true.
			if ( marketNeverChecking )
			{
				bResult = true;
			}
			if ( !andFound )
			{
				bResult = false;
				if ( !marketNeverChecking && bFound)
				{
					_vUnmetRequirements.add( sRequirement );
				}				
			}
			



		}
		catch( Exception e )
		{
			logMessage( "PatchEngineImpl.requirementsMet: caught an exception " + e.getMessage());
			bResult = false;
		}
		return( bResult );
	}
	//need use char to match the version if the string is "+"
	public boolean charMatch(String installed,String require){
		installed = installed.trim();
		if(require.indexOf("+")!=-1){
			
			require = require.replace("+","");
			require = require.trim();
			if(installed.equalsIgnoreCase(require)){
				return true;
			}
			char[] installedChars = installed.toCharArray();
			char[] requireChars = require.toCharArray();
			
			int index =0;
			if(installedChars.length >=requireChars.length){
				index =requireChars.length;
			}else{
				index = installedChars.length;
			}
			int anchor = 0;
			// Character codes 48 to 57 are '0' to '9'. A difference at index 0, or one that is not
			// digit against digit, leaves anchor at 0.
			for(int i=0;i<index;i++){
				if(installedChars[i] == requireChars[i]){
					continue;
				}else{
					if((installedChars[i]>=48 && installedChars[i]<=57) && 
							(requireChars[i]>=48 && requireChars[i]<=57)){
						// need to chage the closed integer , so need 
						// know where is the first difference char index
						anchor = i;
					}
					break;
				}
			}
			
			int numberOfInstalled =0;
			int numberOfRequire =0;
			if(anchor>0){
				try{
					numberOfInstalled = Integer.parseInt(installed.substring(anchor,installed.length()));
				}catch(Exception e1){
					//for spcial case under this , such as 6.2.0.93A111020, target to match 6.2.0.93A
					//perhaps is not that closed,such as one is the last position of int , 
					//other is the first position int.
					try{
						numberOfInstalled = Integer.parseInt(installed.substring(anchor,anchor+2));
					}catch(Exception e2){
						numberOfInstalled = Integer.parseInt(installed.substring(anchor,anchor+1));
					}
				}
				try{
					numberOfRequire = Integer.parseInt(require.substring(anchor,require.length()));
					// Equal numbers return false, so at this point only a strictly greater
					// installed number passes.
					if(numberOfInstalled <= numberOfRequire){
						return false;
					}else{
						return true;
					}
				}catch(Exception e1){
					try{
						numberOfRequire = Integer.parseInt(require.substring(anchor,anchor+2));
					}catch(Exception e2){
						numberOfRequire = Integer.parseInt(require.substring(anchor,anchor+1));
					}
					if(numberOfInstalled > numberOfRequire){
						return true;
					}else{
						return  false;
					}
				}

			}else{
				return installed.startsWith(require);
			}
		}else{
			if(installed.equalsIgnoreCase(require)){
				return true;
			}
			return false;
		}

	}

  

}
