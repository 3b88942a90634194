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
import java.util.Collections;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class PatchEngineImpl
{
	private String _sFalconHome    = null;
	private String _sTargetFalconRoot    = FalconPatchConstants.FALCON_ROOT;
	private String _sCurrentFalconRoot    = FalconPatchConstants.FALCON_ROOT;
	private Vector<String> _vRequirements  = null;
	private Vector _vUnmetRequirements  = null;
	private boolean _bHasRequirements = false;
	private int _iCheckingVerBitLength=8;
	private String _sType = null;
	private String _sMarket = null;
	private String _sMarketName = "XRX";
	private String _sInstallType = "ServerInstall";
	
	private String  _sVerifyPropertiesFile = null;
	private String _sAmberVersion = null;

	private boolean addLineToFile(String sFileName, String sString, String sLine, boolean bEqual, boolean bAfter, boolean bFirstOcc )
		throws FileNotFoundException
	{		
		FileInputStream oReaderFileInputStream        = null;
		InputStreamReader oReaderInputStreamReader    = null;
		BufferedReader oReaderBufferedReader          = null;
		OutputStreamWriter oWriterOutputStreamWriter  = null ;
		FileOutputStream oWriterFileOutputStream      = null;
		BufferedWriter oWriterBufferedWriter          = null;
		
		String sFileNameHold = sFileName + ".hld";
		boolean bContinue = false;
		String sReadLine = null;
		boolean b_hasLineBeenAdded = false;


		try
		{
			oReaderFileInputStream =  new FileInputStream(sFileName);
        	oReaderInputStreamReader = new InputStreamReader(oReaderFileInputStream);
        	oReaderBufferedReader = new BufferedReader(oReaderInputStreamReader);
		}
		catch( java.io.FileNotFoundException e )
		{
			throw e;
		}
	
		bContinue = true;
		int iNUMTRIES=5;
                                                                                                                                                             
		try
		{
 			oWriterFileOutputStream = new FileOutputStream(sFileNameHold);
        		oWriterOutputStreamWriter = 
					new OutputStreamWriter(oWriterFileOutputStream);
        		oWriterBufferedWriter =	new BufferedWriter(oWriterOutputStreamWriter);
		}
		catch( Exception e )
		{
			return false;
		}

               
		//
        	// Read a line in so we process entire file
        	//
        	try
        	{
			sReadLine = oReaderBufferedReader.readLine();

			if ( sReadLine == null )
			{
				bContinue = false;
			}
		}
		catch( IOException io_excp )
		{
			bContinue = false;
		}
        
        	while ( bContinue )
        	{
			boolean bIsCandidateLine = false;

 			if ( bEqual )
			{
				if (sReadLine.equals(sString))
				{
					bIsCandidateLine = true;
				}
			}
			else
			{
				if (sReadLine.indexOf(sString) != -1)
				{
					bIsCandidateLine = true;
				}
			}
                
                	if ( bIsCandidateLine )
                	{
				if ( bAfter )
				{
					//
					// Write the existing line to the output file
					//
					try
					{
						oWriterBufferedWriter.write(sReadLine);
		                                oWriterBufferedWriter.newLine();
					}
					catch( IOException io_excp )
					{
						bContinue = false;
					}
					//
					// Write the line we want to add
					//
					if ( !b_hasLineBeenAdded )
					{
						try
						{
							oWriterBufferedWriter.write(sLine);
							oWriterBufferedWriter.newLine();
						}
						catch( IOException io_excp )
						{
							bContinue = false;
						}
						if ( bFirstOcc )
						{
							//
							// If we only want to add a line after the first entry, 
							// we don't add the line again to the file
							//
							b_hasLineBeenAdded = true;
						}
					}
				}
				else // before
				{
					//
					// Write the line we want to add
					//
					if ( !b_hasLineBeenAdded )
					{
						try
						{
							oWriterBufferedWriter.write(sLine);
							oWriterBufferedWriter.newLine();
						}
						catch( IOException io_excp )
						{
							bContinue = false;
						}

						if ( bFirstOcc )
						{
							//
	    				                // If we only want to add a line before the first entry,
				                        // we don't add the line again to the file
        					        //
							b_hasLineBeenAdded = true;
						}
					}
					//
					// Write the existing line to the output file
					//
					try
					{
						oWriterBufferedWriter.write(sReadLine);
	                                     	oWriterBufferedWriter.newLine();
					}
					catch( IOException io_excp )
					{
						bContinue = false;
					}

				}
			}
			else //Copy to ouput file
			{
				try
				{
					oWriterBufferedWriter.write(sReadLine);
                               		oWriterBufferedWriter.newLine();
				}
				catch( IOException io_excp )
				{	
					bContinue = false;
				}		

			}
			try
			{
				sReadLine = oReaderBufferedReader.readLine();
				if ( sReadLine == null )
				{
					bContinue = false;
				}
			}
			catch( IOException io_excp )
			{
					bContinue = false;
			}
       		} // while( bContinue )
       
		//	             	
        	// Clean up
        	//
		try
		{
			oReaderFileInputStream.close();
			oWriterBufferedWriter.flush();
			oWriterBufferedWriter.close();
		}
		catch(Exception e )
		{
		// Do nothing
		}

		mySleep( 250 );

		File oFile = new File( sFileName );
		File oFileHold = new File( sFileNameHold );
		boolean bReturn = true;

		System.gc();
	
		// Replace the original file with the hold file, retrying a few times
		for ( int i = 0; i < iNUMTRIES; i++ )
		{
			boolean bDeleteReturn = oFile.delete();

			mySleep( 250 );

			if ( bDeleteReturn == false )
			{
				logMessage("PatchEngineImpl.delete: file failed " + i + " times. File=" + oFile.getAbsolutePath());

				System.gc();

				// Go on with the rename even though the delete failed
				bDeleteReturn = true;
			}

			bReturn = bDeleteReturn & oFileHold.renameTo( oFile );

			mySleep( 250 );

			if ( bReturn == true )
			{
				return bReturn;
			}

			logMessage("PatchEngineImpl.renameTo: file failed " + i + " times. File=" + oFile.getAbsolutePath());

			System.gc();
		}

		return bReturn;
	}

	public String getMarket()
	{
		return _sMarket;
	}

	public void setMarket(String sMarket)
	{
		_sMarket = sMarket;
	}

	public void setInstallType(String sInstallType)
	{
		_sInstallType = sInstallType;
	}

	public String getInstallType()
	{
		return _sInstallType;
	}

	public void setTargetFalconRoot(String sFalconRoot)
	{
		_sTargetFalconRoot = sFalconRoot;
	}

	public void setCurrentFalconRoot(String sFalconRoot)
	{
		_sCurrentFalconRoot = sFalconRoot;
	}

	public String getTargetFalconRoot()
	{
		return _sTargetFalconRoot ;
	}

	public String getCurrentFalconRoot()
	{
		return _sCurrentFalconRoot ;
	}

	public void setFalconRoot(String sFalconRoot)
	{
		if ( !sFalconRoot.equals("") && !sFalconRoot.equals("/") )
		{
			FalconPatchConstants.FALCON_ROOT = sFalconRoot;
		}
		else
		{
			FalconPatchConstants.FALCON_ROOT = "ROOT";
		}
	}

	public String getFalconRoot()
	{
		return FalconPatchConstants.FALCON_ROOT;
	}

	public Vector getRequirements()
	{
		return _vRequirements;
	}
	

	public boolean hasRequirements()
	{
		return _bHasRequirements;
	}

	public boolean requirementsMet()
	{
		boolean bMet = true;
		logMessage("PatchEngineImpl.requirementsMet: start");
		//
		// Get currently installed patches and lang packs
		//
		try
		{

			//we are going to make a sCurrentPatches vector so we parse both 
			//tokens needed.
		
			Vector vCurrentPatches = new Vector();

			//Now add the value from the DSCommon file.
			_vUnmetRequirements=new Vector();
			PropertyFileWrapper oFile = new PropertyFileWrapper();
			oFile.load(_sFalconHome + File.separator + "config" + File.separator + "DSCommon.properties");
			String sCurrentPatches = oFile.getValue("patchesInstalled");
	
			logMessage("PatchEngineImpl.requirementsMet: sCurrentPatches >" + sCurrentPatches + "<" );

	
			StringTokenizer stCurrentPatches = null;
			if ( sCurrentPatches != null )
			{
  	 			stCurrentPatches = new StringTokenizer(sCurrentPatches, ",");
				logMessage("PatchEngineImpl.requirementsMet: stCurrentPatches >" + stCurrentPatches + "<" );

				Enumeration eStCurrentPatches = null;	
				if (stCurrentPatches != null)
				{  				
					while ( stCurrentPatches.hasMoreElements() )
					{
						String sTempPatch = (String)(stCurrentPatches.nextToken() );
						vCurrentPatches.add(sTempPatch);
					}
				}
			}

	
			//
			// Add the installed languages from the amber.properties file
			//
			PropertyFileWrapper oFile2 = new PropertyFileWrapper();
			oFile2.load(_sFalconHome + File.separator + "config" + File.separator + "amber.properties");
		
			String sCurrentLangpacks = oFile2.getValue("installed_languages");
		
			logMessage("PatchEngineImpl.requirementsMet: sCurrentLangpacks >" + sCurrentLangpacks + "<" );
	

			StringTokenizer stCurrentLangpacks = null;

			if ( sCurrentLangpacks != null )
			{
				stCurrentLangpacks = new StringTokenizer(sCurrentLangpacks, ",");
				logMessage("PatchEngineImpl.requirementsMet: stCurrentPatches >" + stCurrentLangpacks + "<" );


				Enumeration eStCurrentLangpacks = null;
				if (stCurrentLangpacks != null)
				{
					//Then we have tokens just walk it and add them to Current Patches.
	                			while ( stCurrentLangpacks.hasMoreElements() )
        	        			{
                	        			String sTempLangpack = (String)(stCurrentLangpacks.nextToken() );
                	        			vCurrentPatches.add(sTempLangpack);
                			}
				}
			}

			logMessage("PatchEngineImpl.requirementsMet: adding Amber version to sCurrentPatches list >" + _sAmberVersion + "<" );

			//
			// Now get the version this patch applies to
			// from the verify properties file.
			//
			logMessage("PatchEngineImpl.requirementsMet: load property file >" + _sVerifyPropertiesFile + "<" );
			PropertyFileWrapper oFileVerify = new PropertyFileWrapper();
			oFileVerify.load (_sVerifyPropertiesFile );
			logMessage("PatchEngineImpl.requirementsMet: loaded property file >" + _sVerifyPropertiesFile + "<" );

			Enumeration eVersions = null;
			String sVersion = null;
			if ( _sType.equals("falcon_lang_pack"))
			{
				sVersion = oFileVerify.getValue("amber_version");
			}
			else
			{
				sVersion = oFileVerify.getValue("version");
			}
			logMessage("PatchEngineImpl.requirementsMet: sVersion >" + sVersion + "<" );
			logMessage("PatchEngineImpl.requirementsMet: _sType >" + _sType + "<" );

			// Reduce the version to its short form for comparing.
			logMessage("PatchEngineImpl.requirementsMet: get version wrapper");
			VersionWrapper oVersionWrapper = null;
			oVersionWrapper = new VersionWrapper(sVersion, _sType);
			logMessage("PatchEngineImpl.requirementsMet: got version wrapper");
			String sShortVersion = null;
			sShortVersion = oVersionWrapper.getShortVersion(_iCheckingVerBitLength);
			logMessage("PatchEngineImpl.requirementsMet: adding Amber (short) version to sCurrentPatches list >" + sShortVersion + "<" );
			vCurrentPatches.add( sShortVersion );


			//
			// We have all the information we need,
			// now work out whether our requirements are met
			// by the installed patches, lang packs and the
			// short version (vCurrentPatches).
			//
			Enumeration eRequirements = _vRequirements.elements();
			Enumeration eCurrentPatches = null;

			String sRequirement = null;
			String sCurrentPatch = null;
			boolean bFound = false;
			boolean bORSkipped = true;
			boolean bSinglesMet = true;

			while ( eRequirements.hasMoreElements() )
			{
				sRequirement = (String)eRequirements.nextElement();
				logMessage("PatchEngineImpl.requirementsMet: sRequirement >" + sRequirement + "<" );
				//
				// Check if there is an or,
				// if there is get the major breakdown
				//
				if ( sRequirement.indexOf ( "|" ) != -1 )
				{
					logMessage("PatchEngineImpl.requirementsMet: sRequirement >" + sRequirement + "< is an OR" );
					//
					// Get all requirements
					//
					StringTokenizer stRequirement = new StringTokenizer(sRequirement, "|");
					String sORRequirement = null;
					bFound = false;

					while( stRequirement.hasMoreElements() )
					{
						sORRequirement = (String)stRequirement.nextElement();
						logMessage("PatchEngineImpl.requirementsMet: sORReqirement >" + sORRequirement + "<" );

						//Here the problem cames we need to collect the market type, in this case its all
						String sORRequireMarket = "ALL";
						//
						//Now Look for in the sORRequirement if there is a market type
						//
						int iTockenposition=sORRequirement.indexOf(":");
						if (sORRequirement.indexOf(":")!=-1)
						{
							sORRequireMarket=sORRequirement.substring(0,iTockenposition);
							sORRequirement=sORRequirement.substring(iTockenposition+1);
						}

						logMessage("PatchEngineImpl.requirementsMet: sORReqirement >" + sORRequirement + "< sORRequireMarket =" + sORRequireMarket );
						if (sORRequireMarket.equalsIgnoreCase("ALL")||sORRequireMarket.equalsIgnoreCase(_sMarket)||
							sORRequireMarket.equalsIgnoreCase(_sMarketName))
						{


							eCurrentPatches = vCurrentPatches.elements();
							bORSkipped = false;
		

							while( eCurrentPatches.hasMoreElements() )
							{
								sCurrentPatch = (String)(eCurrentPatches.nextElement() );

								logMessage("PatchEngineImpl.requirementsMet: checking >" + sCurrentPatch + "< against >" + sORRequirement + "<" );

							/* we need to test the current patch against the OR requirement
							   using the charMatch*/

							if ( charMatch(sCurrentPatch, sORRequirement ))
								{
									logMessage("PatchEngineImpl.requirementsMet: checking >" + sCurrentPatch + "< against >" + sORRequirement + "< is good" );
									bFound = true;

									break;
								}
							
							}
							//
	    		    		    		// No need to go through any more requirements
	 		    		 		// since we have already met an OR requirement.
	    				 		//
							if( bFound )
							{
								break;
							}
						}	
					}	
				}
				else
				{
					logMessage("PatchEngineImpl.requirementsMet: sRequirement >" + sRequirement + "< is not an OR" );
					//
					// No OR to be dealt with, so just
					// compare our fix pack requirements
  			    	// with the versions on this machine.

					eCurrentPatches = vCurrentPatches.elements();
					bFound = false;


					//Here the problem cames we need to collect the market type, in this case its all
					String sSingleRequireMarket = "ALL";
					String sSingleRequirement = new String(sRequirement);
					logMessage("PatchEngineImpl.requirementsMet: init sSingleRequirement=" + sSingleRequirement );

					//
					//Now Look for in the sSingleRequirement if there is a market type
					//
					int iTockenposition=sSingleRequirement.indexOf(":");
					if (sSingleRequirement.indexOf(":")!=-1)
					{
						sSingleRequireMarket=sSingleRequirement.substring(0,iTockenposition);
						sSingleRequirement=sSingleRequirement.substring(iTockenposition+1);
					}

					logMessage("PatchEngineImpl.requirementsMet: sSingleRequireMarket=" + sSingleRequireMarket  +" sSingleRequirement=" +sSingleRequirement);
		    	
					// A requirement for another market counts as met
					if (!sSingleRequireMarket.equalsIgnoreCase("ALL")&&!sSingleRequireMarket.equalsIgnoreCase(_sMarket)&&
					!sSingleRequireMarket.equalsIgnoreCase(_sMarketName))
					{
						bFound = true;
					}

					bORSkipped = false;

					while( eCurrentPatches.hasMoreElements() )
					{
						
						sCurrentPatch = (String)(eCurrentPatches.nextElement() );

             			if (charMatch(sCurrentPatch, sSingleRequirement ))
						{
						//
						// That found an exact match
						//
							bFound = true;
					
							break;
						}
					}

					if ( !bFound )
					{
						//
						// If we didn't find that we meet
						// a single requirement, then
						// we don't meet all requirements.
						//
						bSinglesMet = false;
					} // Found
				} // Not OR
			} // For each requirement

			//the last requirement did not match
			if ( !bFound )
			{			
				bMet = false;

				if ( !bORSkipped )
				{
					_vUnmetRequirements.add(sRequirement);
				}
			}

			//no requirement was checked, so we are good here.
			if ( bORSkipped )
			{
				bMet=true;
			}
	
			//a single requirement was not met
			if ( !bSinglesMet )
			{
				bMet=false;
			
				if ( ( !bORSkipped ) && ( bFound ) )
				{
					_vUnmetRequirements.add(sRequirement);
				}
			}
	
		} // Try
		catch(Exception e)
		{	
			//
			// If there was any problem
			// we cannot meet all of the
			// requirements, so return false.
			//
			logMessage("PatchEngineImpl.requirementsMet: caught an exception " + e.getMessage());
			bMet = false;
		} // Catch
		return bMet;
	}



	public boolean charMatch(String A, String B)
	{
	A=A.trim();

	//*****************************************************************
	//Here is where we compliance the requeriment with the current patch
	//****************************************************************

	if (B.indexOf("+")!=-1)
	{
		//The Requeriment has a plus Sign so we need to handle as >=
		//Getting rid of the plus sing
	
			B=B.replace("+","");	
			B=B.trim();


		//First we need to see if they are equal
		int iAEqualPosition=0;
		if (A.equalsIgnoreCase(B))
		{	
			return true;
		}
 		 char[] acA= A.toCharArray();

		char[] acB= B.toCharArray();

		int iMinLength=0;
		if (acA.length>=acB.length)
		{
			iMinLength=acB.length;
		}
		else
		{
			iMinLength=acA.length;
		}
		
		for (int i=0; i<iMinLength; i++)
		{
			if (acA[i]==acB[i])
			{
				// We are still equal
			}
			else
			{
				if(((acA[i]>=48)&&(acA[i]<=57))&&(acB[i]>=48)&&(acB[i]<=57))
				{
					//This is because all the characters in front of us are equal.
					//but we need to validate a number is there. msr4 and 3m6 this kind of requeriment
					iAEqualPosition=i;
					break;
				}
				else
				{

					//The string are just not equal we end the loop 
					i=iMinLength;
				}
				
			}			
		}


		//
		//Lets just look if the following charters are nubers
		//if so compare the sting
		//

		int iComparableA=0;
		int iComparableB=0;	
	
		//This means we found a position in both string with values we can compare

		if(iAEqualPosition>0)
		{
			//so get the numbers
			try
			{
			
				iComparableA=Integer.parseInt(A.substring(iAEqualPosition,A.length()));
			}
			catch(Exception e)
			{
				// If we got an exception here its ok, we fall back
				// to a two digit number and then to a single digit.
				String sTempA = null;
	
				try
				{
					sTempA = A.substring(iAEqualPosition, iAEqualPosition + 2);

					iComparableA=Integer.parseInt(sTempA);
				}
				catch(Exception e1)
				{
					sTempA = A.substring(iAEqualPosition, iAEqualPosition + 1);

					iComparableA=Integer.parseInt(sTempA);
				}
			}
		
			

		
			try
			{
                      	  iComparableB=Integer.parseInt(B.substring(iAEqualPosition,B.length()));
			}
			catch(Exception e)
			{
				String sTempB = null;

				try
				{
					sTempB = B.substring(iAEqualPosition, iAEqualPosition + 2);

					iComparableB=Integer.parseInt(sTempB);
				}
				catch(Exception e1)
				{
					sTempB = B.substring(iAEqualPosition, iAEqualPosition + 1);

					iComparableB=Integer.parseInt(sTempB);
				}
			}
			// Here we compare them 
			//case equal not good
			if (iComparableA<=iComparableB)
			{
				return false;
			}
			else //case bigger
			{
					return true;
			}
	
		}
	}
	else
	{
		//we don't have a plus we should be an equal
		if (A.equalsIgnoreCase(B))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	return false;	
	}

	public boolean meetsUnmetRequirements(java.util.Vector vNew)
	{
		logMessage("PatchEngineImpl.meetsUnmetRequirements: start");
		boolean bfound = false;
		if ( vNew == null )
		{
			return false;
		}
		Collections.sort(vNew);
		Collections.sort(_vUnmetRequirements);
	try{	
		logMessage("PatchEngineImpl.meetsUnmetRequirements: This has >" + new Integer(_vUnmetRequirements.size()).toString() + "< unmet requirements");
		Enumeration eNew  = null;
		Enumeration eRequirements = null;

		String sRequirement = null;
		String sNew = null;
		boolean bORSkipped = true;


	logMessage("vNew is "+ vNew + " and eRequirements is " + _vUnmetRequirements );


		eRequirements = _vUnmetRequirements.elements();

		requirementsLoop:
		while ( eRequirements.hasMoreElements() )
		{
			sRequirement = (String)eRequirements.nextElement();
			logMessage("PatchEngineImpl.meetsUnmetRequirements: requirements >" + sRequirement + "<" );


			if ( sRequirement.indexOf ( "|" ) != -1 )
			{
				//
				// Get all requirements
				//
				StringTokenizer stRequirement = new StringTokenizer(sRequirement, "|");
				String sORRequirement = null;
				bfound=false;
				while( stRequirement.hasMoreElements() )
				{
					sORRequirement = (String)stRequirement.nextElement();
					logMessage("PatchEngineImpl.meetsUnmetRequirements: or requirement >" + sORRequirement + "<" );
					String sORRequireMarket = "ALL";
					//
                	                        //Now Look for in the sORRequirement if there is a market type
                        	                //
                                	        int iTockenposition=sORRequirement.indexOf(":");

	                                        if (sORRequirement.indexOf(":")!=-1)
        	                                {
                	                                sORRequireMarket=sORRequirement.substring(0,iTockenposition);
                        	                        sORRequirement=sORRequirement.substring(iTockenposition+1);
                                	        }

                                        	logMessage("PatchEngineImpl.requirementsMet: sORReqirement >" + sORRequirement + "< sORRequireMarket =" + sORRequireMarket );
                                  	
						
					if (sORRequireMarket.equalsIgnoreCase("ALL")||sORRequireMarket.equalsIgnoreCase(_sMarket)||
							sORRequireMarket.equalsIgnoreCase(_sMarketName))				
					{
						eNew = vNew.elements();
						bORSkipped=false;

						while(eNew.hasMoreElements())
						{
							sNew = (String)(eNew.nextElement() );
							logMessage("PatchEngineImpl.meetsUnmetRequirements: or requirement >" + sORRequirement + "< == >" + sNew + "< ?");

			    	      	 	if ( charMatch(sNew, sORRequirement ))
							{
								logMessage("PatchEngineImpl.meetsUnmetRequirements: or requirement >" + sORRequirement + "< == >" + sNew + "< yes");
									
								bfound = true;

								logMessage("Found the   match for " + sNew + " and " +sORRequirement);

								break;
							}
					
						}

						if(bfound)
						{
							break;
						}
			                }

				} // while has more requirements 
			}
			else
			{
				eNew = vNew.elements();

				bfound=false;

				String sSingleRequirement = new String(sRequirement);
				logMessage("PatchEngineImpl.meetsUnmetRequirements: init sSingleRequirement=" + sSingleRequirement );
				String sSingleRequireMarket = "ALL";

				//Here the problem cames if we need to collect the market type
				int iTockenposition=sSingleRequirement.indexOf(":");
	
	                        if (sSingleRequirement.indexOf(":")!=-1)
                        	{
                        	        sSingleRequireMarket=sSingleRequirement.substring(0,iTockenposition);
                                	sSingleRequirement=sSingleRequirement.substring(iTockenposition+1);
                        	}
				
				  logMessage("PatchEngineImpl.meetsUnmetRequirements: sSingleRequireMarket=" + sSingleRequireMarket+ " sSingleRequirement="+sSingleRequirement );
	
				if (!sSingleRequireMarket.equalsIgnoreCase("ALL")&&!sSingleRequireMarket.equalsIgnoreCase(_sMarket)
						&&!sSingleRequireMarket.equalsIgnoreCase(_sMarketName))
				{

					 bfound = true;
					break;
				}
		
				bORSkipped=false;
				
				if ((_vUnmetRequirements.size())>1)
				{		
					eRequirements = _vUnmetRequirements.elements();
		
 					while ( eNew.hasMoreElements() || eRequirements.hasMoreElements())
					{
	                                        sNew = (String)eNew.nextElement();
                	                        sRequirement = (String)eRequirements.nextElement();
						logMessage("PatchEngineImpl.meetsUnmetRequirements:Comparing AND requirements "+ sNew + " and " + sRequirement);

						if ( sRequirement.indexOf ( "|" ) != -1 )
						{
							StringTokenizer stRequirement = new StringTokenizer(sRequirement, "|");
							String sORRequirement = null;

							while( stRequirement.hasMoreElements() )
							{
								sORRequirement = (String)stRequirement.nextElement();
									logMessage("PatchEngineImpl.meetsUnmetRequirements:Comparing AND OR requirements "+ sNew + " and " + sORRequirement);
										if (charMatch(sNew,  sORRequirement))
										{
                                                					logMessage("PatchEngineImpl.meetsUnmetRequirements: Found match for AND OR requirement >" + sNew + "< == >" + sORRequirement + "< yes");
                                                   				 	bfound=true;
											break;
										}			
											
							}
						}
						else
						{

							if (!charMatch(sNew,  sRequirement))
							{
								// A failed AND requirement ends all checking
								break requirementsLoop;
							}
							bfound=true;
						
							logMessage("PatchEngineImpl.meetsUnmetRequirements: Found the AND Requirement match for " + sNew + " and " +sRequirement + " size of unmet is" +_vUnmetRequirements.size());
						}
					}
				}
				else
				{
					while ( eNew.hasMoreElements() )
					{
	                                        sNew = (String)eNew.nextElement();

						logMessage("PatchEngineImpl.meetsUnmetRequirements:Comparing requirements "+ sNew+ " and "+sSingleRequirement);

						if (charMatch(sNew, sSingleRequirement))
						{
								bfound=true;
								break;
						}
					}
				}
			}
		}


		logMessage("meetsUnmetRequirements is returning  bfound -->" +bfound);
		
		if (bfound==true)
		{
				return true;
		}
		else
		{			
			if (bORSkipped==true)
			{
				return true;
			}
			else	
			{
				return false;
			}
		}
		}

	catch(Exception e)
	{
		logMessage("PatchEngineImpl.meetsUnmetRequirements: meetsUnmetRequirements caught an exception is returning -->false" );
		return false;

	}
	}

	public Vector getUnmetRequrements()
	{
		return _vUnmetRequirements;
	}
 
}
