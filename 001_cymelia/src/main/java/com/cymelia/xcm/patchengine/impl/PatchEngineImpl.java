package com.cymelia.xcm.patchengine.impl;

import com.cymelia.xcm.patchengine.ui.FalconEnv;
import com.cymelia.xcm.patchengine.ui.InstallerGUIUtil;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarFile;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;

/**
 * This class provides the logic that describes a software patch, as well as the
 * method to apply the software patch.
 */

public class PatchEngineImpl {

    //magic strings that our package needs to agree on.
    public static final String START_PATCH = "Start installing";
    public static final String FALCONUPDATE_ERROR = "FalconUpdateError:";
    public static final String NEWLINE = System.getProperty("line.separator");
    private static String _sPatchErrorMsg = "";

    // delimiter used in the manifest, can be overridden by the "delimiter" property
    private String _sDeliminator = ":";
    // Defines the environment where the patch is to be applied.
    private FalconEnv feTargetEnv = null;
    // store the name of the jarfile to be installed.
    private String _sPatchJar = null;
    // store the temporary directory that the tool will work in
    private String _sTempDir = null;
    // store the Falcon home directory
    private String _sFalconHome = null;
    //String to hold the nature of this install, see static UPGRADER_INSTALL and SERVER_INSTALL
    private String _sInstallType = "ServerInstall";

    public static final String SERVER_INSTALL = "ServerInstall";
    public static final String UPGRADER_INSTALL = "UpgradeInstall";

    private String _sVerifyPropertiesFile = null;
    private String _sMarketPropertiesFile = null;

    private int _iCheckingVerBitLength = 8;
    private String _sLanguageTag = null;
    private Vector _vServerLangPacksRequired = null;
    private String _sServerLangPackRequired = null;
    private String _sAmberVersion = null;
    private String _sDocuShareVersion = null;
    private String _sLangPackInstalled = null;

    private String _sTargetFalconRoot = FalconPatchConstants.FALCON_ROOT;
    private String _sCurrentFalconRoot = FalconPatchConstants.FALCON_ROOT;
    private boolean _bSwitchFalconRoot = false;
    private String _sOSArchitecture = "32";
    private String _sJDKArchitecture = "32";

    // log writer and name of the temp file holding the log messages from this class
    private static BufferedWriter _bwPatchEngineLog = null;
    private static String _sPatchEngineTempLogFile = null;
    // objects that abstract the property file components' requirements.
    private PropertyFileWrapper _pfw = null;
    private PropertyFileWrapper _pfwMarket = null;
    private PropertyFileWrapper _pfwBuild = null;
    private String _sBuildPropertyFile = null;
    private String _sBuildVersion = null;
    private PropertyFileWrapper _pfwFCCommon = null;
    private String _sFCCommonFile = null;
    // holds the variables and values
    private Hashtable _htVariables = null;
    //list of servers patch works with
    private Vector<String> _vWorksWith = null;
    //list of requirements
    private Vector<String> _vRequirements = null;
    //list of locales patch is built for
    private Vector<String> _vLocales = null;
    //List of unmet requirements
    private Vector _vUnmetRequirements = null;
    //the human readable char string of this patch
    private String _sPatchVersionString = null;
    //flag to tell us if the previously installed versions of the patch should be erased from patchList property
    private boolean _bClearPatchList = false;
    // store the version of the patch
    private String _sManifestVersion = null;
    // store the human readable form of the patch contained in the jar
    private String _sDisplay = null;
    private String _sEngineNeeded = null;
    private String _sPlatform = "ALL";
    // the version from property file that defines whether or not there should be a license agreement
    private boolean _bLicense = false;
    // need to know whether or not this is to be a backup or not
    private boolean _bBackUp = true;
    //Do we User Group manipulations
    private boolean _bUpdateUserGroup = false;
    //Unix user name to update
    private String _sUnixUser = null;
    //Unix group name to update
    private String _sUnixGroup = null;
    private boolean _bOverWrite = true;
    //where we determined we could make the lang pack fit
    private String _sEffectiveServer = null;
    //where we determined we could make the lang pack fit
    private String _sEffectivePack = null;
    //list of OS locales
    private Vector _vOSLocales = null;
    private int _iReturnCode = 0;
    private boolean _bHasRequirements = false;
    private boolean _bHasLocales = false;
    private String _sPatchTag = null;
    private String _sDisplayOrder = null;
    // the type of this patch, read from the manifest
    private String _sType = null;
    // key of the license text
    private String _sLanguageKey = null;
    private boolean _bIsValid = false;
    private boolean _bShowEULA = false;
    private String _propertyFile = null;
    // stores the type of patches that this engine will support
    private static final String[] _sTypes = FalconPatchConstants.PACK_TYPES;
    private String _sMarket = null;
    private String _sMarketName = "XRX";
    
    private String _sCurrentDatabase = null;
  
    private String reportError = "errorcontinue";
  
    private InstallerGUIUtil installerUtil;
    private boolean _bAuthRequired = false;
    private String sAuthentication = null;
    /**
     * CredentialsProvider keeps HTTPS authentication credentials.
    */
    private CredentialsProvider credentialsProvider = null;

    String locale = "en";
    String scanServicesRoot = "ScanServices";
    private HashMap<String,MacroDefinition> macroMap = new HashMap<String,MacroDefinition>();
    int pos = 0 ;
  
    private Logger logger = Logger.getLogger("falconPatchEngine.logs");
   

    /**
     * constructs an instance of PatchEngine and reads in the 
     * manifest/patchControl.properties entry of the patch jar.
     * @throws IOException 
     */
    public PatchEngineImpl(String sPatchJar, String sFalconRoot,
                       String sTempDir, FalconEnv feTarget) throws IOException {
                       
    // set up instance
    this.feTargetEnv = feTarget;
    _sFalconHome = sFalconRoot;
    //derive the Falcon root from the home directory
    setFalconRootFromHome(_sFalconHome);    
    FalconPatchConstants.FALCON_HOME = _sFalconHome;
    _sPatchJar = sPatchJar;
    _sTempDir = sTempDir;
    _propertyFile = "manifest/patchControl.properties";
    installerUtil = new InstallerGUIUtil();

    // access key info from jar file
    JarFile jfPatchJar = null;
      InputStream isPatchControl = null;
    jfPatchJar = new JarFile(_sPatchJar);
    if ( jfPatchJar == null) {
          return ;
    }
    ZipEntry ze = jfPatchJar.getEntry(_propertyFile);
    if (ze != null) {
      isPatchControl = jfPatchJar.getInputStream(ze);
        if (isPatchControl != null) {
           Properties propPatchControl = new Properties();
           propPatchControl.load(isPatchControl);

           StringTokenizer token;
           // get version of the jar file
           _sManifestVersion = propPatchControl.getProperty("version");
           // get the human readable version of the patch
           String displayKey = "display_"+Locale.getDefault().getLanguage();
           _sDisplay = propPatchControl.getProperty(displayKey);
           if(((_sDisplay==null) || (_sDisplay.length()<1)) &&
              (displayKey.equalsIgnoreCase("display_zh")))
           {
               _sDisplay = propPatchControl.getProperty("display_zh_CN");

           }
           if((_sDisplay==null) || (_sDisplay.length()<1))
           {
               _sDisplay = propPatchControl.getProperty("display");
           }
           // get the license property
           String sLicense =  propPatchControl.getProperty("license");
           if (sLicense.equalsIgnoreCase("yes") == true) {
               _bLicense = true;
           } else {
               _bLicense = false;
           }
           //flag if eula required, defaults to no
           String sShowEULA = propPatchControl.getProperty("showEULA","no");
           if(sShowEULA != null && sShowEULA.length()>1){
                if(sShowEULA.equalsIgnoreCase("yes") || sShowEULA.equalsIgnoreCase("true")   ){
                   _bShowEULA = true;
                } else{
                   _bShowEULA = false;
                }
           }
           //required version of the engine to do this patch.
           _sEngineNeeded = propPatchControl.getProperty("engine");
           // store the key that defines the license text to be read from the properties file
           _sLanguageKey = propPatchControl.getProperty("langKey");
           // identify the type of patch from manifest
           _sType = propPatchControl.getProperty("type");
           // store the String map of the patches
           _sLanguageTag = propPatchControl.getProperty("langTag");
           _sPatchTag = propPatchControl.getProperty("patchTag");
           _sDisplayOrder = propPatchControl.getProperty("display_order", "9999");
           _sPatchVersionString = propPatchControl.getProperty("patchVersionString");
           String sTempClear = propPatchControl.getProperty("clearPatchList");
           if (sTempClear != null){
              _bClearPatchList = new Boolean(sTempClear).booleanValue();
           }
           //get the list of builds this patch works with.
           String sWorksWith = propPatchControl.getProperty("worksWith");
           token = new StringTokenizer(sWorksWith, ";");
           String sDeliminator = propPatchControl.getProperty("delimiter");
           String patchForPlatform = propPatchControl.getProperty("platform");
           if(patchForPlatform!=null){
                _sPlatform = patchForPlatform;
           }else{
                _sPlatform = "ALL";
           }

           if ( sDeliminator != null && ! (sDeliminator.equals("")) ) {
                 _sDeliminator = sDeliminator;
           }
           _vWorksWith = new Vector<String>();
           if (token != null) {
                 while (token.hasMoreElements() == true ) {
        	         String sTmp = token.nextToken();
        	         _vWorksWith.add(sTmp);
                 }
           }
           // get any variables and their values that need to be replaced with correct value
           String sVariables = propPatchControl.getProperty("variables");
           if ( sVariables != null ) {
              token = new StringTokenizer(sVariables, ";");
              _htVariables = new Hashtable();
              while (token.hasMoreElements()) {
        	         String sKey = token.nextToken();
        	         String sValue = propPatchControl.getProperty(sKey);
        	         _htVariables.put(sKey, sValue);
              }
           }
           //get the list of locales this pack works with
           String sLocales = propPatchControl.getProperty("locales");
           if (sLocales != null){
              _bHasLocales = true;
              StringTokenizer stLocaleTmp = new StringTokenizer(sLocales, ";");
              _vLocales = new Vector<String>();
              while (stLocaleTmp.hasMoreElements()){
                 String sTemp = stLocaleTmp.nextToken();
                 _vLocales.add(sTemp);
              }
           }
           

           // get the list of requirements for this pack to be installed.
           // format:  product_componenet:version
           String sRequirements = propPatchControl.getProperty("requires");
                 if (sRequirements != null ) {
                       if (!sRequirements.equals("")) {
                             _bHasRequirements = true;
                   StringTokenizer stTmp = new StringTokenizer(sRequirements, ";");
                   _vRequirements = new Vector<String>();

                   while (stTmp.hasMoreElements()){
                        String sTemp = stTmp.nextToken();
                        _vRequirements.add(sTemp);
                   }
                       }
                 }
           // if the patch version is not 8 characters long, compare 11 characters.

              if(_sManifestVersion.length() != 8){
                 _iCheckingVerBitLength = 11;
              }

           isPatchControl.close();

           if(verifyPlatform(_sPlatform)){
                _bIsValid = true;
           }else{
                _bIsValid = false;
           }

           sAuthentication =  propPatchControl.getProperty("authentication");
           if( sAuthentication == null || sAuthentication.equals(null) ||
                                sAuthentication.equalsIgnoreCase("none") ){
                _bAuthRequired = false;
           } else if( sAuthentication.equalsIgnoreCase("required") ) {
                _bAuthRequired = true;
           }
           
        }
    }

    // instance is not valid, we end this thread of execution.
    if(!_bIsValid){
         return;
    }

        if ( _sType.equals("falcon_lang_pack")){
              //If this is a lang pack, get the amber properties file
              _sVerifyPropertiesFile = _sFalconHome + File.separator + "config"
                               + File.separator + "amber.properties";
    }
    else
    {
              _sVerifyPropertiesFile = _sFalconHome + File.separator + "config"
                                          + File.separator + "DSCommon.properties";
    }   
    //location of common config file        
        _sFCCommonFile = _sFalconHome + FalconPatchConstants.FC_COMMON_PROPERTY;
        //location of build.properties
        _sBuildPropertyFile = _sFalconHome + FalconPatchConstants.FALCON_BUILD_FILE_PATH;
         _sBuildVersion = getVersionFromBuildProperty(_sBuildPropertyFile);
         _pfw = new PropertyFileWrapper();
        _pfw.load(_sVerifyPropertiesFile);
        
        if ( _sType.equals("falcon_lang_pack")){
         _sAmberVersion = _sBuildVersion;        
           _sServerLangPackRequired = _pfw.getValue("lang_pack");
         _vServerLangPacksRequired = new Vector<String>();
         StringTokenizer stTmp = new StringTokenizer(_sServerLangPackRequired, ";");
    
         while (stTmp.hasMoreElements()){
             String sTemp = stTmp.nextToken();
             _vServerLangPacksRequired.add(sTemp);
          }
           String sVer = "version_"+_sLanguageTag;
           _sLangPackInstalled = _pfw.getValue(sVer);
        } 
        else{
           //Falcon Core Patch
           _sDocuShareVersion = _sBuildVersion;
        }
       //Fetch the property file that holds the market
        _sMarketPropertiesFile = _sFalconHome + File.separator + "config"
                                       + File.separator + "DSCommon.properties";       
        _pfwMarket = new PropertyFileWrapper();
        _pfwMarket.load(_sMarketPropertiesFile);
        _sMarket = _pfwMarket.getValue("market");
        if(_sMarket==null){
        	_sMarket = "XRX";          
        }
        
        _sMarketName = _pfwMarket.getValue("marketName");
        if(_sMarketName==null){
        	_sMarketName = "XRX";
        	
        } 
        
        credentialsProvider = new BasicCredentialsProvider();     
        scanServicesRoot = getScanServicesRootFromHome(sFalconRoot);
    }

    // builds the version string major.minor.maint.level.build from the build property file
    private String getVersionFromBuildProperty(String sBuildPropertyFile) throws IOException {
        _pfwBuild = new PropertyFileWrapper();
        _pfwBuild.load(sBuildPropertyFile);
        StringBuilder sbVersion = new StringBuilder();
        sbVersion.append(_pfwBuild.getValue("major"));
        sbVersion.append(".");
        sbVersion.append(_pfwBuild.getValue("minor"));
        sbVersion.append(".");
        sbVersion.append(_pfwBuild.getValue("maint"));
        sbVersion.append(".");
        sbVersion.append(_pfwBuild.getValue("level"));
        sbVersion.append(".");
        sbVersion.append(_pfwBuild.getValue("build"));
        return sbVersion.toString();
    }
    
     public boolean canPatch() {
         boolean bDebug = false;
         //start logging
         setupLogfile();
         logMessage("PatchEngineImpl.canPatch: will this engine support the pack?");
        logMessage("PatchEngineImpl.canPatch: will the pack support the server?");
        if (_sType.equals("falcon_lang_pack")){
            logMessage("PatchEngineImpl.canPatch: LANG_PACK - will the pack support the server?");            
            logMessage("PatchEngineImpl.canPatch: _sManifestVersion >"+_sManifestVersion+"<");
            logMessage("PatchEngineImpl.canPatch: _sType >"+_sType+"<");
            PropertyFileWrapper pfw = new PropertyFileWrapper();            
            try
            {
                 pfw.load(_sVerifyPropertiesFile);
                _sServerLangPackRequired = pfw.getValue("lang_pack");                   
                   _vServerLangPacksRequired = new Vector<String>();
                   StringTokenizer stTmp = new StringTokenizer(_sServerLangPackRequired, ";");

                   while (stTmp.hasMoreElements()){
                         String sTemp = stTmp.nextToken();
                         _vServerLangPacksRequired.add(sTemp);
                   }
                   
                   String sVer = "version_"+_sLanguageTag;
                   _sLangPackInstalled = pfw.getValue(sVer);
           
            } catch(FileNotFoundException fnf)
        {
            logMessage("PatchEngineImpl.canPatch: FileNotFoundException");
        } catch(IOException ioe)
        {
            logMessage("PatchEngineImpl.canPatch: IOException");
        }

            
            logMessage("PatchEngineImpl.canPatch: _vServerLangPacksRequired >"+_vServerLangPacksRequired+"<");      
            Enumeration eEnum = _vServerLangPacksRequired.elements();
            logMessage("PatchEngineImpl.canPatch: eEnum >"+eEnum+"<");
            
            VersionWrapper vwServer = null;
            VersionWrapper vwPack = null;
            if (_sManifestVersion.length() == 8){
                _sManifestVersion = _sManifestVersion + ".C1";
            }

            
            vwPack = new VersionWrapper(_sManifestVersion, _sType);
            logMessage("PatchEngineImpl.canPatch: vwPack >"+vwPack+"<");   
                     String sVerTest = null;
            while (eEnum.hasMoreElements()){
                if(_iCheckingVerBitLength == 8){
                    String sServerFiveCheck = (String) eEnum.nextElement();
                    sServerFiveCheck = sServerFiveCheck.substring(0, 8);
                    String sPackFiveCheck = _sManifestVersion.substring(8);
                    sVerTest = sServerFiveCheck+sPackFiveCheck;
                 } else {
                    sVerTest = ((String)eEnum.nextElement()).substring(0, _iCheckingVerBitLength);
                 }
                 logMessage("PatchEngineImpl.canPatch: sTestPack >"+sVerTest+"<");
                      vwServer = new VersionWrapper(sVerTest, _sType);
                      logMessage("PatchEngineImpl.canPatch: vwServer >"+vwServer+"<");                     
                      if(vwServer.compatible(vwPack) ){
                        _sEffectivePack = sVerTest;
                        bDebug = true;
                        logMessage("PatchEngineImpl.canPatch: will the pack support the server? - yes");
                        break;
                      }else{                         
                          logMessage("PatchEngineImpl.canPatch: not compatible");
                     }
            }

        }else if (_sType.equals("fc_patch")){
            //FUTURE developers : needs to be checked for full support / coverage
            logMessage("PatchEngineImpl.canPatch: will the pack support the server? - no checked");
            bDebug = true;
        }
        logMessage("PatchEngineImpl.canPatch: will the pack support the server? _bDebug >"+(new Boolean(bDebug)).toString()+"<");
      if (!bDebug){
            logMessage("PatchEngineImpl.canPatch: will the pack support the server? - no");
            return bDebug;
      }

        //second part: will the server support the pack?
        VersionWrapper vwServer = null;
        VersionWrapper vwPack = null;
bDebug = false;
logMessage("PatchEngineImpl.canPatch: will the server support the pack?");
            if(_sType.equals("falcon_lang_pack")){
               PropertyFileWrapper pfw = new PropertyFileWrapper();            
            try
            {
                 pfw.load(_sVerifyPropertiesFile);
                 _sAmberVersion = pfw.getValue("amber_version");                             
             }
            catch(FileNotFoundException fnf)
           {
             logMessage("PatchEngineImpl.canPatch: FileNotFoundException");
           } catch(IOException ioe)
           {
             logMessage("PatchEngineImpl.canPatch: IOException");
           }

         logMessage("PatchEngineImpl.canPatch: _sAmberVersion >"+_sAmberVersion+"<");

        Enumeration eEnum = _vWorksWith.elements();
                String sVerTest ="";
                vwServer = new VersionWrapper(_sAmberVersion, _sType);
                while (eEnum.hasMoreElements()){
                    sVerTest = (String) eEnum.nextElement();
                    logMessage("PatchEngineImpl.canPatch: sTestServer >"+sVerTest+"<");   
                    vwPack = new VersionWrapper(sVerTest, _sType);
                    if(vwServer.equal(vwPack, _iCheckingVerBitLength )){
                            _sEffectiveServer = sVerTest;
                            bDebug = true;          
                            logMessage("PatchEngineImpl.canPatch: will the server support the pack? - yes");
                            break;
                    }
                   bDebug = false;
                }

           }else if(_sType.equals("fc_patch") ){
               //check the docushare current version against the pack versions
        Enumeration eEnum = _vWorksWith.elements();
                String sVerTest ="";
                vwServer = new VersionWrapper(_sDocuShareVersion, _sType);
                while(eEnum.hasMoreElements()){
                    sVerTest = (String) eEnum.nextElement();
                    vwPack = new VersionWrapper(sVerTest, _sType);
                    if(vwServer.equal(vwPack, _iCheckingVerBitLength)){
                            _sEffectiveServer = sVerTest;
                            bDebug = true;          
                            logMessage("PatchEngineImpl.canPatch: will the server support the pack? - yes");
                            break;
                    }
                   bDebug = false;
                }

           }

        if (!bDebug){
            logMessage("PatchEngineImpl.canPatch: will the server support the pack? - no");
            return bDebug;
        }

         //PART 3 check for locales
        logMessage("PatchEngineImpl.canPatch: new for 1.3 - are locales involved?");
         if( !_bHasLocales ){
             logMessage("PatchEngineImpl.canPatch: are locales involved? - no!");
         }else{
            logMessage("PatchEngineImpl.canPatch: are locales involved? - yes! so lets check");

         if(feTargetEnv.isWindows()){
             logMessage("PatchEngineImpl.canPatch: windows - no need to check locales!");
         }else{

                  if(!gatherOSLocales()){
                     logMessage("PatchEngineImpl.canPatch: the gather of os locales failed");
                            return false;
                  }

                  boolean bFound = false;

                   Enumeration elocales = _vLocales.elements();
                   while(elocales.hasMoreElements()){
                        String sLocale1 = (String)elocales.nextElement();
                        logMessage("PatchEngineImpl.canPatch: check if the locale >"+sLocale1+"< is installed");
                        Enumeration elocales2 = _vOSLocales.elements();
                        while(elocales2.hasMoreElements()){
                            String sLocale2 = (String)elocales2.nextElement();
                            if (sLocale1.equalsIgnoreCase(sLocale2)) {
                                logMessage("PatchEngineImpl.canPatch: found match for >"+sLocale1+"<");
                                bFound = true;
                                break;
                            }
                        }

                        if(bFound){
                            break;
                        }

         }

                                if(!bFound){
                                        logMessage("PatchEngineImpl.canPatch: did not find a OS locale!");
                                        return false;
                                }else{
                                    logMessage("PatchEngineImpl.canPatch: passed locale test");
                            return bDebug;
                                }
}

         }

        return bDebug;
     }

  
}
