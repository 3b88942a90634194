package com.cymelia.xcm.patchengine.impl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.xml.transform.TransformerFactory;

public class PatchEngineImpl
{
    private String  _sDeliminator       = ":";
    private String  _sLanguageTag       = null;
    private String  _sPatchJar          = null;
    
    private String  _sFalconHome        = null;
    private String  _sTargetFalconRoot  = FalconPatchConstants.FALCON_ROOT;
    private String  _sCurrentFalconRoot = FalconPatchConstants.FALCON_ROOT;
    private boolean _bSwitchFalconRoot  = false;
    private String  reportError         = "errorcontinue";
    
    
   
   
private boolean doReplaceLineToFile(String sCommand)
   {
     logMessage("PatchEngineImpl.doReplaceLineToFile: >"+sCommand+"<");
      FalconStringTokenizer de = null;
      String sPlatform         = null;
      String sDatabase         = null;
      String sFile             = null;
      String sTestString       = null;
      String sReplaceFrom      = null;
      String sLine             = null;
      String sExtraRegex       = null;
      boolean bExactMatch      = true;
      boolean bOnlyReplaceFirst= false;
      boolean bOnce            = true;
      boolean bResult          = true;
      boolean bKeepExactly     = false;
      int     stringInclude    = 0;
      boolean bExpectedResult  = true;
      String sExpandedExtraRegex = null;
   String sExpandedFile        = null;
   String sExpandedTestString  = null;
   String sExpandedReplaceFrom = null;
   String sExpandedLine        = null;
      String sRunIfDefaultLocale  = "false";
      String sStieDefaultLocale   = null;
      String amberPath	= null;
      PropertyFileWrapper amberFile = null;
      
     try
     {
        de = new FalconStringTokenizer(sCommand, _sDeliminator);

         if(de != null)
         {
           String sCommandTag = null;
           sCommandTag  = de.nextToken();
            sPlatform    = de.nextToken();
            sDatabase    = de.nextToken();
            try{
               reportError = de.nextToken();
               if(reportError.equals("")){
                  reportError = "errorcontinue";
               }
            }catch ( Exception eToken )
            {
               reportError = "errorcontinue";
            }
            sFile        = de.nextToken();
            sTestString  = de.nextToken();
            sReplaceFrom = de.nextToken();
            sLine        = de.nextToken();

            try{
                String sExactMatch = de.nextToken();
                if (sExactMatch != null){
                    if (sExactMatch.equalsIgnoreCase("contains")){
                        bExactMatch = false;
                    }
                }
            } catch (Exception eToken){
            }

            try{
                String sPosition = de.nextToken();
                if (sPosition != null){
                    if (sPosition.equalsIgnoreCase("before")){
                        stringInclude = -1;
                    }
                    else if (sPosition.equalsIgnoreCase("after")){
                        stringInclude = 1;
                    }
                    else{
                        stringInclude = 0;
                    }
                }
            } catch (Exception eToken){
            }

            try{
                  String sOnce = de.nextToken();
                  if (sOnce != null){
                      if (sOnce.equalsIgnoreCase("all")){
                          bOnce = false;
                      }
                  }
            } catch (Exception eToken){
            }

            try{
                  String sAll = de.nextToken();
                  if (sAll != null){
                      if (!sAll.equalsIgnoreCase("all")){
                          bOnlyReplaceFirst = true;
                      }
                  }
            } catch (Exception eToken){
            }
            try{
                  String sKeepExactly = de.nextToken();
                  if (sKeepExactly != null){
                      if (sKeepExactly.equalsIgnoreCase("exact")){
                         bKeepExactly = true;
                      }
                  }
            } catch (Exception eToken){
            }

            try{
                sExtraRegex = de.nextToken();
                if (sExtraRegex.equals(""))
                    sExtraRegex = null;
            } catch (Exception eToken){
            }

           try{
               String sExpectedResult = de.nextToken();
               if (sExpectedResult != null) {
                   if (sExpectedResult.equalsIgnoreCase("false"))
                       bExpectedResult = false;
               }
            } catch ( Exception eToken )
            {
            }
            
      try{
      	  sRunIfDefaultLocale = de.nextToken();
      	  if(sRunIfDefaultLocale.equals("")){
      	  	sRunIfDefaultLocale = "false";
      	  }
      	} catch ( Exception eToken )
      	{
      	  sRunIfDefaultLocale = "false";
      	}
        
            logMessage("PatchEngineImpl.doReplaceLineToFile: sCommand            = >"+sCommandTag+"<");
        logMessage("PatchEngineImpl.doReplaceLineToFile: sPlatform           = >"+sPlatform+"<");
        logMessage("PatchEngineImpl.doReplaceLineToFile: sDatabase           = >"+sDatabase+"<");
        logMessage("PatchEngineImpl.doReplaceLineToFile: reportError         = >"+reportError+"<");
        logMessage("PatchEngineImpl.doReplaceLineToFile: sFile               = >"+sFile+"<");
        logMessage("PatchEngineImpl.doReplaceLineToFile: sTestString         = >"+sTestString+"<");
        logMessage("PatchEngineImpl.doReplaceLineToFile: sReplaceFrom        = >"+sReplaceFrom+"<");
        logMessage("PatchEngineImpl.doReplaceLineToFile: sLine(replace dest) = >"+sLine+"<");
        logMessage("PatchEngineImpl.doReplaceLineToFile: bExactMatch         = >"+Boolean.toString(bExactMatch)+"<");
          logMessage("PatchEngineImpl.doReplaceLineToFile: bOnlyReplaceFirst   = >"+Boolean.toString(bOnlyReplaceFirst)+"<");
            logMessage("PatchEngineImpl.doReplaceLineToFile: bOnce               = >"+Boolean.toString(bOnce)+"<");
              logMessage("PatchEngineImpl.doReplaceLineToFile: bKeepExactly        = >"+Boolean.toString(bKeepExactly)+"<");
        logMessage("PatchEngineImpl.doReplaceLineToFile: sExtraRegex         = >"+(sExtraRegex == null ? "No Extra Regex Checking" : sExtraRegex)+"<");
        logMessage("PatchEngineImpl.doReplaceLineToFile: bExpectedResult     = >"+Boolean.toString(bExpectedResult)+"<");
        logMessage("PatchEngineImpl.doReplaceLineToFile: sRunIfDefaultLocale = >"+sRunIfDefaultLocale+"<");

           sExpandedFile        = expandCommandLine(sFile);
         sExpandedTestString  = expandCommandLine(sTestString, bKeepExactly);
         sExpandedReplaceFrom = expandCommandLine(sReplaceFrom, bKeepExactly);
         sExpandedLine        = expandCommandLine(sLine, bKeepExactly);
         sExpandedExtraRegex  = expandCommandLine(sExtraRegex, bKeepExactly);
         logMessage("PatchEngineImpl.doReplaceLineToFile: sExpandedFile       = >"+sExpandedFile+"<");
         logMessage("PatchEngineImpl.doReplaceLineToFile: sExpandedTestString = >"+sExpandedTestString+"<");
         logMessage("PatchEngineImpl.doReplaceLineToFile: sExpandedReplaceFrom= >"+sExpandedReplaceFrom+"<");
         logMessage("PatchEngineImpl.doReplaceLineToFile: sExpandedLine       = >"+sExpandedLine+"<");
            logMessage("PatchEngineImpl.doReplaceLineToFile: sExpandedExtraRegex = >"+sExpandedExtraRegex+"<");

         if(  verifyPlatform(sPlatform) )
         {
            logMessage("PatchEngineImpl.doReplaceLineToFile: passed platform check");
          if( verifyDatabase(sDatabase) )
          {
            logMessage("PatchEngineImpl.doReplaceLineToFile: passed database check");
             if( sRunIfDefaultLocale != null && sRunIfDefaultLocale.equalsIgnoreCase("true") )
            {
                logMessage("PatchEngineImpl.doReplaceLineToFile: RunIfDefaultLocale is true");  
            	if(_sLanguageTag != null && _sLanguageTag.length() > 0){
            		logMessage("PatchEngineImpl.doReplaceLineToFile: _sLanguageTag is "+_sLanguageTag);  
            		
            		try{
                  	      amberPath	= _sFalconHome + File.separator + "config" + File.separator + 
							   "amber.properties";
            		  amberFile = new PropertyFileWrapper();
            		  amberFile.load( amberPath);
               		  sStieDefaultLocale =  amberFile.getValue("locale_default");
            		} 
            		catch (Exception e) {
            			sStieDefaultLocale = "en";
            			logMessage("PatchEngineImpl.doEditPropertyFile: get sStieDefaultLocale met exception:" + e.getMessage() + ". Assume sStieDefaultLocale=" + sStieDefaultLocale);
            		}
            		if(sStieDefaultLocale == null || sStieDefaultLocale.length() <= 0){
            			sStieDefaultLocale = "en";
            		}
            		if (!sStieDefaultLocale.equalsIgnoreCase(_sLanguageTag)){
            			logMessage("PatchEngineImpl.doEditPropertyFile: sStieDefaultLocale=" + sStieDefaultLocale
            					+ " _sLanguageTag=" + _sLanguageTag + " NOT match, skip run the doEditPropertyFile command.");
                    	return true;
            		}
            	}
            }
            
            PatchEngineImpl.mySleep(250);
              
                logMessage("PatchEngineImpl.doReplaceLineToFile: start call replaceLineToFile with: bExactMatch=" + bExactMatch + 
                            " bOnlyReplaceFirst=" + bOnlyReplaceFirst + " bOnce=" + bOnce );
            if ( replaceLineToFile( sExpandedFile
                                   ,sExpandedTestString
                                   ,sExpandedReplaceFrom
                                   ,sExpandedLine
                                   ,bExactMatch
                                   ,bOnlyReplaceFirst
                                   ,bOnce
                                   ,stringInclude
                                   ,sExpandedExtraRegex
                                   ,bExpectedResult
                                   ) )
            {
              logMessage("PatchEngineImpl.doReplaceLineToFile: line added");
              bResult = true;
             }
             else
             {
               logMessage("PatchEngineImpl.doReplaceLineToFile: line add failed");
                bResult = false;
                 appendPatchErrorMsg("PatchEngineImpl.doReplaceLineToFile: ["+sCommand+"]"+" on file:"+sExpandedFile+" failed<");
             }
                PatchEngineImpl.mySleep(250);
         }
        }
         
         return bResult;
     }
      else
         return false;
   }
     
     catch(Exception e)
     {
     logMessage("PatchEngineImpl.doReplaceLineToFile: caught Exception");
      logMessage("PatchEngineImpl.doReplaceLineToFile: "+e.getMessage());
      appendPatchErrorMsg("PatchEngineImpl.doReplaceLineToFile: ["+sCommand+"]"+" caught Exception = >"+e.getMessage()+"<");
        return false;
     }

   
   }
   
   
/**
 * doApplyXSLT
 *
 * command format: doApplyXSLT:<platform>:<db>:<reportError>:xmlFileName:xlsFileName
 *
 */
private boolean doApplyXSLT(String sCommand)
{
    logMessage("PatchEngineImpl.doApplyXSLT: "+sCommand);
    
    FalconStringTokenizer de    = null;
    String sPlatform            = null;
    String sDatabase            = null;
    String sXML                 = null;
    String sXLS                 = null;
    boolean bResult             = true;
    java.util.jar.JarFile jf    = null;
    java.util.zip.ZipEntry ze   = null;
    InputStream is              = null;
    long lJarLastModifiedDate   = -1;
    
    try
    {
        // Instantiate a FalconStringTokenizer to parse the command
        de = new FalconStringTokenizer(sCommand,_sDeliminator);
        if(de == null) return false;
        
        // fetch the command
        String sCommandTag = de.nextToken();
        
        // fetch the remaining arguments
        sPlatform  = de.nextToken();
        sDatabase  = de.nextToken();
        try{
        	reportError = de.nextToken();
        	if(reportError.equals("")){
        		reportError = "errorcontinue";
        	}
        }catch ( Exception eToken )
        {
        	reportError = "errorcontinue";
        }
        sXML       = de.nextToken();
        sXLS       = de.nextToken();
        
        logMessage("PatchEngineImpl.doApplyXSLT sCommand  = >"+sCommandTag+"<");
        logMessage("PatchEngineImpl.doApplyXSLT sPlatform = >"+sPlatform+"<");
        logMessage("PatchEngineImpl.doApplyXSLT sDatabase = >"+sDatabase+"<");
        logMessage("PatchEngineImpl.doApplyXSLT reportError = >" + reportError + "<");
        logMessage("PatchEngineImpl.doApplyXSLT sXML      = >"+sXML+"<");
        logMessage("PatchEngineImpl.doApplyXSLT sXSL      = >"+sXLS+"<");
        
        // Verify platform
        if( !verifyPlatform(sPlatform) ) return true;
        logMessage("PatchEngineImpl.doApplyXSLT: passed platform check");
        
        // Verify database
        if( !verifyDatabase(sDatabase) ) return true;
        logMessage("PatchEngineImpl.doApplyXSLT passed Database check");
        
        // Expand the command line
        String sXMLExpanded = expandCommandLine(sXML);
        String sXSLExpanded = expandCommandLine(sXLS);
        logMessage("after expandCmdLine");
        logMessage(sXMLExpanded);
        logMessage(sXSLExpanded);
        
        // Replace FALCON_ROOT if needed
        if ( _bSwitchFalconRoot ){
            sXMLExpanded = parseFalconRoot(sXMLExpanded, _sCurrentFalconRoot, _sTargetFalconRoot);
        }
        logMessage("after _bSwitchFalconRoot");
        logMessage(sXMLExpanded);
        
        logMessage("PatchEngineImpl.doApplyXSLT after SwitchDocuShareRoot sXML     = >"+sXMLExpanded+"<");
        
        try {
            File file = new File(sXMLExpanded);
            if (!file.exists()){
                logMessage("PatchEngineImpl.doApplyXSLT sXML     = >"+sXMLExpanded+" doesn't exists<");
                return false ; 
            }
            jf        = new java.util.jar.JarFile(_sPatchJar);
            ze        = jf.getEntry(sXSLExpanded);
              
            if (ze == null) {
                logMessage("PatchEngineImpl.doApplyXSLT sXSL = >"+sXSLExpanded+" doesn't exists in jar file<");
                bResult = false;
            } else {
                lJarLastModifiedDate = ze.getTime();
                is                   = jf.getInputStream( ze );
                File hldFile         = null;
                
                String sHldName = sXMLExpanded + ".hld";		        
                logMessage("PatchEngineImpl.doApplyXSLT find XSL file in jar file = >"+sXSLExpanded+"<");

                hldFile = new File(sHldName);

                // Use the static TransformerFactory.newInstance() method to instantiate 
                // an XML transformer.
                javax.xml.transform.stream.StreamSource inXml  = new javax.xml.transform.stream.StreamSource(file);
                javax.xml.transform.stream.StreamSource inXsl  = new javax.xml.transform.stream.StreamSource(is);
                javax.xml.transform.stream.StreamResult out    = new javax.xml.transform.stream.StreamResult( hldFile );
                javax.xml.transform.Transformer transformer    = TransformerFactory.newInstance().newTransformer( inXsl );
                
                //  transform XML to some type of results
                transformer.transform( inXml, out );
                inXml = null;
                inXsl = null;
                out = null;
                transformer = null;
                System.gc();
                PatchEngineImpl.mySleep(250);           

                file.delete();
                PatchEngineImpl.mySleep(250);
                boolean bRenamed = hldFile.renameTo( new File(sXMLExpanded) );
                PatchEngineImpl.mySleep(250);
                if ( !bRenamed )
                {
                	logMessage("PatchEngineImpl.doApplyXSLT:  "+sHldName+ " to " + sXMLExpanded+ " file failed."); 
                	appendPatchErrorMsg("PatchEngineImpl.doApplyXSLT: ["+sCommand+"]"+" failed on rename "+sHldName+ " to " + sXMLExpanded+" <");
                	bResult = false;
                }
                else {
                	if ( hldFile != null )
                	{
                		// the hold file now lives under the XML file's name
                		new File(sXMLExpanded).setLastModified( lJarLastModifiedDate );
                		logMessage("PatchEngineImpl.doApplyXSLT: set last modifiled date");
                	}
                	bResult = updateUserGroupForFile(sXMLExpanded);
                	logMessage("PatchEngineImpl.doApplyXSLT: finish apply XSLT");
                }	
            }
        }
        catch(Exception e)
        {
            logMessage("PatchEngineImpl.doApplyXSLT: "+e.getMessage());
            appendPatchErrorMsg("PatchEngineImpl.doApplyXSLT: 1 ["+sCommand+"]"+" caught Exception = >"+e.getMessage()+"<");
            bResult = false;
        } finally {
            if (is != null){
                is.close();
            }
            if (jf != null){
                jf.close();
            }
        }   
    }
    catch(Exception e)
    {
        logMessage("PatchEngineImpl.doApplyXSLT: caught exception "+e.getMessage());
        appendPatchErrorMsg("PatchEngineImpl.doApplyXSLT: 2 ["+sCommand+"]"+" caught Exception = >"+e.getMessage()+"<");
        bResult = false;
    }
    
    return bResult;
    
}




private boolean doRemoveLineFromFile(String sCommand)
   {
     logMessage("PatchEngineImpl.doRemoveLineFromFile: >"+sCommand+"<");
     FalconStringTokenizer de = null;
     String sPlatform         = null;
     String sDatabase         = null;
     String sFile             = null;
     String sLine             = null;
     boolean bExactMatch      = true;
     boolean bOnce            = true;
     boolean bResult          = true;

     try
     {
       de = new FalconStringTokenizer(sCommand,_sDeliminator);

         if(de != null)
         {
              String sCommandTag = null;

              sCommandTag = de.nextToken();
             sPlatform   = de.nextToken();
             sDatabase   = de.nextToken();
             try{
		  reportError = de.nextToken();
                  if(reportError.equals("")){
                     reportError = "errorcontinue";
                  }
		}catch ( Exception eToken )
		{
		  reportError = "errorcontinue";
		}
             sFile       = de.nextToken();
             sLine       = de.nextToken();

        try{
                 String sExactMatch = de.nextToken();
                 if(sExactMatch != null)
                 {
                     if(sExactMatch.equalsIgnoreCase("contains"))
                       bExactMatch = false;
                 }
        }
        catch(Exception eToken){}

        try{
          String sOnce = de.nextToken();
          if(sOnce != null)
          {
             if(sOnce.equalsIgnoreCase("all"))
               bOnce = false;
          }
        }
        catch(Exception eToken){}


             logMessage("PatchEngineImpl.doRemoveLineFromFile: sCommand            = >"+sCommandTag+"<");
             logMessage("PatchEngineImpl.doRemoveLineFromFile: sPlatform           = >"+sPlatform+"<");
             logMessage("PatchEngineImpl.doRemoveLineFromFile: sDatabase           = >"+sDatabase+"<");
             logMessage("PatchEngineImpl.doRemoveLineFromFile: reportError         = >"+reportError+"<");
             logMessage("PatchEngineImpl.doRemoveLineFromFile: sFile               = >"+sFile+"<");
             logMessage("PatchEngineImpl.doRemoveLineFromFile: sLine               = >"+sLine+"<");
             logMessage("PatchEngineImpl.doRemoveLineFromFile: bExactMatch         = >"+Boolean.toString(bExactMatch)+"<");
             logMessage("PatchEngineImpl.doRemoveLineFromFile: bOnce               = >"+Boolean.toString(bOnce)+"<");

         String sExpandedFile = expandCommandLine(sFile);
         String sExpandedLine = expandCommandLine(sLine);
         logMessage("PatchEngineImpl.doRemoveLineFromFile: sExpandedFile       = >"+sExpandedFile+"<");
         logMessage("PatchEngineImpl.doRemoveLineFromFile: sExpandedLine       = >"+sExpandedLine+"<");

         if(  verifyPlatform(sPlatform) )
         {
             logMessage("PatchEngineImpl.doRemoveLineFromFile: passed platform check");
           if( verifyDatabase(sDatabase) )
           {
               logMessage("PatchEngineImpl.doRemoveLineFromFile: passed database check");
               try
           {
             if ( removeLineFromFile(sExpandedFile, sExpandedLine, bExactMatch, bOnce) )
               {
                 logMessage("PatchEngineImpl.doRemoveLineFromFile: line removed");
                   bResult = true;
               }
               else
               {
                 logMessage("PatchEngineImpl.doRemoveLineFromFile: line remove failed");
                    bResult = false;
                     appendPatchErrorMsg("PatchEngineImpl.doRemoveLineFromFile: ["+sCommand+"]"+" on file:"+sExpandedFile+" failed<");
               }
           }
           catch(FileNotFoundException e)
           {
              logMessage("PatchEngineImpl.doRemoveLineFromFile: file not found during check - exit method");
              return false;
           }
           PatchEngineImpl.mySleep(250);
           }
        }

         return bResult;
     }
         else
            return false;
       }

     catch(Exception e)
     {
          logMessage("PatchEngineImpl.doRemoveLineFromFile: caught Exception");
         logMessage("PatchEngineImpl.doRemoveLineFromFile: "+e.getMessage());
         appendPatchErrorMsg("PatchEngineImpl.doRemoveLineFromFile: ["+sCommand+"]"+" caught Exception = >"+e.getMessage()+"<");
           return false;
     }


   }
   
}
