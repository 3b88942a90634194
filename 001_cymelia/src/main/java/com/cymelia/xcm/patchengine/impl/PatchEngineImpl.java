/*
 * Reads the control entry of a patch jar, decides whether the patch fits the installed server and
 * replays the jar's command lines against the install directory. The constructor loads manifest
 * settings and server config files into fields. canPatch, requirementsMet and
 * meetsUnmetRequirements check versions, OS locales and prerequisite patches. performPatch rereads
 * the same entry line by line, records macros, gates cmd lines by dsVersion and market, and passes
 * each action to checkAction, which dispatches on its prefix to a do* handler. Handlers share the
 * delimiter, the variable table, the root-switch fields and the reportError policy field. Messages
 * go to a logger and to a temporary file that canPatch opens and performPatch closes.
 */
package com.cymelia.xcm.patchengine.impl;

import com.cymelia.docushare.util.JDOMUtil;
import com.cymelia.xcm.patchengine.ui.FalconEnv;
import com.cymelia.xcm.patchengine.ui.InstallerGUIUtil;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Scanner;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import javax.xml.transform.TransformerFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.jdom.Document;
import org.jdom.Element;

/**
 * This class provides the logic that describes a software patch, as well as the
 * method to apply the software patch.
 */

public class PatchEngineImpl {

    //magic strings that our package needs to agree on.
    public static final String START_PATCH = "Start installing";
    /**
     * Same wording that appendPatchErrorMsg puts, followed by a space, in front of every message
     * that does not contain START_PATCH's text. That method uses literal strings rather than these
     * constants, so changing a constant alone changes neither the prefix nor the test.
     */
    public static final String FALCONUPDATE_ERROR = "FalconUpdateError:";
    public static final String NEWLINE = System.getProperty("line.separator");
    /**
     * Error text collected by appendPatchErrorMsg for the whole JVM. It is static, so every
     * instance appends to it; each message ends with NEWLINE, and the text is never reset in this
     * class.
     */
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

    /**
     * performPatch compares _sInstallType with this text. Plain cmd actions run only when the two
     * are equal, while useMacro actions run for any install type.
     */
    public static final String SERVER_INSTALL = "ServerInstall";
    /**
     * Any install type other than SERVER_INSTALL's text, this one included, makes performPatch
     * skip plain cmd actions; only useMacro calls still run.
     */
    public static final String UPGRADER_INSTALL = "UpgradeInstall";

    /**
     * Path of the config file the pack is checked against: amber.properties for falcon_lang_pack,
     * DSCommon.properties for any other type. It is set only when the constructor gets past the
     * platform check, and canPatch, requirementsMet and updateConfigFiles all reread it.
     */
    private String _sVerifyPropertiesFile = null;
    private String _sMarketPropertiesFile = null;

    /**
     * Number of leading version characters compared. It stays 8 when the manifest version is
     * exactly 8 characters long and becomes 11 otherwise. canPatch uses it both as the substring
     * length for server pack entries and as the length passed to VersionWrapper.equal, and
     * requirementsMet passes it to getShortVersion.
     */
    private int _iCheckingVerBitLength = 8;
    /**
     * Language tag from the manifest. It forms the version_<tag> and messages_<tag> keys and is
     * added to installed_languages by updateConfigFiles. Commands that ask to run only for the
     * default locale run only when locale_default matches this tag.
     */
    private String _sLanguageTag = null;
    /**
     * Semicolon-separated lang_pack entries from the verify file, filled by the constructor and
     * again by canPatch. Each entry must be at least as long as _iCheckingVerBitLength, because
     * canPatch cuts it with substring.
     */
    private Vector _vServerLangPacksRequired = null;
    private String _sServerLangPackRequired = null;
    /**
     * For language packs this starts as the build.properties version, and canPatch replaces it
     * with amber_version from the verify file when that file loads.
     */
    private String _sAmberVersion = null;
    private String _sDocuShareVersion = null;
    private String _sLangPackInstalled = null;

    /**
     * Root names used when rewriting paths. setFalconRootFromHome sets both to the detected web
     * application directory, and parseFalconRoot swaps current for target only while
     * _bSwitchFalconRoot is true.
     */
    private String _sTargetFalconRoot = FalconPatchConstants.FALCON_ROOT;
    private String _sCurrentFalconRoot = FalconPatchConstants.FALCON_ROOT;
    private boolean _bSwitchFalconRoot = false;
    /**
     * Architecture strings from FalconEnv. verifyPlatform accepts the 32- and 64-bit platform
     * tokens only when these equal "32" or "64": the OS tokens check the first string and the JDK
     * tokens the second.
     */
    private String _sOSArchitecture = "32";
    private String _sJDKArchitecture = "32";

    // log writer and name of the temp file holding the log messages from this class
    private static BufferedWriter _bwPatchEngineLog = null;
    /**
     * Path of the newest temporary log file. It is static, so each setupLogfile call from any
     * instance replaces it.
     */
    private static String _sPatchEngineTempLogFile = null;
    // objects that abstract the property file components' requirements.
    private PropertyFileWrapper _pfw = null;
    private PropertyFileWrapper _pfwMarket = null;
    private PropertyFileWrapper _pfwBuild = null;
    private String _sBuildPropertyFile = null;
    private String _sBuildVersion = null;
    /**
     * Wrapper and path for the common config file. updateConfigFiles creates this file if it is
     * missing and writes market, marketName and, for fc_patch, patchesInstalled into it.
     */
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
    /**
     * Platform token from the manifest, "ALL" when absent. The constructor marks the engine valid
     * only when verifyPlatform accepts it.
     */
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
    /**
     * Read only by the wildcard branch of doExtract. When false, existing target files are left
     * alone and skipped.
     */
    private boolean _bOverWrite = true;
    //where we determined we could make the lang pack fit
    private String _sEffectiveServer = null;
    //where we determined we could make the lang pack fit
    private String _sEffectivePack = null;
    //list of OS locales
    private Vector _vOSLocales = null;
    /**
     * Return code of the locale listing process started by gatherOSLocales. It is recorded but not
     * used to judge success.
     */
    private int _iReturnCode = 0;
    /**
     * True only when the manifest has a non-empty requires value, which is also the only case in
     * which _vRequirements is built.
     */
    private boolean _bHasRequirements = false;
    private boolean _bHasLocales = false;
    /**
     * Tag that updateConfigFiles adds to patchesInstalled for fc_patch packs; getTag also returns
     * it.
     */
    private String _sPatchTag = null;
    private String _sDisplayOrder = null;
    // the type of this patch, read from the manifest
    private String _sType = null;
    // key of the license text
    private String _sLanguageKey = null;
    /**
     * Set by the platform check in the constructor. When false, the constructor returns before
     * loading any config file, leaving the verify path, the version fields and the credentials
     * provider null.
     */
    private boolean _bIsValid = false;
    private boolean _bShowEULA = false;
    /**
     * Jar entry that the constructor reads as a Properties file and that performPatch and
     * containsSQLCommands read line by line. The same text therefore serves both as key/value
     * settings and as an ordered command script.
     */
    private String _propertyFile = null;
    // stores the type of patches that this engine will support
    private static final String[] _sTypes = FalconPatchConstants.PACK_TYPES;
    /**
     * Market code and name from DSCommon.properties, each "XRX" when missing. dsVersion entries
     * compare a market with these exactly, requires entries ignoring case.
     */
    private String _sMarket = null;
    private String _sMarketName = "XRX";
    
    /**
     * Settable through setCurrentDatabase but not consulted by verifyDatabase, which asks
     * FalconEnv for the database type.
     */
    private String _sCurrentDatabase = null;
  
    /**
     * Error policy of the action being run. Each do* handler overwrites it from its fourth token,
     * using "errorcontinue" when the token is blank or missing. performPatch stops after a failed
     * action only when this reads "errorquit", ignoring case. An action name that checkAction does
     * not know leaves the previous value in place.
     */
    private String reportError = "errorcontinue";
  
    /**
     * Supplies the isPortInUse probe that startService and stopService use on localhost.
     */
    private InstallerGUIUtil installerUtil;
    /**
     * True only when the manifest's authentication value is "required"; isAuthRequired exposes it.
     */
    private boolean _bAuthRequired = false;
    private String sAuthentication = null;
    /**
     * CredentialsProvider keeps HTTPS authentication credentials.
    */
    private CredentialsProvider credentialsProvider = null;

    /**
     * Accept-Language value for doPost. It starts as "en" and is replaced by defaultLocale from
     * amber.xml each time getRootURL runs.
     */
    String locale = "en";
    /**
     * Web application name substituted for +SSR+. The constructor replaces it with the result of
     * getScanServicesRootFromHome.
     */
    String scanServicesRoot = "ScanServices";
    /**
     * Macros defined by $$...$$ blocks, keyed by name. performPatch fills the map as it reads and
     * looks a name up when it meets useMacro, so a macro must be defined above its first use.
     */
    private HashMap<String,MacroDefinition> macroMap = new HashMap<String,MacroDefinition>();
    int pos = 0 ;
  
    /**
     * Every logMessage call goes to this logger at INFO, whether or not the temporary log file is
     * open.
     */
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
    // feTarget must not be null. Its OS and JRE architecture strings are copied first, and the
    // same object later answers every isWindows, isLinux and database-type question.
    _sOSArchitecture = feTarget.getsOsArchitecture();
    _sJDKArchitecture = feTarget.getsJREArchitecture();
    _sFalconHome = sFalconRoot;
    //derive the Falcon root from the home directory
    setFalconRootFromHome(_sFalconHome);    
    // FALCON_HOME is static in FalconPatchConstants, so the engine constructed last sets the home
    // directory seen by all code in the JVM. setFalconRootFromHome, called just above, likewise
    // overwrites the static FALCON_ROOT.
    FalconPatchConstants.FALCON_HOME = _sFalconHome;
    _sPatchJar = sPatchJar;
    _sTempDir = sTempDir;
    _propertyFile = "manifest/patchControl.properties";
    installerUtil = new InstallerGUIUtil();

    // access key info from jar file
    JarFile jfPatchJar = null;
      InputStream isPatchControl = null;
    // JarFile's constructor throws for a missing or unreadable jar, and that IOException leaves
    // the constructor.
    jfPatchJar = new JarFile(_sPatchJar);
    if ( jfPatchJar == null) {
          return ;
    }
    // When the control entry is absent, no manifest field is read. _bIsValid then keeps its
    // initial false, and the constructor returns at the validity check, leaving _sType, the verify
    // path and the credentials provider null.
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
           // The display name follows a fallback chain keyed by the JVM default language:
           // display_<lang> first, then display_zh_CN for "zh", then plain display. Example:
           // default language "zh" with only display_zh_CN set gives that value, while "fr"
           // without display_fr gives display. An empty value counts as missing.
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
           // The license key must be present. getProperty returns null for a missing key, and
           // calling equalsIgnoreCase on null throws NullPointerException out of the constructor.
           // Only "yes", in any case, turns the flag on.
           if (sLicense.equalsIgnoreCase("yes") == true) {
               _bLicense = true;
           } else {
               _bLicense = false;
           }
           //flag if eula required, defaults to no
           String sShowEULA = propPatchControl.getProperty("showEULA","no");
           // The default "no" has length 2, so it reaches the else branch and leaves _bShowEULA
           // false. Only "yes" or "true", in any case, set it, and a one-character value leaves
           // the field at its initial false.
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
              // new Boolean(String) yields true only for "true" ignoring case, so
              // clearPatchList=yes leaves the flag false.
              _bClearPatchList = new Boolean(sTempClear).booleanValue();
           }
           //get the list of builds this patch works with.
           String sWorksWith = propPatchControl.getProperty("worksWith");
           // The worksWith key is required, because StringTokenizer throws NullPointerException
           // for a null string. Entries are split on semicolons only: "4.0.1;4.0.2" gives two
           // entries, which canPatch and worksWith compare with the installed version.
           token = new StringTokenizer(sWorksWith, ";");
           String sDeliminator = propPatchControl.getProperty("delimiter");
           String patchForPlatform = propPatchControl.getProperty("platform");
           if(patchForPlatform!=null){
                _sPlatform = patchForPlatform;
           }else{
                _sPlatform = "ALL";
           }

           // An empty delimiter value is ignored, keeping ":"; any other value replaces the
           // separator used by every do* handler and by dsVersion market entries.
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
           // Each name listed in variables is itself a property key, and its value becomes the
           // replacement text used by expandCommandLine. Example: variables=+APP+;+PORT+ with
           // +APP+=web and +PORT+=8080 gives {+APP+=web, +PORT+=8080}. Every listed name needs a
           // value, because Hashtable.put throws NullPointerException for a null value.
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
           // Locales are only recorded here. On non-Windows targets, canPatch later requires at
           // least one of them to match a locale reported by the OS.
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
                 // A requires value is split on semicolons into _vRequirements. Each entry may be
                 // an OR list joined by "|" and may carry a "market:" prefix; requirementsMet
                 // handles both. An empty value is treated like a missing key, leaving
                 // _vRequirements null.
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

           // The platform key decides validity. For example, "Linux64Only" on a Windows target
           // makes the engine invalid, and the constructor stops below without reading any config
           // file.
           if(verifyPlatform(_sPlatform)){
                _bIsValid = true;
           }else{
                _bIsValid = false;
           }

           // Only "required", in any case, sets _bAuthRequired. A missing key or "none" clears it,
           // and any other value leaves the initial false.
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

        // The type key is required. A language pack is checked against amber.properties and every
        // other type against DSCommon.properties; canPatch, requirementsMet and updateConfigFiles
        // all reuse this choice.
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
         // The installed version comes from build.properties through getVersionFromBuildProperty.
         // It becomes the starting amber version for language packs, or the version that fc_patch
         // checks compare against.
         _sBuildVersion = getVersionFromBuildProperty(_sBuildPropertyFile);
         _pfw = new PropertyFileWrapper();
        _pfw.load(_sVerifyPropertiesFile);
        
        if ( _sType.equals("falcon_lang_pack")){
         _sAmberVersion = _sBuildVersion;        
           // For a language pack the verify file must define lang_pack, since a null list makes
           // the tokenizer throw. The version_<langTag> value gives the version of this language
           // already installed, or null if there is none.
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
        // market and marketName each default to "XRX" independently when missing; performPatch and
        // requirementsMet accept a market token matching either.
        _sMarket = _pfwMarket.getValue("market");
        if(_sMarket==null){
        	_sMarket = "XRX";          
        }
        
        _sMarketName = _pfwMarket.getValue("marketName");
        if(_sMarketName==null){
        	_sMarketName = "XRX";
        	
        } 
        
        // The provider is created only for a valid engine; doPost and setCredentialsProvider rely
        // on it being non-null.
        credentialsProvider = new BasicCredentialsProvider();     
        // Derived from the constructor argument in the same way as the web application root, by
        // locating ScanServices.jar under tomcat/webapps.
        scanServicesRoot = getScanServicesRootFromHome(sFalconRoot);
    }

    // builds the version string major.minor.maint.level.build from the build property file
    private String getVersionFromBuildProperty(String sBuildPropertyFile) throws IOException {
        // Joins major, minor, maint, level and build with dots: major=4, minor=0, maint=1,
        // level=0, build=12 gives "4.0.1.0.12". A missing key contributes the text "null". As a
        // side effect, _pfwBuild keeps the loaded wrapper.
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
    
     /**
      * Runs three checks and returns false at the first one that fails. First, do the server's
      * installed language packs accept the pack version? Second, does worksWith name the installed
      * version? Third, when the manifest lists locales on a non-Windows target, does the OS offer
      * one of them? fc_patch passes the first check unchecked, and other types fail it. The call
      * opens a new log file and records _sEffectivePack and _sEffectiveServer. For a language pack
      * with an 8-character version it also appends ".C1" to _sManifestVersion permanently.
      */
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
                 // The verify file is read again so that a language pack installed since
                 // construction is seen. If loading fails, the lists built by the constructor stay
                 // in use.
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
            // An 8-character pack version gets the suffix ".C1", so substring(8) below yields that
            // suffix. The field stays changed; its length is then 11, so a second call does not
            // add the suffix again, and getJarVersion and updateConfigFiles see the longer value.
            if (_sManifestVersion.length() == 8){
                _sManifestVersion = _sManifestVersion + ".C1";
            }

            
            vwPack = new VersionWrapper(_sManifestVersion, _sType);
            logMessage("PatchEngineImpl.canPatch: vwPack >"+vwPack+"<");   
                     String sVerTest = null;
            while (eEnum.hasMoreElements()){
                // With 8-character checking, each server entry keeps its first 8 characters and
                // takes the pack's suffix, so entry "20150601.A3" becomes "20150601.C1". Entries
                // shorter than the check length make substring throw, and this method does not
                // catch that exception.
                if(_iCheckingVerBitLength == 8){
                    String sServerFiveCheck = (String) eEnum.nextElement();
                    sServerFiveCheck = sServerFiveCheck.substring(0, 8);
                    String sPackFiveCheck = _sManifestVersion.substring(8);
                    sVerTest = sServerFiveCheck+sPackFiveCheck;
                 } else {
                    // With 11-character checking, the server entry is only cut, so "4.0.1.0.123.X"
                    // becomes "4.0.1.0.123" and is compared with the full pack version.
                    sVerTest = ((String)eEnum.nextElement()).substring(0, _iCheckingVerBitLength);
                 }
                 logMessage("PatchEngineImpl.canPatch: sTestPack >"+sVerTest+"<");
                      vwServer = new VersionWrapper(sVerTest, _sType);
                      logMessage("PatchEngineImpl.canPatch: vwServer >"+vwServer+"<");                     
                      // The first entry that VersionWrapper.compatible accepts becomes
                      // _sEffectivePack and ends the loop. An empty lang_pack list leaves bDebug
                      // false.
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
            // fc_patch packs skip the first check. Any type other than falcon_lang_pack and
            // fc_patch leaves bDebug false and is rejected just below.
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
                 // For language packs, amber_version replaces the build version as the installed
                 // version. If the file fails to load, the value from the constructor is kept.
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

        // Each worksWith entry is compared with the installed version over the first
        // _iCheckingVerBitLength characters through VersionWrapper.equal, and the first match
        // becomes _sEffectiveServer. An empty list leaves bDebug false, and the pack is rejected.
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
                // fc_patch packs compare worksWith against the build.properties version read by
                // the constructor, with the same first-match rule.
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
         // Locales count only when the manifest had a locales key, and Windows targets pass
         // without the OS being asked.
         if( !_bHasLocales ){
             logMessage("PatchEngineImpl.canPatch: are locales involved? - no!");
         }else{
            logMessage("PatchEngineImpl.canPatch: are locales involved? - yes! so lets check");

         if(feTargetEnv.isWindows()){
             logMessage("PatchEngineImpl.canPatch: windows - no need to check locales!");
         }else{

                  // A failure to list the OS locales rejects the pack, so a target whose temp
                  // directory is not writable cannot take a locale-bound pack.
                  if(!gatherOSLocales()){
                     logMessage("PatchEngineImpl.canPatch: the gather of os locales failed");
                            return false;
                  }

                  boolean bFound = false;

                   // Each manifest locale is compared, ignoring case, with every OS locale, and
                   // the first match ends both loops. Example: manifest "ja_JP.UTF-8;en_US.UTF-8"
                   // against OS output containing "en_us.utf-8" passes on the second manifest
                   // entry.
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

  

	
	/**
	 * Fills _vOSLocales with the lowercased lines printed by locale -a and returns true; Windows
	 * targets return true without touching the vector. The method writes a one-line shell script
	 * into the temp directory, runs it through ProcessRunner with output redirected to
	 * oslocales.txt there, waits for the process, and reads the file. It returns false when the
	 * temp directory is not writable, when a stale output file cannot be deleted, or when the
	 * output file cannot be opened. A failure while writing the script is ignored here.
	 */
	private boolean gatherOSLocales()
	{
		//For Windows we ignore the locales
		if (feTargetEnv.isWindows()) {
			return true;
		}
		
		//Confirm we can write to temp
		File checkFile = new File(_sTempDir);
		if (checkFile.canWrite() == false) {
			logMessage("PatchEngineImpl.gatherOSLocales: can not write to the temp dir >" + _sTempDir + "<");
			return false;
		}

		String sTempFileTail = "oslocales.txt";
		String sTempFile = _sTempDir + File.separator + sTempFileTail;
		File fTempFile = new File(sTempFile);
	
		if (fTempFile.exists())	{
			logMessage("PatchEngineImpl.gatherOSLocales: temp output file exists - delete");
			// A collection is requested before the delete, a step this class repeats before most
			// deletes and renames. A one-second pause follows a successful delete.
			System.gc();
			if (!fTempFile.delete()) {
				logMessage("PatchEngineImpl.gatherOSLocales: temp output file delete failed");
				return false;
			}
			mySleep(1000);
		}
		
		// The > redirection is shell syntax, so the command is written into runit.sh and the
		// process started is /bin/sh with that script as its argument.
		String sOSCommand = "locale -a > " + sTempFile;
		String sCommandShellFileTail = "runit.sh";
		String sCommandShellFile = _sTempDir + File.separator + sCommandShellFileTail;
		String sCommandLine = "/bin/sh " + sCommandShellFile;

        try
        {
        	FileOutputStream fos = new FileOutputStream(sCommandShellFile);
        	OutputStreamWriter osw = new OutputStreamWriter(fos);
        	BufferedWriter bw = new BufferedWriter(osw);
        	bw.write(sOSCommand); bw.newLine();	bw.write(" "); 	bw.newLine();
			bw.flush();
			bw.close();
        }
        catch (Exception e)
        {
        }

        logMessage("PatchEngineImpl.gatherOSLocales: sCommandLine = >" + sCommandLine + "<");

        String sName = "OSLocales";

		ProcessRunner pr = new ProcessRunner(sCommandLine, null, sName, _sTempDir, _sTempDir, true, "", "");
		pr.start();

		logMessage("PatchEngineImpl.gatherOSLocales: Installer started polling");

		//This will poll the process. This will continue polling until it has either completed
		//successfully or failed.
		while (pr.isAlive()) {
			// The runner was started with start(), and this loop polls isAlive once a second until
			// it finishes. There is no timeout.
			mySleep(1000);
		}
		
		// The exit code is stored in _iReturnCode but not tested; success is judged only by
		// whether the output file can be opened.
		_iReturnCode = pr.returnCode();
		
		logMessage("PatchEngineImpl.gatherOSLocales: Installer finished polling");
		
        FileInputStream fIn = null;
        InputStreamReader fInRead = null;
        BufferedReader bInRead = null;
		boolean bEOF = false;

		String sLocale = null;
		String sTempOutput = sTempFile;

		//Read in the individual locales
		try
		{
			fIn		= new FileInputStream(sTempOutput);
			fInRead	= new InputStreamReader(fIn);
            bInRead = new BufferedReader(fInRead);
		}
		catch (Exception e)
		{
			return false;
		}

		_vOSLocales = new Vector();
		
		try {
			// Each line is lowercased before it is stored, so canPatch can match manifest locales
			// ignoring case. An IOException is treated like end of file and keeps the lines read
			// so far.
			sLocale = bInRead.readLine();
			if (sLocale == null) {
				bEOF = true;
			}
			else {
				sLocale = sLocale.toLowerCase();
			}
			
		} catch (IOException ioe) {
			bEOF = true;
		}
		
		while (bEOF == false)
		{
			_vOSLocales.add(sLocale);

			try {
				sLocale = bInRead.readLine();
				if (sLocale == null) {
					bEOF = true;
				}
				else {
					sLocale = sLocale.toLowerCase();
				}
			} catch (IOException ioe) {
				bEOF = true;
			}
		}

		try { fIn.close(); } catch (Exception e) {}

		return true;
	}


	/**
	 * Runs an external command from a run action:
	 * run<d>platform<d>database<d>reportError<d>command<d>workingDir<d>outputDir, optionally
	 * followed by runIfDefaultLocale, a success string and a failure string, where <d> is
	 * _sDeliminator. The command and both directories are expanded and root-switched before
	 * ProcessRunner gets them. Unlike most handlers, a platform or database mismatch returns
	 * false, so under errorquit such a command stops performPatch. A skipped default-locale
	 * command returns true.
	 */
	private boolean doRun(String sCommandLineDetails)
	{
		logMessage("PatchEngineImpl.doRun: " + sCommandLineDetails);
		
		String sCommandLine		= null;
		String sActualCommand	= null;
		String sPlatform		= null;
		String sDatabase		= null;
		String sRun				= null;
		String sWorkingDir		= null;
		String sOutputDir		= null;
		String sRunIfDefaultLocale = null;
		String sName			= "PatchEngine";
		String sRunNeedGood		= "false";
		String sNeedGoodInfo	= "";
		String sNeedBadInfo	= "";
		String successString	= "";
		String failureString	= "";
		boolean bCommand		= true;

		try
		{
			FalconStringTokenizer ft = new FalconStringTokenizer(sCommandLineDetails, _sDeliminator);

			if (ft != null)
			{
				sActualCommand	= ft.nextToken();
				sPlatform		= ft.nextToken();
				sDatabase		= ft.nextToken();

				//its possible this isnt there, so lets try it but not bawl if it isnt
				try
				{
					// The reportError token is optional: an empty value or a read failure gives
					// "errorcontinue". The value stays in the shared field, and performPatch tests
					// it after this action returns.
					reportError	= ft.nextToken();
					//a blank value falls back to the default
					if(reportError.equals(""))
							reportError = "errorcontinue";
				}
				catch (Exception e)
				{
					reportError = "errorcontinue";
				}

				sRun			= ft.nextToken();
				sWorkingDir		= ft.nextToken();
				sOutputDir		= ft.nextToken();
				
				try
				{
					// runIfDefaultLocale defaults to "false"; only "true", in any case, activates
					// the default-locale gate below.
					sRunIfDefaultLocale	= ft.nextToken();
					//a blank value falls back to the default
					if(sRunIfDefaultLocale.equals(""))
						sRunIfDefaultLocale = "false";
				}
				catch (Exception e)
				{
					sRunIfDefaultLocale = "false";
				}

				//its possible this isnt there, so lets try it but not bawl if it isnt
				try
				{
					// The success and failure strings default to empty. When both stay empty, the
					// runner's flags are never consulted and the action returns true once the
					// process ends.
					successString	= ft.nextToken();
				}
				catch (Exception e)
				{
					successString = "";
				}

				//its possible this isnt there, so lets try it but not bawl if it isnt
				try
				{
					failureString	= ft.nextToken();
				}
				catch (Exception e)
				{
					failureString = "";
				}
				
				logMessage("PatchEngineImpl.doRun sCommand    = >" + sActualCommand + "<");
				logMessage("PatchEngineImpl.doRun sPlatform   = >" + sPlatform + "<");
				logMessage("PatchEngineImpl.doRun sDatabase = >" + sDatabase + "<");
				logMessage("PatchEngineImpl.doRun reportError = >" + reportError + "<");
				logMessage("PatchEngineImpl.doRun sRun        = >" + sRun + "<");
				logMessage("PatchEngineImpl.doRun sWorkingDir = >" + sWorkingDir + "<");
				logMessage("PatchEngineImpl.doRun sOutputDir  = >" + sOutputDir + "<");
				logMessage("PatchEngineImpl.doRun sRunIfDefaultLocale = >" + sRunIfDefaultLocale + "<");
				logMessage("PatchEngineImpl.doRun successString  = >" + successString + "<");
				logMessage("PatchEngineImpl.doRun failureString  = >" + failureString + "<");

				// ************************************************************************************************
				// Once we exit this test, we'll know everything we need to about this particular command, with the 
				// exception of the command line itself. This will have tokens which will be expanded. This is 
				// designed so that we get to check whether a command should be issued at all, and if not, we don't 
				// bother looking for the full details.
				// ************************************************************************************************

				if (verifyPlatform(sPlatform))
				{
					logMessage("PatchEngineImpl.doRun passed platform check");

					bCommand = true;
					
					if (bCommand == true)
					{
						// The database token must equal "ALL" or the target's database type
						// exactly, case included.
						bCommand = verifyDatabase(sDatabase);
						if (bCommand == true) {
							logMessage("PatchEngineImpl.doRun passed database check");
						}
					}

					if (bCommand == true)
					{
						// The gate applies only when the pack has a non-empty language tag. The
						// command then runs only if locale_default in amber.properties equals the
						// tag ignoring case; a missing, empty or unreadable value counts as "en".
						// Example: tag "de" on a server whose locale_default is "en" skips the
						// command and reports success.
						if ((sRunIfDefaultLocale != null) && (sRunIfDefaultLocale.equalsIgnoreCase("true"))){
							
							// only doRun if sStieDefaultLocale(ie. locale_default in amber.properties)==sLanguageTag(ie. filelanguagetag=en)
							logMessage("PatchEngineImpl.doRun: RunIfDefaultLocale is true");
							
							if (_sLanguageTag != null && _sLanguageTag.length() > 0) {
								logMessage("PatchEngineImpl.doRun: _sLanguageTag is " + _sLanguageTag);
								
								String sStieDefaultLocale = "en";
								try {
									String stie_amber_file = _sFalconHome + File.separator + "config" + File.separator + "amber.properties";
									PropertyFileWrapper pfw = new PropertyFileWrapper();
									pfw.load(stie_amber_file);
									sStieDefaultLocale = pfw.getValue("locale_default");
									
								} catch (Exception e) {
									sStieDefaultLocale = "en";
									logMessage("PatchEngineImpl.doRun: get sStieDefaultLocale met exception:"+e.getMessage()+". Assume sStieDefaultLocale="+sStieDefaultLocale);
								}
								
								if (sStieDefaultLocale != null && sStieDefaultLocale.length() > 0) {
								} else {
									sStieDefaultLocale = "en";
								}
								
								if (sStieDefaultLocale.equalsIgnoreCase(_sLanguageTag)){
									//match, will run doRun command
								}else{
									logMessage("PatchEngineImpl.doRun: sStieDefaultLocale="+sStieDefaultLocale+" _sLanguageTag="+_sLanguageTag+" NOT match, skip run the doRun command.");

									//skip this command, process next command
									bCommand = true;
									return bCommand; 
								}
							}
						}

						// ********************************************************************************************
						// Let's get the rest of the information required for this command. and expand it.
						// ********************************************************************************************
						sCommandLine = expandCommandLine(sRun);
						sWorkingDir = expandCommandLine(sWorkingDir);
						sOutputDir = expandCommandLine(sOutputDir);

						// With root switching on, each of the three values that contains "tomcat"
						// has the current root name replaced by the target name.
						if (_bSwitchFalconRoot == true)
						{
							sCommandLine = parseFalconRoot(sCommandLine, _sCurrentFalconRoot, _sTargetFalconRoot);
						}
						
						if (_bSwitchFalconRoot == true)
						{
							sWorkingDir = parseFalconRoot(sWorkingDir, _sCurrentFalconRoot, _sTargetFalconRoot);
						}
						
						if (_bSwitchFalconRoot == true)
						{
							sOutputDir = parseFalconRoot(sOutputDir, _sCurrentFalconRoot, _sTargetFalconRoot);
						}
						//Run the expanded command
						ProcessRunner pr = new ProcessRunner(sCommandLine, null, sName, sOutputDir, sWorkingDir, true, successString, failureString);

						//run() executes the process on the current thread.
						pr.run();

						// Polling continues while the runner reports itself alive, sleeping a
						// quarter second per round, with no timeout.
						boolean bLoop = true;
		
						while (bLoop == true)
						{
							//This will poll the process.
							//This will continue until the process is complete.
							if (pr.isAlive() == false)
							{
								bLoop = false;
							}
							else
							{
								mySleep(250);
							}
						}
						
						// If success string is not empty and the patch engine runner has registered success, then return true
						if ((successString != null) && (! successString.equals("")) && (pr._runCmdSuccess.equals("RUN_COMMAND_SUCCESSFUL")))
						{
							// A configured success string is tested first, so if the runner
							// flagged both success and failure, success would win.
							logMessage("PatchEngineImpl.doRun successful, hence returning true.");
							return true;
						}
						
						// If failure string is not empty and the patch engine runner has registered failure, then return false
						if ((failureString != null) && (! failureString.equals("")) && (pr._runCmdFailure.equals("RUN_COMMAND_FAILED")))
						{
							logMessage("PatchEngineImpl.doRun failed, hence returning false.");
							return false;
						}
						
						// When neither configured string produced its flag, the action counts as
						// success.
						logMessage("PatchEngineImpl.doRun unknown state, hence returning true.");
						return true;
					}
					else
					{
						logMessage("PatchEngineImpl.doRun return false, database check failed.");
						return false;
					}
				}
				else
				{
					logMessage("PatchEngineImpl.doRun return false, platform check failed.");
					return false;
				}
			}
			else
			{
				//We failed to locate the tokenizer.. this should never happen.
				logMessage("PatchEngineImpl.doRun return false, failed to retrieve the command.");
				return false;
			}
		}
		catch (Exception e)
		{
			// Any exception, including a missing mandatory token, makes the action fail. The
			// message is only logged, not added to the patch error text.
			logMessage("PatchEngineImpl.doRun: caught an exception = >" + e.getMessage() + "<");
			return false;
		}
	}


	/**
	 * This will parse a commmand line. If the command line refers to tomcat, every
	 * occurrence of the current falcon root is replaced by the target falcon root.
	 * An empty or "/" target root becomes "ROOT".
	 * @param sCommandLine
	 * @param sCurrentFalconRoot
	 * @param sTargetFalconRoot
	 */
	private String parseFalconRoot(String sCommandLine, String sCurrentFalconRoot, String sTargetFalconRoot)
	{
		// Example: current root "xcm", target "/" and command
		// "/opt/h/tomcat/webapps/xcm/WEB-INF/x.sh". The target becomes "ROOT" and every "xcm" in
		// the line is replaced, giving "/opt/h/tomcat/webapps/ROOT/WEB-INF/x.sh". The replacement
		// is plain text, so the current name is swapped wherever it appears in the line, not only
		// in the webapps segment.
		if (
				(sTargetFalconRoot.equals("")) ||
				(sTargetFalconRoot.equals("/")) ) {
			sTargetFalconRoot = "ROOT";
		}
		
		// Lines without "tomcat" are returned unchanged, so paths outside the web server tree keep
		// the current root name.
		if (sCommandLine.indexOf("tomcat") != -1)
		{
			logMessage("PatchEngineImpl.parseFalconRoot: parsing >" + sCommandLine + "< to replace >" + sCurrentFalconRoot + "< with >" + sTargetFalconRoot + "<");
			sCommandLine = replaceString(sCommandLine, sCurrentFalconRoot, sTargetFalconRoot);
			logMessage("PatchEngineImpl.parseFalconRoot: parsed >" + sCommandLine + "<");
			
		}

		return sCommandLine;
	}	


	private String expandCommandLine(String sCommandLine)
	{
		// Full expansion: manifest variables first, then the built-in tokens, then backslash
		// conversion when no variable matched.
		return expandCommandLine (sCommandLine, false);
	}


	public void setParseFalconRoot(boolean b)
	{
		// Turning this on makes run, copy, move, delete, mkdir, backup, extract and applyXSLT
		// actions rewrite their paths from the current root to the target root. The run actions
		// built by updateUserGroupForFile pass through doRun and are rewritten in the same way.
		_bSwitchFalconRoot = b;
	}


	public boolean getParseFalconRoot()
	{
		return _bSwitchFalconRoot;
	}	

	
	private String expandCommandLine(String sCommandLine, boolean replaceTargetRoot)
	{
		//Now we need to go through the command line and find all of the tokens, and replace them
		//with the appropriate replacements!
		String sToken		= null;
		// Expansion has two stages. First, every manifest variable found in the string is replaced
		// by its value. The Hashtable's key order is unspecified, so one variable's value should
		// not contain another variable's name. When replaceTargetRoot is true the result is
		// returned after this stage, leaving +DSH+, +DSR+, +DSLOCALE+, +SSR+ and backslashes
		// untouched; doReplaceLineToFile uses this for its "exact" option. Otherwise the built-in
		// tokens are replaced, and if no variable matched, every backslash becomes a forward
		// slash.
		String sTokenData	= null;
		// A manifest without a variables key leaves _htVariables null; the enumeration of an empty
		// table stands in, so the loop does nothing.
		Enumeration eKeys = (_htVariables != null) ? _htVariables.keys() : new Hashtable().keys();
		
		boolean bChanged = false;
		
		logMessage("PatchEngineImpl.expandCommandLine: start");
		logMessage("PatchEngineImpl.expandCommandLine: sCommandLine      = >" + sCommandLine + "<");
	
		while (eKeys.hasMoreElements()) {
			//Go through the built in replacable variables
			sToken		= (String)eKeys.nextElement();
			if (sCommandLine.indexOf(sToken) == -1) {
				//The token was NOT found. Lets check the next one!
			}
			else
			{
				//The token was found. Lets replace it with whatever the hashtable points to!
				sTokenData = (String)_htVariables.get(sToken);
				sCommandLine = replaceString(sCommandLine, sToken, sTokenData);
				bChanged = true;
			}
		}
		
		logMessage("PatchEngineImpl.expandCommandLine: sCommandLine (aft expand var) = >" + sCommandLine + "<");
	
		if (replaceTargetRoot == true)
		{
			return sCommandLine;
		}
	
		// +DSH+ is the home directory given to the constructor, +DSR+ the static web application
		// root name, +DSLOCALE+ the JVM default locale such as "en_US", and +SSR+ the scan
		// services root found at construction.
		if (sCommandLine.indexOf("+DSH+") != -1) {
			sCommandLine = replaceString(sCommandLine, "+DSH+", _sFalconHome);
			logMessage("PatchEngineImpl.expandCommandLine: sCommandLine (aft expand DSH) = >" + sCommandLine + "<");
		}

		if (sCommandLine.indexOf("+DSR+") != -1) {
			sCommandLine = replaceString(sCommandLine, "+DSR+", FalconPatchConstants.FALCON_ROOT);
			logMessage("PatchEngineImpl.expandCommandLine: sCommandLine (aft expand DSR) = >" + sCommandLine + "<");
		}
		
		if (sCommandLine.indexOf("+DSLOCALE+") != -1) {
			sCommandLine = replaceString(sCommandLine, "+DSLOCALE+", Locale.getDefault().toString());
			logMessage("PatchEngineImpl.expandCommandLine: sCommandLine (aft expand DSLOCALE) = >" + sCommandLine + "<");
		}
		
		if (sCommandLine.indexOf("+SSR+") != -1) {
			sCommandLine = replaceString(sCommandLine, "+SSR+", scanServicesRoot);
			logMessage("PatchEngineImpl.expandCommandLine: sCommandLine (aft expand SSR) = >" + sCommandLine + "<");
		}

		// Example: with home "C:\X" and no matching variable, "+DSH+\config" becomes "C:\X\config"
		// and then "C:/X/config". Had any variable matched, the backslashes would stay.
		if (bChanged == false) {
			//No variable was expanded: switch all \ to /.
			sCommandLine = sCommandLine.replace('\\', '/');
		}

		logMessage("PatchEngineImpl.expandCommandLine: sCommandLine (aft expand slash)= >" + sCommandLine + "<");
		logMessage("PatchEngineImpl.expandCommandLine: end of line");
		
		return sCommandLine;
	}

	
	private void setFalconRootFromHome(String sHome)
	{
		// Finds the web application root name by searching <home>/tomcat/webapps for
		// avalon-elfbase.jar and taking the name of the directory three levels above it. Example:
		// .../webapps/xcm/WEB-INF/lib/avalon-elfbase.jar gives lib, then WEB-INF, then xcm. If
		// there is no match the name is "xcm". The static root, the current root and the target
		// root all get the same value, so root switching changes nothing until a caller sets
		// another target. If the search throws, all three keep their previous values.
		String sToken = sHome + File.separator + "tomcat" + File.separator + "webapps";

		try 
		{
			File fToken = findFile(sToken, "avalon-elfbase.jar");
				
			String sFalconRoot = "";

			if ( fToken == null || !fToken.exists() )
			{
				sFalconRoot = "xcm";
			}
			else
			{
				sFalconRoot = fToken.getParentFile().getParentFile().getParentFile().getName();
			}
				
			setFalconRoot(sFalconRoot);
			setCurrentFalconRoot(sFalconRoot);
			setTargetFalconRoot(sFalconRoot);
		} 
		catch (Exception e) 
		{
			logMessage("PatchEngineImpl.setFalconRootFromHome: No file found");
		}
    }


	private String getScanServicesRootFromHome(String sHome) 
	{
		// Same search as setFalconRootFromHome, but for ScanServices.jar, and "ScanServices" when
		// the jar is absent. If the search throws, the empty string is returned and +SSR+ expands
		// to nothing.
		String sToken = sHome + File.separator + "tomcat" + File.separator + "webapps";
		String sScanServicesRoot = "";

		try 
		{
			File fToken = findFile(sToken, "ScanServices.jar"); //$NON-NLS-1$
			if ( fToken == null || !fToken.exists() ) 
			{
				sScanServicesRoot = "ScanServices";
			}
			else 
			{
				sScanServicesRoot = fToken.getParentFile().getParentFile().getParentFile().getName();
			}
		}
		catch (Exception e) 
		{
			logMessage("PatchEngineImpl.setScanServicesRootFromHome: No file found");
		}

		return sScanServicesRoot;
	}

	
	public static File findFile(String sRootDirectory, String sFileName)
	{
		// Depth-first search that returns the first path whose last name component equals
		// sFileName ignoring case, directories included, or null when none does. Siblings are
		// visited in the order File.list returns them, which is not guaranteed, so with two
		// matching jars either may be found. A directory that cannot be listed makes list() return
		// null and the loop throw; both callers catch that.
		File dir = new File(sRootDirectory);
	 
		if (sFileName.equalsIgnoreCase(dir.getName()))
		{
			return dir;
		}
	 
		if (dir.isDirectory()) 
		{
			for (String aFile : dir.list()) 
			{
				File dirReturned = findFile(sRootDirectory + File.separator + aFile, sFileName);
						
				if (dirReturned != null) 
				{
					return dirReturned;
				}
			}
		}
	 
		return null;
	}

	
	private static String replaceString(String sIn, String sFrom, String sTo)
	{
		// Replaces every occurrence of sFrom, scanning left to right and resuming after the
		// inserted text, so a replacement that contains sFrom is not expanded again. Examples:
		// ("a+X+b+X+", "+X+", "1") gives "a1b1", and ("ab", "a", "aa") gives "aab". sFrom must be
		// non-empty and sTo non-null; with an empty sFrom the search keeps matching and the loop
		// does not end.
		String sOut		= sIn;
		String sStart	= null;
		String sEnd		= null;

		int iIndex		= sOut.indexOf(sFrom);
		int iLenFrom	= sFrom.length();
		int iLenTo		= sTo.length();

        while (iIndex != -1)
        {
            sStart	= sOut.substring(0, iIndex);
            sEnd	= sOut.substring(iIndex + iLenFrom);

            sOut = sStart + sTo + sEnd;

            iIndex = sOut.indexOf(sFrom, iIndex+iLenTo);
        }

		return sOut;
	}	

	
	//Code to tokenise a string - given a particular deliminator
	private StringTokenizer tokenAction(String sString)
	{
		StringTokenizer st = null;
		// StringTokenizer treats each character of _sDeliminator as a separate delimiter and drops
		// empty fields, so "a::b" yields two tokens.
		st = new StringTokenizer(sString, _sDeliminator);
		return st;
	}


	//this will check if a particular platform is supported.
	//If the platform string matches none of the known choices for this system
	//then we will fail.
	private boolean verifyPlatform(String sPlatformInfo)
	{
		//ALL runs on every platform.
		if (sPlatformInfo.equalsIgnoreCase("ALL"))
			return true;
		
		// Platform tokens are compared ignoring case, and the Windows token is "Window", without
		// an s. The *Only tokens test the OS architecture and the *JDK tokens the JRE
		// architecture. On a 64-bit Windows OS with a 32-bit JRE, Win64Only and Win32JDK pass,
		// while Win32Only and Win64JDK fail. Any other token, including the text "null", fails.
		if (sPlatformInfo.equalsIgnoreCase("Window") && feTargetEnv.isWindows())
			return true;
		
		if (sPlatformInfo.equalsIgnoreCase("Win32Only") && feTargetEnv.isWindows() && "32".equals(_sOSArchitecture))
			return true;
		
		if (sPlatformInfo.equalsIgnoreCase("Win64Only") && feTargetEnv.isWindows() && "64".equals(_sOSArchitecture))
			return true;
		
		if (sPlatformInfo.equalsIgnoreCase("Win32JDK") && feTargetEnv.isWindows() && "32".equals(_sJDKArchitecture))
			return true;
		
		if (sPlatformInfo.equalsIgnoreCase("Win64JDK") && feTargetEnv.isWindows() && "64".equals(_sJDKArchitecture))
			return true;

		if (sPlatformInfo.equalsIgnoreCase("Linux") && feTargetEnv.isLinux())
			return true;
		
		if (sPlatformInfo.equalsIgnoreCase("Linux32Only") && feTargetEnv.isLinux() && "32".equals(_sOSArchitecture))
			return true;
		
		if (sPlatformInfo.equalsIgnoreCase("Linux64Only") && feTargetEnv.isLinux() && "64".equals(_sOSArchitecture))
			return true;

		if (sPlatformInfo.equalsIgnoreCase("Linux32JDK") && feTargetEnv.isLinux() && "32".equals(_sJDKArchitecture))
			return true;
		
		if (sPlatformInfo.equalsIgnoreCase("Linux64JDK") && feTargetEnv.isLinux() && "64".equals(_sJDKArchitecture))
			return true;

		return false;
	}


	private boolean verifyDatabase(String sDatabaseInfo)
	{
		logMessage("PatchEngineImpl.verifyDatabase: start");
		logMessage("PatchEngineImpl.verifyDatabase: sDatabase         = >" + sDatabaseInfo + "<");
		logMessage("PatchEngineImpl.verifyDatabase: _sCurrentDatabase = >" + feTargetEnv.getsDatabasetype() + "<");

		// The comparison is case-sensitive: the token must be exactly "ALL" or equal the database
		// type reported by FalconEnv. setCurrentDatabase has no effect here.
		if (sDatabaseInfo.equals("ALL"))
			return true;
		
		if (sDatabaseInfo.equals(feTargetEnv.getsDatabasetype()))
			return true;

		return false;
	}


	private static void mySleep(int iPeriod)
	{
		// Interruptions are swallowed, so interrupting the patch thread does not cut a pause
		// short, and the thread's interrupt flag ends up cleared.
		try { Thread.sleep(iPeriod); } catch (Exception e) {}
	}

	
	public static String getPatchEngineTempLogFile()
	{
		// Static: returns the path of the most recent log file from any instance, or null before
		// the first canPatch call.
		return _sPatchEngineTempLogFile;
	}

	
	public boolean getShowEULA()
	{
		return _bShowEULA;
	}

	
	public String getJarLocation()
	{
		return _sPatchJar;
	}

	
	public String getDisplay()
	{
		return _sDisplay;
	}


	private boolean setupLogfile()
	{
		try
		{
			// Creates an empty temp file named dsupd_...xxx, keeps its path in the static field
			// and opens a UTF-8 writer on it; createNewFile does nothing because createTempFile
			// already made the file. deleteOnExit removes the log when the JVM exits normally, so
			// anything that wants to keep the log must copy it first. A new call replaces the
			// shared writer and path, so with several engines the newest file receives every
			// instance's messages.
			File tempLogfile = File.createTempFile("dsupd_", "xxx");
			_sPatchEngineTempLogFile = tempLogfile.getPath();
			tempLogfile.deleteOnExit();
			tempLogfile.createNewFile();
			OutputStream os = new FileOutputStream(tempLogfile);
			_bwPatchEngineLog = new BufferedWriter(new OutputStreamWriter(os, "UTF8"));
			return true;
		}
		catch (Exception e)
		{
			System.out.println("PatchEngineImpl.setupLogfile: Can't setup logfile " + _sPatchEngineTempLogFile +
			" because of this exception: " + e.getMessage());
			return false;
		}
	}

	
	private void shutdownLogfile()
	{
		// Flushes and closes the shared writer. Later messages reach only the logger until
		// setupLogfile runs again.
		if (_bwPatchEngineLog != null)
		{
			try
			{
				_bwPatchEngineLog.flush();
				_bwPatchEngineLog.close();
			}
			catch (Exception e) { }
			
			_bwPatchEngineLog = null;
		}
	}

	
	protected void logMessage(String sString)
	{
		logger.log(Level.INFO, sString);
		// The writer is static, so messages from every instance land in the same file. A write
		// failure is reported on stdout and to the logger but does not close the writer.
		if (_bwPatchEngineLog != null)
		{
			try
			{
				_bwPatchEngineLog.write(sString);
				_bwPatchEngineLog.newLine();
			}
			catch (Exception e)
			{
				System.out.println("PatchEngineImpl.logMessage: error writing to log file. Exception:" + e.getMessage());
				logger.log(Level.SEVERE, e.getMessage());
			}
		}
	}

	
	public boolean worksWith(String sVersion)
	{
		// Exact, case-sensitive membership test against the manifest's worksWith entries. Unlike
		// canPatch, there is no prefix comparison, so "4.0.1" does not match an entry
		// "4.0.1.0.12".
		boolean bFound = false;
		Enumeration eEnum = _vWorksWith.elements();
		
		while (eEnum.hasMoreElements())
		{
			String sThisVersion = (String)eEnum.nextElement();
			if (sThisVersion.equals(sVersion))
			{
				bFound = true;
				break;
			}
		}
		
		return bFound;
	}


	public boolean performPatch(String sVersion) throws IOException {
		worksWith(sVersion);
		// Replays the control entry as a script, reading raw lines so that order and repeated keys
		// matter. A line starting with $$ defines a macro, and a dsVersion= line decides whether
		// the following cmd= lines apply. Each applicable cmd= line first ensures that
		// +DSH+/backup exists and then runs its action. The method returns false only when that
		// directory cannot be made, when a macro call has the wrong argument count, or when an
		// action fails while reportError is "errorquit". Otherwise it returns true, including when
		// the entry is missing.
		logMessage("PatchEngineImpl.performPatch - start");

		JarFile jarFile = new JarFile(_sPatchJar);
		ZipEntry entry = jarFile.getEntry(_propertyFile);
		boolean bVersionMatch = false;

		if (entry != null) {
			InputStream inputStream = jarFile.getInputStream(entry);
			if (inputStream != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				String	sLine	= null;
				boolean	bDone	= false;

				try {
					// An IOException on a read is treated as the end of the script, so the
					// remaining lines are not run and the method still returns true.
					sLine = reader.readLine();
					if (sLine == null) {
						bDone = true;
					}
				} catch (IOException ioe) {
					bDone = true;
				}

				while (!bDone) {
					if (!sLine.equals("")) {
						if (sLine.startsWith("$$") && !sLine.contains("MACRO_END")) {
							// Macro definition "$$...=name(args)$$", its commands follow up to "$$MACRO_END$$".
							ArrayList commands = null;
							String sArguments = null;
							// Example: "$$MACRO=copyTwo(A,B)$$" gives sMacro "copyTwo(A,B)", the
							// text after the first "=" up to, but not including, the final two
							// characters. The name is the part before "(", and a later definition
							// with the same name replaces the earlier one.
							String sMacro = sLine.substring(sLine.indexOf("=") + 1, sLine.lastIndexOf("$") - 1);
							int iOpen = sMacro.indexOf("(");
							// An empty list "()" leaves sArguments null; otherwise the text
							// between the parentheses, such as "A,B", is handed to MacroDefinition
							// as it is.
							if (!sMacro.substring(iOpen + 1).equals(")")) {
								sArguments = sMacro.substring(iOpen + 1, sMacro.indexOf(")"));
							}
							// Every following line up to $$MACRO_END$$ is stored as a command and
							// consumed here, so the main loop never sees it. A definition whose
							// first line is the end marker stores a null command list. A
							// definition without an end marker reaches the end of the entry, and
							// calling equals on the null line throws out of performPatch.
							String sCommandLine = reader.readLine();
							if (!sCommandLine.equals("$$MACRO_END$$")) {
								commands = new ArrayList<>();
								do {
									commands.add(sCommandLine);
									sCommandLine = reader.readLine();
								} while (!sCommandLine.equals("$$MACRO_END$$"));
							}
							MacroDefinition macroDef = new MacroDefinition();
							macroDef.addArguments(sArguments);
							macroDef.addCommands(commands);
							String sMacroName = sMacro.substring(0, sMacro.indexOf("("));
							macroMap.put(sMacroName, macroDef);
						} else {
							// The key is the text before the first "=". For dsVersion the value is
							// only the next token, so a value containing "=" would be cut short,
							// while cmd values below take the whole rest of the line.
							StringTokenizer st = new StringTokenizer(sLine, "=");
							if (st != null) {
								String sKey = st.nextToken();
								// A dsVersion line resets the gate. Its value is split on "|" into
								// entries of the form version or version<delimiter>market, and the
								// gate opens when any entry matches. Example with ":" as
								// delimiter, sVersion "4.0.1" and market "XRX": "4.0.0|4.0.1:XRX"
								// fails the first entry, passes the second and opens the gate,
								// while "4.0.1:ACME" closes it. The gate governs every cmd line
								// until the next dsVersion line.
								if (sKey.equals("dsVersion")) {
									logMessage("PatchEngineImpl.performPatch - process command line - dsVersion - ");
									String sValue = st.nextToken();
									ArrayList versions = new ArrayList<>();
									if (sValue.indexOf("|") != -1) {
										String[] sParts = sValue.split("\\|");
										for (int i = 0; i < sParts.length; i++) {
											versions.add(sParts[i]);
										}
									} else {
										versions.add(sValue);
									}

									// Each entry is either "version" or "version:market".
									Iterator it = versions.iterator();
									while (it.hasNext()) {
										String sEntry = (String) it.next();
										// The version/market split uses _sDeliminator, so a pack
										// that overrides the delimiter must write its dsVersion
										// entries with the new one.
										int iDelim = sEntry.indexOf(_sDeliminator);
										if (iDelim == -1) {
											logMessage("PatchEngineImpl.performPatch - version 1.6 market check - no deliminator");
											// Without a market, the entry must be "ALL" or equal
											// sVersion exactly. A failing entry closes the gate,
											// and the next entry is tried.
											if (!sEntry.equals("ALL") && !sEntry.equals(sVersion)) {
												bVersionMatch = false;
												continue;
											}
											bVersionMatch = true;
											break;
										}
										logMessage("PatchEngineImpl.performPatch - version 1.6 market check - deliminator");
										String sEntryVersion = sEntry.substring(0, iDelim);
										logMessage("PatchEngineImpl.performPatch - version 1.6 market check - version >"
												+ sEntryVersion + "<");
										if (iDelim < sEntry.length()) {
											String sEntryMarket = sEntry.substring(iDelim + 1);
											logMessage("PatchEngineImpl.performPatch - version 1.6 market check - market >"
													+ sEntryMarket + "< sVersion=" + sVersion + " _sMarket=" + _sMarket
													+ " _sMarketName=" + _sMarketName);
											if (!sEntryVersion.equals("ALL") && !sEntryVersion.equals(sVersion)) {
												logMessage("PatchEngineImpl.performPatch - version 1.6 market check - failed version check");
												bVersionMatch = false;
												continue;
											}
											// The market part must be "ALL" or equal, case
											// included, the market code or the market name from
											// DSCommon.properties.
											if (!sEntryMarket.equals("ALL") && !sEntryMarket.equals(_sMarket) && !sEntryMarket.equals(_sMarketName)) {
												logMessage("PatchEngineImpl.performPatch - version 1.6 market check - failed market check");
												bVersionMatch = false;
												continue;
											}
											logMessage("PatchEngineImpl.performPatch - version 1.6 market check - passed both version and market checks");
											bVersionMatch = true;
											break;
										}
										logMessage("PatchEngineImpl.performPatch - version 1.6 market check - deliminator - but no string");
										bVersionMatch = true;
									}
								} else if (sKey.equals("cmd") && bVersionMatch) {
									// cmd lines run only while the last dsVersion line matched,
									// and before the first dsVersion line the gate is closed.
									logMessage("PatchEngineImpl.performPatch - process command line - cmd ");
									logMessage("PatchEngineImpl.performPatch: *** creating the backup directory under >"
											+ _sFalconHome + "<");
									// The backup directory is made with an errorquit mkdir, and an
									// existing directory counts as success. As a side effect,
									// reportError becomes "errorquit" until the action's own
									// handler reads its fourth token.
									if (!doMkDir("mkdir" + _sDeliminator + "ALL" + _sDeliminator + "ALL" + _sDeliminator + "errorquit" + _sDeliminator + "+DSH+/backup")) {
										logMessage("PatchEngineImpl.performPatch: *** failed creating backup directory under >"
												+ _sFalconHome + "<");
										return false;
									}
									// The action is everything after the first "=", trimmed, so an
									// "=" inside the action survives.
									String sAction = sLine.substring(sLine.indexOf("=") + 1).trim();
									// A macro call has the form useMacro:name(v1,v2) and is split
									// on ":" whatever _sDeliminator is, so values cannot contain a
									// colon. In each stored command, every argument name is
									// replaced as plain text by the value at the same position,
									// and the command is then run. Example: arguments A,B called
									// with (x.txt,y.txt) turn "+DSH+/A" into "+DSH+/x.txt".
									// Because the replacement is textual, an argument name must
									// not occur elsewhere in the command. An unknown macro name
									// makes get return null, and the next call throws.
									if (sAction.startsWith("useMacro")) {
										logMessage("inside useMacro check, ACTION:" + sAction);
										StringTokenizer stMacro = new StringTokenizer(sAction, ":");
										stMacro.nextToken();
										String sMacroCall = stMacro.nextToken();
										String sMacroName = sMacroCall.substring(0, sMacroCall.indexOf("("));
										MacroDefinition macroDef = new MacroDefinition();
										macroDef = macroMap.get(sMacroName);
										ArrayList argumentList = macroDef.getArgumentList();
										ArrayList commandList = macroDef.getCommandList();
										String sCallArguments = sMacroCall.substring(sMacroCall.indexOf("(") + 1, sMacroCall.indexOf(")"));

										for (String sMacroCommand : (ArrayList<String>) commandList) {
											String sMacroAction = sMacroCommand;
											logMessage("IN WHILE*****for macro: " + sMacroAction);
											Iterator itArguments = argumentList.iterator();
											StringTokenizer stValues = new StringTokenizer(sCallArguments, ",");
											// The call's value count must equal the defined
											// argument count, checked for each command. A mismatch
											// ends the whole patch with false, whatever
											// reportError says.
											if (stValues.countTokens() != argumentList.size()) {
												logMessage("PatchEngineImpl.performPatch: Mismatch in the arguments count for macro '"
														+ sMacroName + "', returning false.");
												return false;
											}
											// Substitute each argument name with the value given in the call.
											while (itArguments.hasNext()) {
												sMacroAction = replaceString(sMacroAction, (String) itArguments.next(),
														stValues.nextToken());
											}
											// A failing macro command stops the patch only when
											// that command's own reportError token is errorquit;
											// otherwise the next command runs.
											if (!checkAction(sMacroAction) && reportError.equalsIgnoreCase("errorquit")) {
												return false;
											}
										}
									} else if (_sInstallType.equals("ServerInstall")) {
										logMessage("ACTION: " + sAction);
										if (!checkAction(sAction) && reportError.equalsIgnoreCase("errorquit")) {
											return false;
										}
									}
								}
							}
						}
					}
					try {
						sLine = reader.readLine();
						if (sLine == null) {
							bDone = true;
						}
					} catch (IOException ioe) {
						bDone = true;
					}
				}
				try {
					inputStream.close();
				} catch (Exception e) {}
			}
		}
		// The log file is closed before the last message, which therefore reaches only the logger.
		shutdownLogfile();
		logMessage("PatchEngineImpl.performPatch - end of line");
		return true;
	}


	private boolean checkAction(String action) {
		// Dispatches on the action's leading text, testing prefixes in the order shown, so the
		// first matching prefix wins: "runX..." goes to doRun, and "start" and "stop" are tested
		// last. An action matching no prefix, blank or misspelt, is logged and returns true, so it
		// never stops the patch. The result is the handler's, and the handler also leaves its
		// reportError value for performPatch.
		logMessage("PatchEngineImpl.checkAction: *** processing >" + action + "<");
		boolean bResult = true;

		if (action.startsWith("copy")) {
			bResult = doCopy(action);
		}
		else if (action.startsWith("delete")) {
			bResult = doDelete(action);
		}
		else if (action.startsWith("extract")) {
			bResult = doExtract(action);;
		}
		else if (action.startsWith("move"))  {
			bResult = doMove(action);
		}
		else if (action.startsWith("run")) {
			bResult = doRun(action);
		}
		else if (action.startsWith("backup")) {
			bResult = doBackup(action);
		}
		else if (action.startsWith("mkdir")) {
			logMessage("PatchEngineImpl.checkAction: about to call doMkDir");
			bResult = doMkDir(action);
			logMessage("PatchEngineImpl.checkAction: back from doMkDir result = >" + Boolean.toString(bResult) + "<");
		}
		else if (action.startsWith("editPropertyFile")) {
			bResult = doEditPropertyFile(action);
		}
		else if (action.startsWith("updatePropertyFile")) {
			bResult = doUpdatePropertyFile(action);
		}
		else if (action.startsWith("restorePropertyFile")) {
			bResult = doRestorePropertyFile(action);
		}
		else if (action.startsWith("addLineToFile")) {
                   	bResult = doAddLineToFile(action);
		}
		else if (action.startsWith("applyXSLT")) {
                
                	bResult = doApplyXSLT(action);
		}
		else if (action.startsWith("replaceLineToFile")) {
                	bResult = doReplaceLineToFile(action);
		}
		else if (action.startsWith("removeLineFromFile")) {
                	bResult = doRemoveLineFromFile(action);
		}
		else if (action.startsWith("post")) {
                	bResult = doPost(action); 
		}
		else if (action.startsWith("get")) {
                	bResult = doGet(action);
		}
		else if (action.startsWith("start")) {
			bResult = startService(action);
		}
		else if (action.startsWith("stop")) {
			bResult = stopService(action);
		}
		logMessage("PatchEngineImpl.checkAction: *** processed >" + action + "< with bResult=" + bResult);
		return bResult;
	}


	private boolean stopService(String sAction) {
		logMessage("PatchEngineImpl.doStopService: " + sAction); 

		FalconStringTokenizer st		= null;
		String	sCommand			= null;
		String	sPlatform			= null;
		String	sDatabase			= null;
		String	sService			= null;
		AntBuilder builder			= null;
		String target = null;
		boolean bResult			= true;
		boolean checkPortIsBinded;
		try {
			PropertyFileWrapper config = new PropertyFileWrapper();
			String fileName = _sFalconHome + File.separator + "config.properties";
			config.load(fileName);

			// build.xml file
			File buildFile = new File(_sFalconHome + File.separator + "build.xml");
			builder = new AntBuilder(buildFile);			
			
			st = new FalconStringTokenizer(sAction, _sDeliminator);
			if (st != null) {
				sCommand	= st.nextToken();
				sPlatform	= st.nextToken();
				sDatabase	= st.nextToken();

				try {
				    	reportError = st.nextToken();
					if (reportError.equals("")) {
						reportError = "errorcontinue";
					}
				} catch (Exception exc) {
			         	reportError = "errorcontinue";
				}
				sService = st.nextToken();

				logMessage("PatchEngineImpl.doStopService sCommand  = >" + sCommand   + "<");
				logMessage("PatchEngineImpl.doStopService sPlatform = >" + sPlatform  + "<");
				logMessage("PatchEngineImpl.doStopService sDatabase = >" + sDatabase  + "<");
				logMessage("PatchEngineImpl.doStopService reportError = >" + reportError + "<");
				logMessage("PatchEngineImpl.doStopService sService = >" + sService + "<");

				if (verifyPlatform(sPlatform)) {
					logMessage("PatchEngineImpl.doStopService passed platform check");
					if (verifyDatabase(sDatabase)) {
						logMessage("PatchEngineImpl.doStopService passed database check");
						
						// Check service's port is in use in order to verify service is in running.
						if (sService.equalsIgnoreCase("solr")) { 
							checkPortIsBinded = installerUtil.isPortInUse("localhost", config.getValue("com.cymelia.docushare.config.idol.searchPort"));
							target = "stop_solr";
						} else if (sService.equalsIgnoreCase("falcon")) {
							checkPortIsBinded = installerUtil.isPortInUse("localhost", config.getValue("com.cymelia.docushare.config.tomcat.port"));
							target = "stopFalcon";
						} else {
							checkPortIsBinded = true;
						}

						// If port is in use, then call service target to stop the service.
						if (checkPortIsBinded) {
							builder.runTarget(target);	
						} else {
							System.out.println(sService + " is not running.");
							bResult = false;
						}

					}

				}

			}

		} catch (Exception e) {
			logMessage("PatchEngineImpl.doStopService: caught Exception");
			logMessage("PatchEngineImpl.doStopService: " + e.getMessage());
			appendPatchErrorMsg("PatchEngineImpl.doStopService: [" + sAction + "] caught Exception = >" + e.getMessage() + "<");
			bResult = false;
		}
		return bResult;
	} 

	
	private boolean startService(String sAction) {
		logMessage("PatchEngineImpl.doStartService: " + sAction); 

		FalconStringTokenizer st		= null;
		String	sCommand			= null;
		String	sPlatform			= null;
		String	sDatabase			= null;
		String	sService			= null;
		AntBuilder builder			= null;
		String target = null;
		boolean bResult			= true;
		boolean checkPortIsBinded;
		try {
			PropertyFileWrapper config = new PropertyFileWrapper();
			String fileName = _sFalconHome + File.separator + "config.properties";
			config.load(fileName);

			// build.xml file
			File buildFile = new File(_sFalconHome + File.separator + "build.xml");
			builder = new AntBuilder(buildFile);			
			
			st = new FalconStringTokenizer(sAction, _sDeliminator);
			if (st != null) {
				sCommand	= st.nextToken();
				sPlatform	= st.nextToken();
				sDatabase	= st.nextToken();

				try {
				    	reportError = st.nextToken();
					if (reportError.equals("")) {
						reportError = "errorcontinue";
					}
				} catch (Exception exc) {
			         	reportError = "errorcontinue";
				}
				sService = st.nextToken();

				logMessage("PatchEngineImpl.doStartService sCommand  = >" + sCommand   + "<");
				logMessage("PatchEngineImpl.doStartService sPlatform = >" + sPlatform  + "<");
				logMessage("PatchEngineImpl.doStartService sDatabase = >" + sDatabase  + "<");
				logMessage("PatchEngineImpl.doStartService reportError = >" + reportError + "<");
				logMessage("PatchEngineImpl.doStartService sService = >" + sService + "<");

				if (verifyPlatform(sPlatform)) {
					logMessage("PatchEngineImpl.doStartService passed platform check");
					if (verifyDatabase(sDatabase)) {
						logMessage("PatchEngineImpl.doStartService passed database check");
						
						// Check service's port is in use in order to verify service is in running.
						if (sService.equalsIgnoreCase("solr")) { 
							checkPortIsBinded = installerUtil.isPortInUse("localhost", config.getValue("com.cymelia.docushare.config.idol.searchPort"));
							target = "start_solr";
						} else if (sService.equalsIgnoreCase("falcon")) {
							checkPortIsBinded = installerUtil.isPortInUse("localhost", config.getValue("com.cymelia.docushare.config.tomcat.port"));
							target = "startFalcon";
						} else {
							checkPortIsBinded = true;
						}

						// If port is free, then call service target to start the service.
						if (!checkPortIsBinded) {
							builder.runTarget(target);	
							System.out.println(sService.toUpperCase() + " is starting up. Please wait for 2 minutes.");	
							Thread.sleep(120000);
						} else {
							System.out.println(sService + " is already running.");
							bResult = false;
						}

					}

				}

			}

		} catch (Exception e) {
			logMessage("PatchEngineImpl.doStartService: caught Exception");
			logMessage("PatchEngineImpl.doStartService: " + e.getMessage());
			appendPatchErrorMsg("PatchEngineImpl.doStopService: [" + sAction + "] caught Exception = >" + e.getMessage() + "<");
			bResult = false;
		}
		return bResult;
	} 


	private boolean doGet(String sAction) {
		return false;
	}


	private boolean doPost(String sAction) {
		logMessage("PatchEngineImpl.doPost: " + sAction); 

		FalconStringTokenizer st		= null;
		String	sCommand			= null;
		String	sPlatform			= null;
		String	sDatabase			= null;
		String	sUrl				= null;
		String	sDoc				= null;
		boolean bResult				= true;

		try {
			st = new FalconStringTokenizer(sAction, _sDeliminator);
			if (st != null) {
				sCommand	= st.nextToken();
				sPlatform	= st.nextToken();
				sDatabase	= st.nextToken();

				try {
				    	reportError = st.nextToken();
					if (reportError.equals("")) {
						reportError = "errorcontinue";
					}
				} catch (Exception exc) {
			         	reportError = "errorcontinue";
				}
				sUrl = st.nextToken();
				sDoc = st.nextToken();

				logMessage("PatchEngineImpl.doPost sCommand  = >" + sCommand   + "<");
				logMessage("PatchEngineImpl.doPost sPlatform = >" + sPlatform  + "<");
				logMessage("PatchEngineImpl.doPost sDatabase = >" + sDatabase  + "<");
				logMessage("PatchEngineImpl.doPost reportError = >" + reportError + "<");
				logMessage("PatchEngineImpl.doPost sUrl = >" + sUrl + "<");
				logMessage("PatchEngineImpl.doPost sDoc = >" + sDoc + "<");

				if (sUrl.startsWith("/")) {
					sUrl = getRootURL() + sUrl;
				} else {
					sUrl = getRootURL() + "/" + sUrl;
				}

				logMessage("PatchEngineImpl.doPost sUrl = >" + sUrl + "<");

				// Credentials set beforehand through setCredentialsProvider are posted once, without asking.
				if (getCredentialsProvider().getCredentials(AuthScope.ANY) != null) {
					return basicPostRequest(sUrl, sDoc, locale);
				}

				// Get authentication information from Terminal.
				Scanner keyboard = new Scanner(System.in);
				String usr, pwd;

				// Ask again until the server accepts the credentials.
				do {
					System.out.print("Username:");
					usr = keyboard.next();
					System.out.print("Password:");
					pwd = keyboard.next();
					
					setCredentialsProvider(usr, pwd);
				} while (!basicPostRequest(sUrl, sDoc, locale));
				keyboard.close();

			}

		} catch (Exception e) {
			logMessage("PatchEngineImpl.doPost: caught Exception");
			logMessage("PatchEngineImpl.doPost: " + e.getMessage());
			appendPatchErrorMsg("PatchEngineImpl.doPost: [" + sAction + "] caught Exception = >" + e.getMessage() + "<");
			bResult = false;
		}
		return bResult;
	} 

    
    
   
   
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
         sExpandedExtraRegex  = (sExtraRegex == null) ? null : expandCommandLine(sExtraRegex, bKeepExactly);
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


	private boolean replaceLineToFile(String sTargetFile, String sCheckString, String sFromString, String sToString, boolean bExactMatch, boolean bReplaceFirstOnly, boolean bOnlyDoOnce, int nOpt, String sExtraRegex, boolean bExpectedResult) throws FileNotFoundException
	{
		FileInputStream hInput = null;
		FileOutputStream hOutput = null;
		InputStreamReader hIn = null;
		BufferedReader hReader = null;
		OutputStreamWriter hOut = null;
		BufferedWriter hWriter = null;

		String sOutputFile = sTargetFile + ".hld";

		boolean bEof = false;
		String sInputLine = null;
		boolean bStopReplace = false;
		boolean bNeedToCompare = true;

		int	nTry 		= 5;

		try
		{
			hInput = new FileInputStream(sTargetFile);
			hIn = new InputStreamReader(hInput);
			hReader = new BufferedReader(hIn);
		}
		catch (FileNotFoundException e)
		{
			throw e;
		}

		try
		{
			hOutput = new FileOutputStream(sOutputFile);
			hOut = new OutputStreamWriter(hOutput);
			hWriter = new BufferedWriter(hOut);
		}
		catch (Exception e)
		{
			return false;
		}

		try
		{
			sInputLine = hReader.readLine();

			if (sInputLine == null)
			{
				bEof = true;
			}
		}
		catch (IOException e)
		{
			bEof = true;
		}

		while (bEof == false)
		{
			boolean bMatched = false;
			if (bExactMatch)
			{
				if (sInputLine.equals(sCheckString) == true)
				{
					bMatched = true;

					logMessage("PatchEngineImpl.replaceLineToFile: Exact Match checkStr=" + sCheckString + " in line=" + sInputLine);
				}
			}
			else
			{
				if (sInputLine.indexOf(sCheckString) != -1)
				{
					bMatched = true;

					logMessage("PatchEngineImpl.replaceLineToFile: Contains Match checkStr=" + sCheckString + " in line=" + sInputLine);
				}
			}

			if (bMatched)
			{
				if (nOpt == 1)
				{
					try
					{
						hWriter.write(sInputLine);
						hWriter.newLine();
					}
					catch (IOException logException)
					{
						bEof = true;
					}

					if (bStopReplace == false)
					{
						try
						{
							sInputLine = hReader.readLine();
							if (sInputLine == null)
							{
								bEof = true;
								break;
							}
						}
						catch (IOException e)
						{
							bEof = true;
							break;
						}

						bNeedToCompare = true;
						if (null != sExtraRegex && sExtraRegex.length() > 0)
						{
							try
							{
								Pattern p = Pattern.compile(sExtraRegex);
								Matcher m = p.matcher(sInputLine);
								if (m.find() == bExpectedResult)
								{
									bNeedToCompare = true;
								}
								else
								{
									bNeedToCompare = false;
								}
							}
							catch (Exception e)
							{
								logMessage("PatchEngineImpl.replaceLineToFile: BEFORE LINE" + " Met Exception=" + e.getMessage() + " sExtraRegex=" + sExtraRegex + " bExpectedResult=" + bExpectedResult + " sInputLine=" + sInputLine);
								bNeedToCompare = true;
							}
						}

						if (bNeedToCompare)
						{
							if (bReplaceFirstOnly)
							{
								sInputLine = sInputLine.replaceFirst(sFromString, sToString);

								logMessage("PatchEngineImpl.replaceLineToFile: BEFORE LINE" + " Replace First after: From=" + sFromString + " To=" + sToString + " replace, line=" + sInputLine);
							}
							else
							{
								sInputLine = sInputLine.replaceAll(sFromString, sToString);

								logMessage("PatchEngineImpl.replaceLineToFile: BEFORE LINE" + " Replace All: From=" + sFromString + " To=" + sToString + " after replace, line=" + sInputLine);
							}
						}

						try
						{
							hWriter.write(sInputLine);
							hWriter.newLine();
						}
						catch (IOException logException)
						{
							bEof = true;
						}

						if (bOnlyDoOnce)
						{
							bStopReplace = true;
						}
					}
				}
				else if (nOpt == -1)
				{
					String sOrgInputLine = sInputLine;
					try
					{
						hWriter.write(sOrgInputLine);
						hWriter.newLine();
					}
					catch (IOException logException)
					{
						bEof = true;
					}
					if (bStopReplace == false)
					{
						try
						{
							sInputLine = hReader.readLine();
							if (sInputLine == null)
							{
								bEof = true;
								break;
							}
						}
						catch (IOException e)
						{
							bEof = true;
							break;
						}

						bNeedToCompare = true;
						if (null != sExtraRegex && sExtraRegex.length() > 0)
						{
							try
							{
								Pattern p = Pattern.compile(sExtraRegex);
								Matcher m = p.matcher(sInputLine);
								if (m.find() == bExpectedResult)
								{
									bNeedToCompare = true;
								}
								else
								{
									bNeedToCompare = false;
								}
							}
							catch (Exception e)
							{
								logMessage("PatchEngineImpl.replaceLineToFile: AFTER LINE Met Exception=" + e.getMessage() + " sExtraRegex=" + sExtraRegex + " bExpectedResult=" + bExpectedResult + " sInputLine=" + sInputLine);
								bNeedToCompare = true;
							}
						}

						if (bNeedToCompare)
						{
							if (bReplaceFirstOnly)
							{
								sInputLine = sInputLine.replaceFirst(sFromString, sToString);

								logMessage("PatchEngineImpl.replaceLineToFile: AFTER LINE" + " Replace First after: From=" + sFromString + " To=" + sToString + " replace, line=" + sInputLine);
							}
							else
							{
								sInputLine = sInputLine.replaceAll(sFromString, sToString);

								logMessage("PatchEngineImpl.replaceLineToFile: AFTER LINE" + " Replace All: From=" + sFromString + " To=" + sToString + " after replace, line=" + sInputLine);
							}
						}

						try
						{
							hWriter.write(sInputLine);
							hWriter.newLine();
						}
						catch (IOException logException)
						{
							bEof = true;
						}

						if (bOnlyDoOnce)
						{
							bStopReplace = true;
						}
					}
				}
				else
				{
					bNeedToCompare = true;
					if (null != sExtraRegex && sExtraRegex.length() > 0)
					{
						try
						{
							Pattern p = Pattern.compile(sExtraRegex);
							Matcher m = p.matcher(sInputLine);
							if (m.find() == bExpectedResult)
							{
								bNeedToCompare = true;
							}
							else
							{
								bNeedToCompare = false;
							}
						}
						catch (Exception e)
						{
							logMessage("PatchEngineImpl.replaceLineToFile: SELF LINE" + " Met Exception=" + e.getMessage() + " sExtraRegex=" + sExtraRegex + " bExpectedResult=" + bExpectedResult + " sInputLine=" + sInputLine);
							bNeedToCompare = true;
						}
					}

					String sOrgInputLine = sInputLine;

					if (bNeedToCompare)
					{
						if (bReplaceFirstOnly)
						{
							sInputLine = sInputLine.replaceFirst(sFromString, sToString);

							logMessage("PatchEngineImpl.replaceLineToFile: SELF LINE" + " Replace First after: From=" + sFromString + " To=" + sToString + " replace, line=" + sInputLine);
						}
						else
						{
							sInputLine = sInputLine.replaceAll(sFromString, sToString);

							logMessage("PatchEngineImpl.replaceLineToFile: SELF LINE" + " Replace All: From=" + sFromString + " To=" + sToString + " after replace, line=" + sInputLine);
						}
					}

					if (bStopReplace == false)
					{
						try
						{
							hWriter.write(sInputLine);
							hWriter.newLine();
						}
						catch (IOException logException)
						{
							bEof = true;
						}

						if (bOnlyDoOnce)
						{
							bStopReplace = true;
						}
					}
					else
					{
						try
						{
							hWriter.write(sOrgInputLine);
							hWriter.newLine();
						}
						catch (IOException logException)
						{
							bEof = true;
						}
					}
				}
			}
			else
			{
				try
				{
					hWriter.write(sInputLine);
					hWriter.newLine();
				}
				catch (IOException logException)
				{
					bEof = true;
				}
			}

			try
			{
				sInputLine = hReader.readLine();
				if (sInputLine == null)
				{
					bEof = true;
				}
			}
			catch (IOException e)
			{
				bEof = true;
			}
		}

		try
		{
			hInput.close();
			hWriter.flush();
			hWriter.close();
		}
		catch (Exception logException)
		{
		}

		mySleep(250);

		boolean bReturnRet = true;

		int nTryOrg = nTry;

		File fTarget = new File(sTargetFile);
		File fOutput = new File(sOutputFile);

		System.gc();

		boolean bDoRename = true;

		while (nTry > 0)
		{
			bDoRename = fTarget.delete();
			mySleep(250);
			if (bDoRename == false)
			{
				logMessage("PatchEngineImpl.delete: file failed " + (nTryOrg - nTry) + " times. File=" + fTarget.getAbsolutePath());
				System.gc();
				bDoRename = true;
			}

			bReturnRet = bDoRename & fOutput.renameTo(fTarget);
			mySleep(250);
			if (bReturnRet == true)
			{
				break;
			}

			logMessage("PatchEngineImpl.renameTo: file failed " + (nTryOrg - nTry) + " times. File=" + fTarget.getAbsolutePath());
			nTry--;
			System.gc();
		}

		return bReturnRet;
	}


	private boolean removeLineFromFile(String sTargetFile, String sCheckString, boolean bExactMatch, boolean bRemoveFistOnly) throws FileNotFoundException
	{
		FileInputStream hInput = null;
		FileOutputStream hOutput = null;
		InputStreamReader hIn = null;
		BufferedReader hReader = null;
		OutputStreamWriter hOut = null;
		BufferedWriter hWriter = null;

		String sOutputFile = sTargetFile + ".hld";

		boolean bEof = false;
		String sInputLine = null;
		boolean bRemoved = false;

		int	nTry 		= 5;

		try
		{
			hInput = new FileInputStream(sTargetFile);
			hIn = new InputStreamReader(hInput);
			hReader = new BufferedReader(hIn);
		}
		catch (FileNotFoundException e)
		{
			throw e;
		}

		try
		{
			hOutput = new FileOutputStream(sOutputFile);
			hOut = new OutputStreamWriter(hOutput);
			hWriter = new BufferedWriter(hOut);
		}
		catch (Exception e)
		{
			return false;
		}

		try
		{
			sInputLine = hReader.readLine();

			if (sInputLine == null)
			{
				bEof = true;
			}
		}
		catch (IOException e)
		{
			bEof = true;
		}

		while (bEof == false)
		{
			boolean bMatched = false;
			if (bExactMatch)
			{
				if (sInputLine.equalsIgnoreCase(sCheckString) == true)
				{
					bMatched = true;
				}
			}
			else
			{
				if (sInputLine.toLowerCase().indexOf(sCheckString.toLowerCase()) != -1)
				{
					bMatched = true;
				}
			}

			if ((bMatched == false) || (bRemoved))
			{
				try
				{
					hWriter.write(sInputLine);
					hWriter.newLine();
				}
				catch (IOException logException)
				{
					bEof = true;
				}
			}
			else
			{
				if (bRemoveFistOnly)
				{
					bRemoved = true;
				}
			}

			try
			{
				sInputLine = hReader.readLine();
				if (sInputLine == null)
				{
					bEof = true;
				}
			}
			catch (IOException e)
			{
				bEof = true;
			}
		}

		try
		{
			hInput.close();
			hWriter.flush();
			hWriter.close();
		}
		catch (Exception logException)
		{
		}

		mySleep(250);

		boolean bReturnRet = true;

		int nTryOrg = nTry;

		File fTarget = new File(sTargetFile);
		File fOutput = new File(sOutputFile);

		System.gc();

		boolean bDoRename = true;

		while (nTry > 0)
		{
			bDoRename = fTarget.delete();
			mySleep(250);
			if (bDoRename == false)
			{
				logMessage("PatchEngineImpl.delete: file failed " + (nTryOrg - nTry) + " times. File=" + fTarget.getAbsolutePath());
				System.gc();
				bDoRename = true;
			}

			bReturnRet = bDoRename & fOutput.renameTo(fTarget);
			mySleep(250);
			if (bReturnRet == true)
			{
				break;
			}

			logMessage("PatchEngineImpl.renameTo: file failed " + (nTryOrg - nTry) + " times. File=" + fTarget.getAbsolutePath());
			nTry--;
			System.gc();
		}

		return bReturnRet;
	}


	private boolean doRestorePropertyFile(String sCommand)
	{
		String logPrefix = "PatchEngineImpl.RestorePropertyFile:";

		logMessage(logPrefix + " >" + sCommand + "<");

		FalconStringTokenizer hToken = null;

		String sCommandName = null;
		String sPlatform = null;
		String sDatabase = null;
		String sLabel = null;
		String sTargetFile = null;

		String sExpandedTargetFile = null;

		boolean bReturn = true;

		try
		{
			hToken = new FalconStringTokenizer(sCommand, _sDeliminator);
			if (hToken == null)
			{
				return false;
			}

			sCommandName = hToken.nextToken();
			sPlatform = hToken.nextToken();
			sDatabase = hToken.nextToken();
			try
			{
				reportError = hToken.nextToken();

				if (reportError.equals(""))
				{
					reportError = "errorcontinue";
				}
			}
			catch (Exception logException)
			{
				reportError = "errorcontinue";
			}
			sLabel = hToken.nextToken();
			sTargetFile = hToken.nextToken();

			logMessage(logPrefix + " sCommand            = >" + sCommandName + "<");
			logMessage(logPrefix + " sPlatform           = >" + sPlatform + "<");
			logMessage(logPrefix + " sDatabase           = >" + sDatabase + "<");
			logMessage(logPrefix + " reportError         = >" + reportError + "<");
			logMessage(logPrefix + " sLabel              = >" + sLabel + "<");
			logMessage(logPrefix + " sTargetFile         = >" + sTargetFile + "<");
			sExpandedTargetFile = expandCommandLine(sTargetFile);
			logMessage(logPrefix + " sExpandedTargetFile = >" + sExpandedTargetFile + "<");

			if (verifyPlatform(sPlatform))
			{
				logMessage(logPrefix + " passed platform check");
				if (verifyDatabase(sDatabase))
				{
					logMessage(logPrefix + " passed database check");

					logMessage(logPrefix + " Update target property file");
					if (restorePropertyFile(sLabel, sExpandedTargetFile))
					{
						logMessage(logPrefix + " Updated property file");
						bReturn = true;
					}
					else
					{
						logMessage(logPrefix + " Update property file failed");
						bReturn = false;
						appendPatchErrorMsg(logPrefix + " [" + sCommand + "] on file:"
							+ sExpandedTargetFile + " failed<");
					}
					mySleep(250);
				}
			}
		}
		catch (Exception e)
		{
			logMessage(logPrefix + " caught Exception");
			logMessage(logPrefix + " " + e.getMessage());

			appendPatchErrorMsg(logPrefix + " [" + sCommand + "] caught Exception = >" + e.getMessage() + "<");

			bReturn = false;
		}
		return(bReturn);
	}


	private boolean doUpdatePropertyFile(String sCommand)
	{
		String logPrefix = "PatchEngineImpl.doUpdatePropertyFile:";
		logMessage(logPrefix + " >" + sCommand + "<");

		FalconStringTokenizer hToken = null;

		String sCommandName = null;
		String sPlatform = null;
		String sDatabase = null;
		String sLabel = null;
		String sTargetFile = null;
		String sSrcFile = null;
		String sOverWrite = null;

		String sExpandedTargetFile = null;
		String sExpandedSrcFile = null;
		String sExpandedOverWrite = null;

		boolean bRet = true;

		try
		{
			hToken = new FalconStringTokenizer(sCommand, _sDeliminator);
			if (hToken == null)
			{
				return false;
			}

			sCommandName = hToken.nextToken();
			sPlatform = hToken.nextToken();
			sDatabase = hToken.nextToken();
			try
			{
				reportError = hToken.nextToken();

				if (reportError.equals(""))
				{
					reportError = "errorcontinue";
				}
			}
			catch (Exception logException)
			{
				reportError = "errorcontinue";
			}
			sLabel = hToken.nextToken();
			sTargetFile = hToken.nextToken();
			sSrcFile = hToken.nextToken();
			//get overwrite type
			try
			{
				sOverWrite = hToken.nextToken();
				if (sOverWrite == null)
				{
					sOverWrite = "";
				}
			}
			catch (Exception logException)
			{
				sOverWrite = "";
			}

			logMessage(logPrefix + " sCommand            = >" + sCommandName + "<");
			logMessage(logPrefix + " sPlatform           = >" + sPlatform + "<");
			logMessage(logPrefix + " sDatabase           = >" + sDatabase + "<");
			logMessage(logPrefix + " reportError         = >" + reportError + "<");
			logMessage(logPrefix + " sLabel              = >" + sLabel + "<");
			logMessage(logPrefix + " sTargetFile         = >" + sTargetFile + "<");
			logMessage(logPrefix + " sSrcFile            = >" + sSrcFile + "<");
			logMessage(logPrefix + " sOverWrite          = >" + sOverWrite + "<");
			sExpandedTargetFile = expandCommandLine(sTargetFile);
			sExpandedSrcFile = expandCommandLine(sSrcFile);
			sExpandedOverWrite = expandCommandLine(sOverWrite);
			logMessage(logPrefix + " sExpandedTargetFile = >" + sExpandedTargetFile + "<");
			logMessage(logPrefix + " sExpandedSrcFile    = >" + sExpandedSrcFile + "<");
			logMessage(logPrefix + " sExpandedOverWrite  = >" + sExpandedOverWrite + "<");

			if (verifyPlatform(sPlatform))
			{
				logMessage(logPrefix + " passed platform check");
				if (verifyDatabase(sDatabase))
				{
					logMessage(logPrefix + " passed database check");

					logMessage(logPrefix + " Update target property file");
					if (updatePropertyFile(sLabel, sExpandedTargetFile, sExpandedSrcFile, sExpandedOverWrite))
					{
						logMessage(logPrefix + " Updated property file");

						bRet = true;
					}
					else 	// updatePropertyFile()
					{
						logMessage(logPrefix + " Update property file failed");
						bRet = false;
						appendPatchErrorMsg(logPrefix + " [" + sCommand + "] on file:"
							+ sExpandedTargetFile + " failed<");
					}
					mySleep(250);
				}
			}
		}
		catch (Exception e)
		{
			logMessage(logPrefix + " caught Exception");
			logMessage(logPrefix + " " + e.getMessage());

			appendPatchErrorMsg(logPrefix + " [" + sCommand + "] caught Exception = >" + e.getMessage() + "<");

			bRet = false;
		}

		return(bRet);
	}


	// update target proprty file by getting value from source property file or overwrite value, depending whether it is in overwrite property file.
	private boolean updatePropertyFile(String sLabel, String sTargetFile, String psrcFile, String sOverWriteFile) throws FileNotFoundException
	{
		PropertyFileWrapper targetPFW = new PropertyFileWrapper();
		PropertyFileWrapper srcPFW = new PropertyFileWrapper();
		PropertyFileWrapper overwritePFW = new PropertyFileWrapper();
		try
		{
			targetPFW.load(sTargetFile);
		}
		catch (Exception ee)
		{
			targetPFW = null;
		}
		try
		{
			srcPFW.load(psrcFile);
		}
		catch (Exception ee)
		{
			srcPFW = null;
		}
		try
		{
			overwritePFW.load(sOverWriteFile);
		}
		catch (Exception ee)
		{
			overwritePFW = null;
		}

		Properties newOverWriteProperties = genAppendProperties(targetPFW, srcPFW);
		Properties orgOverWriteProperties = genOverWriteValProperties(targetPFW, srcPFW, overwritePFW);

		return updatePropertyFile(sLabel, sTargetFile, targetPFW, orgOverWriteProperties, newOverWriteProperties);
	}


	// generate new property which is needed to be appended to target property file from source property file.
	// those propertys which is not included in target property file.
	private Properties genAppendProperties(PropertyFileWrapper targetPFW, PropertyFileWrapper srcPFW)
	{
		Properties newOverWriteProperties = new Properties();

		if (targetPFW == null || srcPFW == null)
		{
			return newOverWriteProperties;
		}

		Enumeration srcPropertys = srcPFW.propertyNames();

		String sKey = null;
		String sValue = null;

		while (srcPropertys.hasMoreElements())
		{
			sKey = (String) srcPropertys.nextElement();
			sValue = targetPFW.getValue(sKey);

			if (sValue == null)
			{
				newOverWriteProperties.setProperty(sKey, srcPFW.getValue(sKey));
			}
		}

		return newOverWriteProperties;
	}

	private Properties genOverWriteValProperties(PropertyFileWrapper targetPFW, PropertyFileWrapper srcPFW, PropertyFileWrapper overWritePFW)
	{
		Properties newOverWriteProperties = new Properties();

		if (targetPFW == null || srcPFW == null || overWritePFW == null)
		{
			return newOverWriteProperties;
		}

		Enumeration srcPropertys = srcPFW.propertyNames();

		String sKey = null;
		String sValue = null;
		String sOverWriteValue = null;
		while (srcPropertys.hasMoreElements())
		{
			sKey = (String) srcPropertys.nextElement();
			sValue = targetPFW.getValue(sKey);

			sOverWriteValue = overWritePFW.getValue(sKey);

			if ((sValue != null) && (sOverWriteValue != null))
			{
				newOverWriteProperties.setProperty(sKey, srcPFW.getValue(sKey));
			}
		}

		return newOverWriteProperties;
	}

  
    private boolean updatePropertyFile(
            String timestr,
            String filePath,
            PropertyFileWrapper propFileBeforePatch,
            Properties propFileAfterPatch,
            Properties propItemsToAppend)
            throws FileNotFoundException
    {
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        BufferedWriter bw = null;
        String filePath_hld = filePath + ".hld";

        String strKey = "";
        String strBeforeAliasValue = "";
        String strAfterVersionValue = "";
        String strTemp = "";
        boolean bEOF = false;
        String line = null;
        int maxtries = 5;
        boolean bWorked = true;

        try
        {
            fis = new FileInputStream(filePath);
            isr = new InputStreamReader(fis);
            br = new BufferedReader(isr);
        }
        catch (FileNotFoundException e)
        {
            throw e;
        }

        try
        {
            fos = new FileOutputStream(filePath_hld);
            osw = new OutputStreamWriter(fos);
            bw = new BufferedWriter(osw);
        }
        catch (Exception e)
        {
            return false;
        }

        try
        {
            line = br.readLine();
            if (line == null)
            {
                bEOF = true;
            }
        }
        catch (IOException e)
        {
            bEOF = true;
        }

        strKey = "";
        strBeforeAliasValue = "";
        strAfterVersionValue = "";
        strTemp = "";

        while (!bEOF && propFileAfterPatch != null)
        {
            strKey = getKeyStr(line);
            strBeforeAliasValue = propFileBeforePatch.getValue(strKey);
            strAfterVersionValue = propFileAfterPatch.getProperty(strKey);
            if (strAfterVersionValue != null)
            {
                if (!strBeforeAliasValue.equals(strAfterVersionValue))
                {
                    try
                    {
                        bw.write("#" + timestr + "MODIFY" + " " + line);
                        bw.newLine();
                    }
                    catch (IOException e)
                    {
                        bEOF = true;
                        bWorked = false;
                    }
                    line = strKey + "=" + unicodeConvert(strAfterVersionValue);
                }
            }
            try
            {
                bw.write(line);
                bw.newLine();
            }
            catch (IOException e)
            {
                bEOF = true;
                bWorked = false;
            }
            try
            {
                line = br.readLine();
                if (line == null)
                {
                    bEOF = true;
                }
            }
            catch (IOException e)
            {
                bEOF = true;
                bWorked = false;
                break;
            }
        }

        if (propItemsToAppend != null)
        {
            Enumeration keys = propItemsToAppend.propertyNames();
            Object element = null;
            while (keys.hasMoreElements())
            {
                strKey = (String) keys.nextElement();
                strAfterVersionValue = propItemsToAppend
                        .getProperty(strKey);
                strTemp = strKey + "=" + unicodeConvert(strAfterVersionValue);
                try
                {
                    bw.write("#" + timestr + "INSERT");
                    bw.newLine();
                    bw.write(strTemp);
                    bw.newLine();
                }
                catch (IOException ioe)
                {
                    bEOF = true;
                    bWorked = false;
                }
            }
        }
        try
        {
            fis.close();
            bw.flush();
            bw.close();
        }
        catch (Exception e)
        {
            bWorked = false;
        }
        if (!bWorked)
        {
            return false;
        }
        PatchEngineImpl.mySleep(250);

        File oldFile = new File(filePath);
        File newFile = new File(filePath_hld);
        boolean bSuccess = true;
        System.gc();

        for (int k = 0; k < maxtries; k++)
        {
            boolean removeOK = oldFile.delete();
            PatchEngineImpl.mySleep(250);
            if (!removeOK)
            {
                logMessage(
                        "PatchEngineImpl.delete: file failed "
                        + k + " times. File=" + oldFile.getAbsolutePath());
                System.gc();
                removeOK = true;
            }
            bSuccess = removeOK & newFile.renameTo(oldFile);
            PatchEngineImpl.mySleep(250);
            if (bSuccess == true)
            {
                break;
            }
            else
            {
                logMessage(
                        "PatchEngineImpl.renameTo: file failed "
                        + k + " times. File=" + oldFile.getAbsolutePath());
                System.gc();
            }
        }
        return bSuccess;
    }


    private String getKeyStr(String line)
    {
        StringTokenizer strTok = new StringTokenizer(line, "=");
        String strKey = "";
        try
        {
            strKey = strTok.nextToken();
            strKey = strKey.trim();
        }
        catch (NoSuchElementException e)
        {
            strKey = "";
        }
        return strKey;
    }


// *************************************************************
// ******************  Function unicodeConvert  ****************
// *************************************************************
    private String unicodeConvert(String sVal)
    {
        char c;
        StringBuffer sbTemp = new StringBuffer();
        for (int i = 0; i < sVal.length(); i++)
        {
            c = sVal.charAt(i);
            if (c == '\\')
            {
                sbTemp.append("\\\\");
            }
            else if (c >= ' ' && c <= '~')
            {
                sbTemp.append(c);
            }
            else // convert
            {
                sbTemp.append("\\u");
                String hexVal = Integer.toHexString(sVal.charAt(i) & 0xFFFF);
                for (int j = 0; j < 4 - hexVal.length(); j++)
                {
                    sbTemp.append("0");
                }
                sbTemp.append(hexVal.toUpperCase());
            } // end else convert
        } // end for
        return new String(sbTemp);
    }


// ********************************************************************
// ******************  Function doEditPropertyFile  *******************
// ********************************************************************
     private boolean doEditPropertyFile(String sLine)
    {
         logMessage("PatchEngineImpl.doEditPropertyFile: >" + sLine + "<");
         FalconStringTokenizer fst = null;
         String sRunIfDefaultLocale = "false";
         boolean bSuccess = true;
         int maxTries = 5;
         
         try {
            fst = new FalconStringTokenizer (sLine, _sDeliminator); 
            if (fst == null)
                return false;
            
            /********* command string is fixed **********/
            String sCommand = fst.nextToken();
            /********* platform string is fixed **********/
            String sPlatform = fst.nextToken();
            /********* database string is fixed **********/
            String sDatabase = fst.nextToken();
            /********* report error string is fixed **********/
            try {
                reportError = fst.nextToken();
                if (reportError.equals(""))
                    reportError = "errorcontinue";
            }
            catch (Exception e) {
                reportError = "errorcontinue";
            }
            /********* property file string is fixed **********/
            String sPropertyFile = fst.nextToken();
            /********* property string is fixed **********/
            String sProperty = fst.nextToken();
            /********* property value string is fixed **********/
            String sPropertyValue = fst.nextToken();
            
            /********* runifdefaultlocale Value can be NULL. **********/
            try {
            	sRunIfDefaultLocale = fst.nextToken();
                if (sRunIfDefaultLocale.equals(""))
            		sRunIfDefaultLocale = "false";
            }
            catch (Exception e) {
            	sRunIfDefaultLocale = "false";
            }           
    
            logMessage("PatchEngineImpl.doEditPropertyFile sCommand = >"+ sCommand + "<");
            logMessage("PatchEngineImpl.doEditPropertyFile sPlatform = >"+ sPlatform + "<");
            logMessage("PatchEngineImpl.doEditPropertyFile sDatabase = >"+ sDatabase + "<");
            logMessage("PatchEngineImpl.doEditPropertyFile reportError = >" + reportError + "<");
            logMessage("PatchEngineImpl.doEditPropertyFile sPropertyFile = >"+ sPropertyFile + "<");
            logMessage("PatchEngineImpl.doEditPropertyFile sProperty = >" + sProperty + "<");
            logMessage("PatchEngineImpl.doEditPropertyFile sPropertyValue = >"+ sPropertyValue + "<");
            logMessage("PatchEngineImpl.doEditPropertyFile sRunIfDefaultLocale = >" + sRunIfDefaultLocale + "<");
         
            /********* check platform type **********/
            if (!verifyPlatform(sPlatform))
            {
                return bSuccess;
            }
            logMessage("PatchEngineImpl.doEditPropertyFile passed platform check");
         
            /********* check database type **********/
            if (!verifyDatabase(sDatabase))
            {
                return bSuccess;
            }
            logMessage("PatchEngineImpl.doEditPropertyFile passed database check");
            
            /********* expand the file path **********/
            sPropertyFile = expandCommandLine(sPropertyFile);
              
            /********* check whether to run if this is default locale **********/
            if (sRunIfDefaultLocale != null && sRunIfDefaultLocale.equalsIgnoreCase("true") == true &&
            	_sLanguageTag != null && _sLanguageTag.length() > 0)
            {
            	String sStieDefaultLocale = "en";
            	try
            	{
            		String sStieConfigFile = _sFalconHome + File.separator + "config" + File.separator + "amber.properties";
            		PropertyFileWrapper propWrapperSolmgrLoc = new PropertyFileWrapper();
            		propWrapperSolmgrLoc.load(sStieConfigFile);
            		sStieDefaultLocale = propWrapperSolmgrLoc.getValue("locale_default");
            	}
            	catch (Exception e)
            	{
            		sStieDefaultLocale = "en";
            		 logMessage("PatchEngineImpl.doEditPropertyFile: get sStieDefaultLocale met exception:" 
            				 + e.getMessage() + ". Assume sStieDefaultLocale=" +  sStieDefaultLocale);
            	}
            	if ( sStieDefaultLocale == null || sStieDefaultLocale .length() <= 0)
            		sStieDefaultLocale = "en";
		
        		if (sStieDefaultLocale.equalsIgnoreCase(_sLanguageTag) == false)
        		{
        			 logMessage("PatchEngineImpl.doEditPropertyFile: sStieDefaultLocale="
        	            		   + sStieDefaultLocale + " _sLanguageTag=" + _sLanguageTag
        						   + " NOT match, skip run the doEditPropertyFile command.");
        			 bSuccess = true;
        			 return bSuccess;
            	}
            } 
          
         logMessage("PatchEngineImpl.doEditPropertyFile sPropertyFile = >" + sPropertyFile+ "<");
             
         PropertyFileWrapper pWrapper = new PropertyFileWrapper();
         boolean bSaveResult = false;
         int k;
         for (k = 0; k < maxTries && bSaveResult == false; k++)
         {
             try
             {
                 pWrapper.load(sPropertyFile);
                 pWrapper.setValue(sProperty,sPropertyValue);
                 pWrapper.store(sPropertyFile);
                 PatchEngineImpl.mySleep(250);
                 bSaveResult = true;
             }
             catch (Exception e)
             {
                 logMessage("PatchEngineImpl.doEditPropertyFile sPropertyFile = >"+ sPropertyFile + "< Tries k=[" + k +"] met exception:" + e.getMessage());
             }
         }
         if (k == maxTries && bSaveResult == false)
        {
            pWrapper.load(sPropertyFile);
            pWrapper.setValue(sProperty,sPropertyValue);
            pWrapper.store(sPropertyFile);
        }
             
         return bSuccess;
         }
         catch (Exception e)
         {
             logMessage("PatchEngineImpl.doEditPropertyFile: caught Exception");
             logMessage("PatchEngineImpl.doEditPropertyFile: " + e.getMessage());
             PatchEngineImpl.appendPatchErrorMsg("PatchEngineImpl.doEditPropertyFile: ["
                     + sLine + "] caught Exception = >" + e.getMessage() + "<");  
 
                return false;
         }
     }

    
// *************************************************************
// ******************           doMkDir          ***************
// *************************************************************
    private boolean doMkDir(String sInLine)
    {
        logMessage("PatchEngineImpl.doMkDir: " + sInLine);
        FalconStringTokenizer strTok = null;
        File fLocation = null;
        File fParent = null;
        boolean bSuccess = true;  // default return value

        try
        {
            strTok = new FalconStringTokenizer(sInLine,_sDeliminator); 
            if ( strTok == null )
                return false;
        
            boolean bOKtoGo = false;
        
            /********* command string is fixed **********/
            String sCommand = strTok.nextToken();
        
            /********* platform string is fixed **********/
            String sPlatform = strTok.nextToken();
        
            /********* database string is fixed **********/
            String sDatabase = strTok.nextToken();
        
            /********* report error string is fixed **********/
            try {
            	reportError = strTok.nextToken();
    	        if(reportError.equals(""))
    	        	reportError = "errorcontinue";
            }
            catch (Exception e) {
            	reportError = "errorcontinue";
            }
            /********* location string is fixed **********/
            String sLocation = strTok.nextToken();
                    
            logMessage("PatchEngineImpl.doMkDir sCommand  = >"+ sCommand + "<");
            logMessage("PatchEngineImpl.doMkDir sPlatform = >"+ sPlatform + "<");
            logMessage("PatchEngineImpl.doMkDir sDatabase = >"+ sDatabase + "<");
            logMessage("PatchEngineImpl.doMkDir reportError = >" + reportError + "<");
            logMessage("PatchEngineImpl.doMkDir sLocation = >" + sLocation + "<");
        
            /********* check platform type **********/
            if (!verifyPlatform(sPlatform))
            {
                logMessage("PatchEngineImpl.doMkDir returning with result = >" + Boolean.toString( bSuccess ) + "<");
                return bSuccess;
            }
            logMessage("PatchEngineImpl.doMkDir passed platform check");
        
            /********* check database type **********/
            bOKtoGo = verifyDatabase(sDatabase);
            if (bOKtoGo)
                logMessage("PatchEngineImpl.doMkDir passed database check");
        
            /********* get out if not supposed to do it **********/
            if (!bOKtoGo)
                return false;
        
            /********* check the directory/ file **********/
            sLocation = expandCommandLine(sLocation);
            if (_bSwitchFalconRoot)
                sLocation = parseFalconRoot(sLocation, _sCurrentFalconRoot, _sTargetFalconRoot);
        
            logMessage("PatchEngineImpl.doMkDir sLocation     = >"+ sLocation + "<");
            fLocation = new File(sLocation);
            if (fLocation.exists())
            {
                logMessage("PatchEngineImpl.doMkDir >" + sLocation
                        + "<  exists - skipping");
            }
            else
            {
                fParent = null;
                File fWorking = fLocation;
                String sTempBack = "";
                String sTempParent = "";
                logMessage(
                    "PatchEngineImpl.doMkDir about to create the directory");
                /************ walk up to the nearest writable directory; */
                /************ mkdirs creates the missing ones below it */
                do
                {
                    sTempBack = fWorking.getAbsolutePath();
                    sTempParent = fWorking.getParent();
                    logMessage("PatchEngineImpl.doMkDir current parent is >"
                            + sTempParent + "<");
                    fParent = new File(sTempParent);
                    fWorking = fParent;
                }
                while (fWorking == null || !fWorking.isDirectory() || !fWorking.canWrite());
            
            if (fParent != null)
            {
                    logMessage(
                        "PatchEngineImpl.dkMkDir fParent != null");
                    if (fParent.isDirectory() && fParent.canWrite())
                    {
                        logMessage(
                            "PatchEngineImpl.doMkDir fParent is directory and can write, we will create full path fLocation="
                            + fLocation.getAbsolutePath());
                        bSuccess = fLocation.mkdirs();
                        logMessage("PatchEngineImpl.doMkDir result >" + Boolean.toString( bSuccess ) + "<");
                        boolean bUserGroup = updateUserGroupForFile(sTempBack);
                        logMessage("PatchEngineImpl.doMkDir user/group result >" + Boolean.toString( bUserGroup ) + "<");
                    }
                } 
            } // end of fLocation.exists() else
        } // end of try
        catch (SecurityException se)
        {
            logMessage(
                "PatchEngineImpl.doMkDir caught a security exception >"
                    + se.getMessage() + "<");
            return false;
        }
        catch (Exception e)
        {
            logMessage("PatchEngineImpl.doMkDir caught an exception >" + e.getMessage()
                    + "<");
            return false;
        }                
        logMessage("PatchEngineImpl.doMkDir returning with result = >" + Boolean.toString( bSuccess ) + "<");
        return bSuccess;
    }


    // **********************************************************
    // ***************          doBackup          ***************
    // **********************************************************
    private boolean doBackup(String sInLine)
    {
        logMessage("PatchEngineImpl.doBackup: " + sInLine);
    
        FalconStringTokenizer strTok = null;
        boolean bOKtoGo = true;
        boolean bSuccess = true;
    
        File fSource = null;
        String sTarget = null;
    
        try
        {
            strTok = new FalconStringTokenizer(sInLine,_sDeliminator); 
            if ( strTok == null )
                return false;
        
            /********* command string is fixed **********/
            String sCommand = strTok.nextToken();
        
            /********* platform string is fixed **********/
            String sPlatform = strTok.nextToken();
        
            /********* database string is fixed **********/
            String sDatabase = strTok.nextToken();
        
            /********* report error string is fixed **********/
            try {
            reportError = strTok.nextToken();
	            if(reportError.equals(""))
	            	reportError = "errorcontinue";
            }
            catch (Exception e) {
            	reportError = "errorcontinue";
            }
            /********* source file string is fixed **********/
            String sFrom = strTok.nextToken();
        
            /********* force string is fixed **********/
            String sForce = strTok.nextToken();
                    
            logMessage("PatchEngineImpl.doBackup sCommand  = >"+ sCommand + "<");
            logMessage("PatchEngineImpl.doBackup sPlatform = >"+ sPlatform + "<");
            logMessage("PatchEngineImpl.doBackup sDatabase = >"+ sDatabase + "<");
            logMessage("PatchEngineImpl.doBackup reportError = >" + reportError + "<");
            logMessage("PatchEngineImpl.doBackup sFrom     = >" + sFrom + "<");
            logMessage("PatchEngineImpl.doBackup sTarget   = >" + sTarget + "<");
            logMessage("PatchEngineImpl.doBackup sForce    = >" + sForce + "<");
        
            boolean bForce =  (new Boolean(sForce)).booleanValue();
        
            logMessage("PatchEngineImpl.doBackup bForce    = >" + Boolean.toString( bForce ) + "<");
        
            /********* check platform type **********/
            if ( !verifyPlatform(sPlatform) )
            {
                return bSuccess;
            }
            logMessage("PatchEngineImpl.doBackup passed platform check");
        
            /********* check database type **********/
            bOKtoGo = verifyDatabase(sDatabase);
            if (bOKtoGo)
                logMessage("PatchEngineImpl.doBackup passed database check");
        
            /********* get out if not supposed to do it **********/
            if (!bOKtoGo)
                return bSuccess;
        
            /********* expand the file path **********/
            sFrom = expandCommandLine(sFrom);
            if (_bSwitchFalconRoot)
                sFrom = parseFalconRoot(sFrom,_sCurrentFalconRoot,_sTargetFalconRoot);
        
            logMessage("PatchEngineImpl.doBackup sFrom     = >"+ sFrom + "<");
        
            /********* get to see if the file/ dir exist **********/
            fSource =  new File (sFrom);
            if (!fSource.exists())
            {
                return false;  // file doesn't exist
            }
        
            /********* now lets both check the directory and know what to call it at the same time **********/
            if (fSource.isDirectory())
            {
                sTarget = sFrom + ".jar"; // add an extension to the directory
                logMessage("PatchEngineImpl.doBackup sTarget  = >"+ sTarget + "<");
                File fTmp = new File(sTarget);
                /********* check if not forcing and target already exists **********/
                if (fTmp.exists() && !bForce)
                    return false;
                /********* check if forcing and target already exists **********/
                if (fTmp.exists() && bForce)
                    sTarget = getBackupName(sFrom, "jar");
                logMessage("PatchEngineImpl.doBackup about to call backupDir");
                bSuccess = backupDir( sFrom, sTarget ); // does all the work
                logMessage("PatchEngineImpl.doBackup back from backupDir");
                PatchEngineImpl.mySleep(250);
                return bSuccess;
            } // end of isDirectory

            /********* a file is always backed up as fn.bak **********/
            sTarget = sFrom + ".bak";
            logMessage("PatchEngineImpl.doBackup sTarget  = >"+ sTarget + "<");
            /********* copy unless the target exists and we are not forcing **********/
            if (!new File(sTarget).exists() || bForce)
            {
                backupFileByCopy ( sFrom );
                return bSuccess;
            }
            return false;
        } //end of try
        catch (Exception e)
        {
            logMessage("PatchEngineImpl.doBackup: caught exception " + e.getMessage());
            return false;
        }
    }

    
// *************************************************************
// ******************          backupDir         ***************
// *************************************************************
    private boolean backupDir(String sLocation,String sBackupJar)
    {
        FileOutputStream fos;
        logMessage("PatchEngineImpl.backupDir: sLocation = >" + sLocation + "<");
        logMessage("PatchEngineImpl.backupDir: sBackupJar = >" + sBackupJar + "<");
    
        logMessage("PatchEngineImpl.backupDir: first find the backup files");
        Vector fResult = new Vector();
        File fLocation = new File(sLocation);
        String sLocationParent = fLocation.getParent();
        int lengthParent = sLocationParent.length();
        logMessage("PatchEngineImpl.backupDir: sLocationParent = >" + sLocationParent +"<");
    
        if (!fLocation.isDirectory())
        {
            logMessage(
                "PatchEngineImpl.backupDir: sLocation is not a directory - returning false");
            return false;
        }
    
        Vector fFiles = findFiles(fLocation, fResult);
        if (fFiles == null)
        {
            logMessage(
                "PatchEngineImpl.backupDir: file vector == null - returning false");
            return false;
        }
    
        if (fFiles.isEmpty())
        {
            logMessage(
                "PatchEngineImpl.backupDir: file list empty - returning true");
            return true;
        }
    
        logMessage("PatchEngineImpl.backupDir: now create the backup jar");
        logMessage("PatchEngineImpl.backupDir: now create the backup jar " + sBackupJar);
        fLocation = new File(sBackupJar);
        // first, check if the backup already exists
        if (fLocation.exists())
        {
            logMessage(
                "PatchEngineImpl.backupDir: backup jar exists - deleting");
            System.gc();
            if (!fLocation.delete()){
                logMessage("PatchEngineImpl.backupDir: backup jar delete failed - returning false");
                return false;
            }
            else
                PatchEngineImpl.mySleep(250);
        }
    
        FileInputStream fin = null;
        JarOutputStream jos = null;
    
        // lets make the jar
        Enumeration eFiles = fFiles.elements();
        Object element = null;
        logMessage("PatchEngineImpl.backupDir: lets make the jar");
        try
        {
            // first, make a stream
            fos = new FileOutputStream(sBackupJar);
            jos = new JarOutputStream(fos);
            // buffer the data
            byte[] data = new byte[18024];
            while (eFiles.hasMoreElements())
            {
                // first, pick up the next zip entry
                fLocation = (File) eFiles.nextElement();
                // now get the file name and strip off the parent path and separator
                String sName = fLocation.getAbsolutePath();
                String sOnea = sName.substring(lengthParent+1);
                logMessage("PatchEngineImpl.backupDir: lets add >" + sName+"<");
                logMessage("PatchEngineImpl.backupDir:      as  >" + sOnea+"<");
                jos.putNextEntry(new ZipEntry(sOnea));
                fin = new FileInputStream(fLocation);
                int iBytes;
                int myLength = (int)fLocation.length();
                if (myLength == 0){
                    logMessage("PatchEngineImpl.backupDir: >" + sName + "< zero length - closing");
                }
                else{
                    for (int iFails = 0; (iBytes = fin.read(data)) > 0;)
                        jos.write(data,0,iBytes);
                }
                fin.close();
                fin = null;
                jos.closeEntry();
            } // end while.enum
            logMessage("PatchEngineImpl.backupDir: done so flush the stream");
                   
            // now lets close the whole business
            jos.flush();
            fos.flush();
            jos.close();
            fos = null;
            jos = null;
            PatchEngineImpl.mySleep(250);
            boolean bSuccess = updateUserGroupForFile(sBackupJar);
            logMessage("PatchEngineImpl.backupDir: the update of user/group for >" +
            sBackupJar + "< returned >" + Boolean.toString( bSuccess ) + "<");
            // done so its time to return true
        }
        catch (IOException ioe)
        {
            logMessage("PatchEngineImpl.backupDir: caught IOException - returning false");
            logMessage("PatchEngineImpl.backupDir: " + ioe.getMessage());
            return false;
        }
        catch (Exception e)
        {
            logMessage("PatchEngineImpl.backupDir: caught Exception - returning false");
            logMessage("PatchEngineImpl.backupDir: " + e.getMessage());
            return false;
        }
        logMessage("PatchEngineImpl.backupDir: end of line");
        return true;
    }


    /**
   * Collects all the files below a file or directory into the list.
   *
   * @param            fSource
   *                         - the file or directory to search
   * @param            vList
   *                         - the list the files are added to
   *
   * @return                 - the list, or null if vList is null
   */
  private Vector findFiles( File fSource, Vector vList) {

    // make sure the vList is not null
    if (vList == null) {
      return null;
    }

    // first we need to determine of fSource is a directory
    if (fSource.isDirectory()) {
      
      // get the directory list
      String sDirectoryContents[] = fSource.list();

      // walk thru each one of list items
      for (int i = 0; i < sDirectoryContents.length; i++) {
        vList = findFiles( new File(fSource, sDirectoryContents[i]),vList);
      }
    }
    else {
      if (fSource.isFile()) {
        vList.add(fSource);
      }
    }

    return vList;
  }


    /**
   * Does a jar extract based on the command line.
   *
   * @param            sCommandLine
   *                         - the command line containing the extract
   *
   * @return                 - false if the command line could not be processed
   */
  private boolean doExtract(String sCommandLine) {
    logMessage("PatchEngineImpl.doExtract: >" + sCommandLine + "<");
    boolean bPassedDatabase    = true;
    String  sCommand           = null;
    String  sPlatform          = null;
    String  sDatabase          = null;
    String  sJarFile           = null;
    String  sDiskFile          = null;
    String  sOverWrite         = null;
    String  sReplace           = null;
    boolean bExtractResult     = true;
    String  sJarPath           = null;
    String  sDiskPath          = null;

    logMessage("PatchEngineImpl.doExtract: _sEffectiveEngine");

    try {
      FalconStringTokenizer fstTokenizer = new FalconStringTokenizer(sCommandLine,_sDeliminator);
      if (fstTokenizer == null) {
        return false;
      }

      // first token is command
      sCommand = fstTokenizer.nextToken();

      // second token is platform
      sPlatform = fstTokenizer.nextToken();

      // third token is database
      sDatabase = fstTokenizer.nextToken();

      // fourth token is the report error flag
      try {
        reportError = fstTokenizer.nextToken();
        if (reportError.equals("")){
          reportError = "errorcontinue";
        }
      } catch (Exception e) {
          reportError = "errorcontinue";
      }

      // fifth token is jar file path
      sJarFile = fstTokenizer.nextToken();

      // sixth is the disk file path
      sDiskFile = fstTokenizer.nextToken();

      // seventh token is overwrite flag
      try {
        sOverWrite = fstTokenizer.nextToken();
        if (sOverWrite.equals("")) {
          sOverWrite = null;
        }
      } catch (Exception e) {
        // there isn't one or it is null
        sOverWrite = null;
      }

      // eighth token is the replace flag
      try {
        sReplace = fstTokenizer.nextToken();
        if (sReplace.equals("")){
          sReplace = null;
        }
      } catch (Exception e) {
        // there isn't one
        sReplace = null;
      }

      // debug stuff
      logMessage("PatchEngineImpl.doExtract sCommand = >" + sCommand + "<");
      logMessage("PatchEngineImpl.doExtract sPlatform = >" + sPlatform + "<");
      logMessage("PatchEngineImpl.doExtract sDatabase = >" + sDatabase + "<");
      logMessage("PatchEngineImpl.doExtract reportError = >" + reportError + "<");
      logMessage("PatchEngineImpl.doExtract sJarFile = >" + sJarFile + "<");
      logMessage("PatchEngineImpl.doExtract sDiskFile = >" + sDiskFile + "<");
      logMessage("PatchEngineImpl.doExtract sOverWrite = >" + sOverWrite + "<");
      logMessage("PatchEngineImpl.doExtract sReplace = >" + sReplace + "<");

      // test the replace
      boolean bReplaceOnly = false;
      if ((sReplace != null)&&(sReplace.equals("replaceOnly"))) {
        bReplaceOnly = true;
      }

    // verify that the command is applicable to the current platform
      if (verifyPlatform(sPlatform)) {
        logMessage("PatchEngineImpl.doExtract passed platform check");
        
        // now if we are through here - we can check the database
        bPassedDatabase = verifyDatabase(sDatabase);
        if (bPassedDatabase) {
          logMessage("PatchEngineImpl.doExtract passed database check");
        }
           
        if (bPassedDatabase) {
          // expand the name
          sJarPath         = expandCommandLine(sJarFile);
          sDiskPath        = expandCommandLine(sDiskFile);
          // okay lets switch the falcon root
          if (_bSwitchFalconRoot) {
            sDiskPath = parseFalconRoot(sDiskPath,_sCurrentFalconRoot,_sTargetFalconRoot);
          }
          
          logMessage("PatchEngineImpl.doExtract sJarFile = >" + sJarPath + "<");
          logMessage("PatchEngineImpl.doExtract sDiskFile = >" + sDiskPath + "<");

          // next we need to determine if we should extract a directory
          if (sJarPath.endsWith("*")) {
            logMessage("PatchEngineImpl.doExtract sJarFile ends with a *");
            String sSearchPath = sJarPath.substring(0,sJarPath.length() - 1);
            logMessage("PatchEngineImpl.doExtract sSearchPath >" + sSearchPath + "<");
            String sDiskPath1 = sDiskPath.substring(0,sDiskPath.length() - 1);
            logMessage("PatchEngineImpl.doExtract sDiskPath >" + sDiskPath1 + "<");
            
            // okay we need to go in here and extract all the files in the
            // given directory - so lets get all the jar entries and run through them
            Enumeration enumJarEntries = getJarIndex(_sPatchJar);
            JarEntry      jeEntry         = null;
            String        sName           = null;
            String        sTarget         = null;
            String        sPostPath       = null;
            
            while (enumJarEntries.hasMoreElements()) {
              jeEntry = (JarEntry)enumJarEntries.nextElement();
              sName   = jeEntry.getName();
              logMessage("PatchEngineImpl.doExtract: sJarPath = >" + sName + "<");
              
              // check to see we are in the right directory
              if (sName.indexOf(sSearchPath) != -1) {
                // okay we need to check to see of this is a directory or not
                if (jeEntry.isDirectory()) {
                  logMessage("PatchEngineImpl.doExtract: sJarPath is a directory");
                  
                  if (sJarPath.length() < sName.length()) {
                    sPostPath = sName.substring(sSearchPath.length());
                    sTarget = sDiskPath1 + sPostPath;
                  }
                  else {
                    sTarget = sDiskPath1 + "/";
                  }
                  // okay lets switch the falcon root
                  if (_bSwitchFalconRoot) {
                    sTarget = parseFalconRoot(sTarget,_sCurrentFalconRoot,_sTargetFalconRoot);
                  }
                  
                  logMessage("PatchEngineImpl.doExtract: verify directory extract >" + sTarget + "<");
                  bExtractResult = verifyDirectory(sTarget) && bExtractResult;
                  logMessage("PatchEngineImpl.doExtract: verify result = " + new Boolean(bExtractResult).toString());
                }
                else {
                  // it isn't a directory
                  if (sJarPath.length() < sName.length()) {
                    sPostPath = sName.substring(sSearchPath.length());
                    sTarget = sDiskPath1 + sPostPath;
                  }
                  else {
                    sTarget = sDiskPath1 + "/";
                  }
                  
                  // okay lets switch the falcon root
                  if (_bSwitchFalconRoot) {
                    sTarget = parseFalconRoot(sTarget,_sCurrentFalconRoot,_sTargetFalconRoot);
                  }
                  
                  logMessage("PatchEngineImpl.doExtract: extract >" + sName + "< to >" + sTarget + "<");
                  
                  // now we need to determine a couple things
                  // 1. Does it exist
                  // 2. If it exists can it be overwritten
                  File fCheckDirectory = new File(sTarget);
                  
                  // it exist
                  if (fCheckDirectory.exists()) {
                     // can it be overwritten
                    if (!_bOverWrite) {
                      logMessage("PatchEngineImpl.doExtract: " + sTarget + " exists and _bOverWrite is false");
                      continue;
                    }
                    
                    // should it be backed up
                    if (_bBackUp) {
                      logMessage("PatchEngineImpl.doExtract: " + sTarget + " exists and _bBackup is true");
                      backupFile(sTarget); 
                    }
                  }
                 
                  // okay we have dealt with the exists and bOverWrite_ issue
                  if (bReplaceOnly) {
                    
                    logMessage("PatchEngineImpl.doExtract: replace only - check to see if the file exists");
                    // check to see if the file exists
                    if (fCheckDirectory.exists()) {
                      logMessage("PatchEngineImpl.doExtract: replace only - file exists - replace");
                      bExtractResult = extractFile(sName,sTarget) && bExtractResult;
                    }
                    else {
                      logMessage("PatchEngineImpl.doExtract: replace only - files does not exist");
                    }
                  }
                  else {
                    bExtractResult = extractFile(sName,sTarget) && bExtractResult;
                  }
                  
                  logMessage("PatchEngineImpl.doExtract: extract result = " + new Boolean(bExtractResult).toString());
                  logMessage("PatchEngineImpl.doExtract: extract result = " + new Boolean(bExtractResult).toString());
                }
              }
            }
          
            
            // all extracting is done - now update the usergroup for the directory
            updateUserGroupForFile(sDiskPath);
          }
          else {
            // just a regular file - we don't have to extract all directories
        
            // if replace only is set 
            if (bReplaceOnly) {
              
              // test to see if the file exists
              File fFile = new File(sDiskPath);
              
              // it exist
              if (fFile.exists()) {
                // simple replace 
                if (!extractFile(sJarPath,sDiskPath)) {
                  return false;
                }
                
                // and then update the usergroup
                updateUserGroupForFile(sDiskPath);
              }
            }
            else { 
              // extract the file
              if (!extractFile(sJarPath,sDiskPath)) {
                return false;
              }
              // now update the usergroup for the single file
              updateUserGroupForFile(sDiskPath);              
            }
          }
        }
      }

    }
    catch (Exception e) {
      logMessage("PatchEngineImpl.doExtract: caught exception " + e.getMessage());
      return false;
    }
    return bExtractResult;
  }

  
    /**
   * Sets the unix owner and group of a file, or recursively of a directory
   * when the location ends with a '*'.
   *
   * @return         - boolean return
   */
  private boolean updateUserGroupForFile(String sLocation) {
    // define a boolean return variable
    boolean bUpdateResult = true;
    
    logMessage("PatchEngineImpl.updateUserGroupForFile: start");
    
    try {
      if (_bUpdateUserGroup) {
        
        // okay is this a directory
        if (sLocation.endsWith("*")) {
          logMessage("PatchEngineImpl.updateUserGroupForFile: location is >" + sLocation + "<");
          String sPath = sLocation.substring(0,sLocation.length() - 2);
          logMessage("PatchEngineImpl.updateUserGroupForFile: sPath is >" + sPath + "<");
          String sParent = new File(sPath).getParent();
          logMessage("PatchEngineImpl.updateUserGroupForFile: sParent is >" + sParent + "<");
          String sDir = sPath.substring(sParent.length() + 1);     
          logMessage("PatchEngineImpl.updateUserGroupForFile: sDir is >" + sDir + "<");
          
          String sCommand = "run";
          String sPlatform = null;
          if (feTargetEnv.isLinux()){
            sPlatform = "Linux";
          }

          String sRun         = "/bin/chown -R " + _sUnixUser + " " + sDir;
          String sWorkingDir  = sParent;
          String sOutputDir   = sParent;
          String sReportError = null;
          
          // now put it together
          String sCommandLine = sCommand + _sDeliminator + sPlatform + _sDeliminator + "ALL" + _sDeliminator + reportError + _sDeliminator + sRun + _sDeliminator + sWorkingDir + _sDeliminator + sOutputDir;
          
           logMessage("PatchEngineImpl.updateUserGroupForFile: sCommand      = >" + sCommand + "<");
          logMessage("PatchEngineImpl.updateUserGroupForFile: sPlatform     = >" + sPlatform + "<");
          logMessage("PatchEngineImpl.updateUserGroupForFile: sRun          = >" + sRun + "<");          
          logMessage("PatchEngineImpl.updateUserGroupForFile: sWorkingDir   = >" + sWorkingDir + "<");
          logMessage("PatchEngineImpl.updateUserGroupForFile: sOutputDir    = >" + sOutputDir + "<");
            
         // okay run the command
          bUpdateResult = doRun(sCommandLine);
          logMessage("PatchEngineImpl.updateUserGroupForFile: back from doRun - bUpdateResult = >" + Boolean.toString(bUpdateResult) + "<");
          
          sRun         = "/bin/chgrp -R " + _sUnixGroup + " " + sDir;
          sCommandLine = sCommand + _sDeliminator + sPlatform + _sDeliminator + "ALL" + _sDeliminator + reportError + _sDeliminator + sRun + _sDeliminator + sWorkingDir + _sDeliminator + sOutputDir;
          
          logMessage("PatchEngineImpl.updateUserGroupForFile: sCommand      = >" + sCommand + "<");
          logMessage("PatchEngineImpl.updateUserGroupForFile: sPlatform     = >" + sPlatform + "<");
          logMessage("PatchEngineImpl.updateUserGroupForFile: sRun          = >" + sRun + "<");          
          logMessage("PatchEngineImpl.updateUserGroupForFile: sWorkingDir   = >" + sWorkingDir + "<");
          logMessage("PatchEngineImpl.updateUserGroupForFile: sOutputDir    = >" + sOutputDir + "<");
            
          // okay run the command
           bUpdateResult = doRun(sCommandLine);
          
           logMessage("PatchEngineImpl.updateUserGroupForFile: back from doRun - bUpdateResult = >" + Boolean.toString(bUpdateResult) + "<");
 
        }
        else {
          // it isn't a directory
          logMessage("PatchEngineImpl.updateUserGroupForFile: single file is >" + sLocation + "<");
          String sCommand = "run";
          String sPlatform = null;
          if (feTargetEnv.isLinux()){
            sPlatform = "Linux";
          }

          String sRun         = "/bin/chown " + _sUnixUser + " " + sLocation;
          String sWorkingDir  = "+DSH+/bin";
          String sOutputDir   = "+DSH+/bin";
          String sReportError = null;
          
          // now put it together
          String sCommandLine = sCommand + _sDeliminator + sPlatform + _sDeliminator + "ALL" + _sDeliminator + reportError + _sDeliminator + sRun + _sDeliminator + sWorkingDir + _sDeliminator + sOutputDir;
          
           logMessage("PatchEngineImpl.updateUserGroupForFile: sCommand      = >" + sCommand + "<");
          logMessage("PatchEngineImpl.updateUserGroupForFile: sPlatform     = >" + sPlatform + "<");
          logMessage("PatchEngineImpl.updateUserGroupForFile: sRun          = >" + sRun + "<");          
          logMessage("PatchEngineImpl.updateUserGroupForFile: sWorkingDir   = >" + sWorkingDir + "<");
          logMessage("PatchEngineImpl.updateUserGroupForFile: sOutputDir    = >" + sOutputDir + "<");
            
          // okay run the command
          bUpdateResult = doRun(sCommandLine);
          logMessage("PatchEngineImpl.updateUserGroupForFile: back from doRun - bUpdateResult = >" + Boolean.toString(bUpdateResult) + "<");
            
          // update the usergroup 
          sRun         = "/bin/chgrp " + _sUnixGroup + " " + sLocation;
          sCommandLine = sCommand + _sDeliminator + sPlatform + _sDeliminator + "ALL" + _sDeliminator + reportError + _sDeliminator + sRun + _sDeliminator + sWorkingDir + _sDeliminator + sOutputDir;
         
          logMessage("PatchEngineImpl.updateUserGroupForFile: sCommand      = >" + sCommand + "<");
          logMessage("PatchEngineImpl.updateUserGroupForFile: sPlatform     = >" + sPlatform + "<");
          logMessage("PatchEngineImpl.updateUserGroupForFile: sRun          = >" + sRun + "<");          
          logMessage("PatchEngineImpl.updateUserGroupForFile: sWorkingDir   = >" + sWorkingDir + "<");
          logMessage("PatchEngineImpl.updateUserGroupForFile: sOutputDir    = >" + sOutputDir + "<");
            
          // okay run the command
          bUpdateResult = doRun(sCommandLine);
          logMessage("PatchEngineImpl.updateUserGroupForFile: back from doRun - bUpdateResult = >" + Boolean.toString(bUpdateResult) + "<");
    
        }
      }
      else {
        logMessage("PatchEngineImpl.updateUserGroupForFile: do not need to update");
      }
    }
    catch (Exception e) {
      logMessage("PatchEngineImpl.updateUserGroupForFile: caught Exception = >" + e.getMessage() + "<");
      bUpdateResult = false;        
    }
    
    return bUpdateResult;
  }

  
  

    /**
   * Renames a file to a .bak file unless a .bak file already exists.
   */
  private void backupFile(String sFile) {
    boolean bVerifySuccess = true;
    
    // the name of the backup file
    String sBackUp = sFile + ".bak";
    
    // get a file object
    File fBackFile = null;
    File fSource   = new File(sFile);
    
    fBackFile = new File(sBackUp);       
    
    // it there is already a bak version, we are going to
    // assume that this mean the patch has already applied once
    if (fBackFile.exists()) {
      return;
    }
    
    // move the source to the bak
    fSource.renameTo(fBackFile);
    
    // now update the user group for the file
    bVerifySuccess = updateUserGroupForFile(sBackUp);
    logMessage("PatchEngineImpl.backupDir: the update of user/group for >" + sBackUp + "< returned >" + Boolean.toString(bVerifySuccess) + "<");

    mySleep(250);	
    
    return; 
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
    * extractFile - Extract a single file from the patch jar.
    *
    * @param            sJarPath
    *                     - path of the entry in the patch jar
    *
    *
    * @param            sExtractFile
    *                     - path of the file to write
    *
    * @return           boolean
    *                     - Did it succeed
    */
    private boolean extractFile(String sJarPath, String sExtractFile) {
      JarFile             jfPatchJar          = null;
      ZipEntry            zeJarEntry          = null;
      InputStream         isInput             = null;
      BufferedInputStream bisInput            = null;
      boolean             bSuccess            = true;
      int                 iSize               = 512;
      int                 iReadResult         = -1;
      byte[]              bBuf                = new byte[iSize];
      FileOutputStream    fosOutput           = null;
      BufferedOutputStream    bosOutput       = null;
      long lJarDate                           = -1;
      try{

         try {
             jfPatchJar = new JarFile(_sPatchJar);
             
             zeJarEntry = jfPatchJar.getEntry(sJarPath);
             if (zeJarEntry == null){
              bSuccess = false;
             }
             else {
	            lJarDate = zeJarEntry.getTime();
	            isInput = jfPatchJar.getInputStream(zeJarEntry);
	            bisInput = new BufferedInputStream(isInput);
	            	    
	            fosOutput = new FileOutputStream(sExtractFile);
	            bosOutput = new BufferedOutputStream(fosOutput);
		
	            while ((iReadResult = bisInput.read(bBuf, 0, iSize)) != -1) {
	     	  bosOutput.write(bBuf, 0, iReadResult);
		  bosOutput.flush();
	            }
	  	  }
         }
         catch (IOException ioException) {
           logMessage("PatchEngineImpl.extractFile: caught IOException = >" + ioException.getMessage() + "<");
           appendPatchErrorMsg("PatchEngineImpl.extractFile: caught IOException = >" + ioException.getMessage() + "<");
           bSuccess = false;
         }
         catch (Exception e) {
           logMessage("PatchEngineImpl.extractFile: caught Exception = >" + e.getMessage() + "<");
	   appendPatchErrorMsg("PatchEngineImpl.extractFile: caught Exception = >" + e.getMessage() + "<");
           bSuccess = false;
         }
         finally {
            if (isInput != null) {
              isInput.close();
            }
            if (bisInput != null) {
              bisInput.close();
            }
            if (fosOutput != null) {
            	      fosOutput.close();
            	  }
            if (bosOutput != null) {
            	      bosOutput.close();
            	  }
            if (jfPatchJar != null) {
              jfPatchJar.close();
            }
         }
      }
      catch (IOException e) {
        bSuccess = false;
      }

      if (zeJarEntry != null){
        if (lJarDate != -1){
          File f = new File(sExtractFile);
          if (f != null){
            f.setLastModified(lJarDate);
            logMessage("PatchEngineImpl.extractFile: set last modifiled date");
          }
        }
      }
      return bSuccess;
    }



 /** 
   * getJarIndex - Retrieve the entries of the patch jar.
 *
   * @return           Enumeration
 *                     - List of the entries in the patch jar
 *
   * @exception        IOException
   *                     - if the patch jar cannot be opened
   */
  public Enumeration getJarIndex(String sJarFile) throws IOException {
    return new JarFile(_sPatchJar).entries();
  }

  
  
    /**
   * Copies a single file based on the command line.
   *
   * @param            sCommandLine
   *                         - the command to parse
   *
   * @return                 - boolean result of the operation
   */
  private boolean doCopy(String sCommandLine) {
    logMessage("PatchEngineImpl.doCopy: " +  sCommandLine);
    String  sCommand          = null;
    String  sPlatform         = null;
    String  sDatabase         = null;
    String  sFrom             = null;
    String  sTo               = null;
    String  sForce            = null;
    boolean bPassedDatabase   = true;

    try {
      FalconStringTokenizer fstTokenizer = new FalconStringTokenizer(sCommandLine,_sDeliminator);
      if (fstTokenizer == null) {
        return true;
      }

      // first token is command
      sCommand = fstTokenizer.nextToken();

      // second token is platform
      sPlatform = fstTokenizer.nextToken();

      // third token is database
      sDatabase = fstTokenizer.nextToken();

      // fourth token is the report error flag
      try {
        reportError = fstTokenizer.nextToken();
        if (reportError.equals("")){
          reportError = "errorcontinue";
        }
      } catch (Exception e) {
          reportError = "errorcontinue";
      }
      
      // fifth token is from path
      sFrom = fstTokenizer.nextToken();

      // sixth is to path
      sTo = fstTokenizer.nextToken();

      // seventh token is force flag
      sForce = fstTokenizer.nextToken();

      // debug stuff
      logMessage("PatchEngineImpl.doCopy sCommand  = >" + sCommand + "<");
      logMessage("PatchEngineImpl.doCopy sPlatform = >" + sPlatform + "<");
      logMessage("PatchEngineImpl.doCopy sDatabase = >" + sDatabase + "<");
      logMessage("PatchEngineImpl.doCopy reportError = >" + reportError + "<");
      logMessage("PatchEngineImpl.doCopy sFrom     = >" + sFrom + "<");
      logMessage("PatchEngineImpl.doCopy sTo       = >" + sTo + "<");
      logMessage("PatchEngineImpl.doCopy sForce    = >" + sForce + "<");
      boolean bForce = (new Boolean(sForce)).booleanValue();
      logMessage("PatchEngineImpl.doCopy bForce    = >" + Boolean.toString(bForce) + "<");

      // verify that the command is applicable to the current platform
      if (verifyPlatform(sPlatform)) {
        logMessage("PatchEngineImpl.doCopy passed platform check");
      } else {
        return true;
      }

      // now if we are through here - we can check the database
      bPassedDatabase = verifyDatabase(sDatabase);
      if (bPassedDatabase) {
        logMessage("PatchEngineImpl.doCopy passed database check");
      }

      if (!bPassedDatabase) {
        return false;
      }

      // okay lets expand the from file
      String sFromFile    = expandCommandLine(sFrom);
      String sToFile      = expandCommandLine(sTo);
      
      // okay lets switch the falcon root
      if (_bSwitchFalconRoot) {
        sFromFile = parseFalconRoot(sFromFile,_sCurrentFalconRoot,_sTargetFalconRoot);
      }
      
      // okay lets switch the falcon root
      if (_bSwitchFalconRoot) {
        sToFile = parseFalconRoot(sToFile,_sCurrentFalconRoot,_sTargetFalconRoot);
      }
      
      logMessage("PatchEngineImpl.doCopy sFrom     = >" + sFromFile + "<");
      logMessage("PatchEngineImpl.doCopy sTo       = >" + sToFile + "<");

      // okay at this point we should be making this only for one file
      File fFromFile = new File(sFromFile);
      File fToFile   = new File(sToFile);
      
      // if the from doesn't exist
      if (!fFromFile.exists()) {
        return false;
      }

      if (fFromFile.isDirectory()) {
        return false;
      }

      // if the to already exists do a backup
      if (fToFile.exists()) {
        if (_bBackUp) {
          backupFileByCopy(sToFile);
        }
      }

      // now copy the file
      if (!(fToFile.exists()) || bForce) {
        if (fToFile.exists()) {
          if (bForce) {
          	      System.gc();
          	      fToFile.delete();
          	      mySleep(250);
          	}
        }
        FileInputStream        fis1  = null;
        FileOutputStream       fis2  = null;
        BufferedInputStream    bis1  = null;
        BufferedOutputStream   bis2  = null;
        fis1 = new FileInputStream( fFromFile );
        fis2 = new FileOutputStream( fToFile );
        bis1 = new BufferedInputStream(fis1);
        bis2 = new BufferedOutputStream(fis2);
        
        int numBytes;
        byte[] buf = new byte[1024];
        while ((numBytes = bis1.read(buf)) > 0){
          bis2.write(buf, 0, numBytes);
        }

        bis1.close();
        bis2.close();
      } else {
        return false;
      }
    }
    catch (Exception e) {
       appendPatchErrorMsg("PatchEngineImpl.doCopy: [" + sCommandLine + "] caught Exception = >" + e.getMessage() + "<");
      return false;
    }

    return true;

  }  // end of doCopy

    
    
    public static void appendPatchErrorMsg ( String sMsg )
    {
        if ( sMsg.indexOf ( "Start installing" ) >= 0)
            _sPatchErrorMsg += sMsg + NEWLINE;
        else
            _sPatchErrorMsg += "FalconUpdateError: " + sMsg + NEWLINE;
    }

    
    private boolean verifyDirectory ( String sPath )
    {
        boolean bResult = true;
        
        int RETRY = 1;
        File oFile = new File ( sPath );
        
        if ( oFile.exists() )
        {
            if ( oFile.isDirectory() )
            {
    
            }
            else
                bResult = false;
        }
        else
            bResult = oFile.mkdirs();
        
        return bResult;
    }


    //
    // Getter and setter for _bUpdateUserGroup 
    //
    public boolean getUpdateUserGroup() {
      return _bUpdateUserGroup;
    }

    public void setUpdateUserGroup(boolean b) {
      _bUpdateUserGroup = b;
    }

    
    //
    // backupFileByCopy - copy the old file into a new backup file
    //                    and update its user/group.
    //
    private void backupFileByCopy ( String sFile )
    {
        try
        {
            File oFrom = new File ( sFile );
            
            String tmpString = getBackupName(sFile, "bak");
            File oTo = new File(tmpString);
            FileOutputStream os = new FileOutputStream(oTo);
            FileInputStream is = new FileInputStream(oFrom);
            
            int size = (int)oFrom.length();
            // a zero-length buffer would make read() return 0 forever
            byte[] bs = new byte[size > 0 ? size : 1];
            
            int n = 0;
            while ((n = is.read(bs, 0, bs.length)) != -1)
            {
                os.write(bs,0,n);
            }
            os.flush();
            
            os.close();
            is.close();
            
            mySleep(1000);
            boolean result = updateUserGroupForFile(tmpString);   
            logMessage("PatchEngineImpl.backupFileByCopy user/group result >" + Boolean.toString(result) + "<");
        }
        catch (java.io.FileNotFoundException fnfe)
        {
            logMessage("PatchEngineImpl.backupFileByCopy: caught FileNotFoundException " + fnfe.getMessage());
        }
        catch (java.io.IOException ex)
        {
            logMessage("PatchEngineImpl.backupFileByCopy: caught IOException " + ex.getMessage());
        }
    }

    // -------------------- End of backupFileByCopy ---------------------------
    
    //
    // getBackupName - Create a unique backup file name
    //
    public String getBackupName(String sFrom, String sAppend)
    {
        File oFrom = new File(sFrom + "." + sAppend);
        String tmpTo = sFrom + "." + sAppend;
        if (oFrom.exists())
        {
            boolean bLoop = true;
            int Counter = 0;
            while (bLoop == true)
            {
                tmpTo = sFrom + Integer.toString(Counter) + "." + sAppend;
                oFrom = new File(tmpTo);
                if (oFrom.exists())
                {
                    Counter++;
                }
                else
                {
                    bLoop = false;
                }
            }
            
        }
        return tmpTo;
    }

    
    //
    // doDelete - delete the give file or directory
    //            just log errors for now
    //
    private boolean doDelete ( String sCommand )
    {
         logMessage("PatchEngineImpl.doDelete: " + sCommand);
         boolean bResult = true;
         String sPlatform = null;
         String sDatabase = null;
         String LOCATION = null;
         String DIRECTORY = null;
         FalconStringTokenizer sTokenizer = null;
         String sLocation = null;
         
         try {
            sTokenizer = new FalconStringTokenizer ( sCommand, _sDeliminator);
            
             if ( sTokenizer != null )
             {
                                    logMessage("PatchEngineImpl.doDelete: parse command line");
                 String sCommand1   = sTokenizer.nextToken();
                 String sPlatform1  = sTokenizer.nextToken();
                 String sDatabase1  = sTokenizer.nextToken();
                 try
                 {
                    reportError  = sTokenizer.nextToken();
                    if ( reportError.equals("") )
                    { 
                        reportError = "errorcontinue";
                    }
                 }
                 catch (Exception ex) {
                    reportError = "errorcontinue";
                 }      
                 String sLocation1  = sTokenizer.nextToken();
                 
                 logMessage("PatchEngineImpl.doDelete sCommand  = >" + sCommand1 + "<");
                 logMessage("PatchEngineImpl.doDelete sPlatform = >" + sPlatform1 + "<");
                 logMessage("PatchEngineImpl.doDelete sDatabase = >" + sDatabase1 + "<");
                 logMessage("PatchEngineImpl.doDelete reportError = >" + reportError + "<");
                 logMessage("PatchEngineImpl.doDelete sLocation = >" + sLocation1 + "<");
                        
                
                 if (     verifyPlatform(sPlatform1) )
                 {
                  logMessage("PatchEngineImpl.doDelete passed platform check");
                  if ( verifyDatabase(sDatabase1) != false )
                  {
                    logMessage("PatchEngineImpl.doDelete passed database check");
                      
                    sLocation = expandCommandLine(sLocation1);
                    
                    if (_bSwitchFalconRoot)
                    {
                        sLocation = parseFalconRoot(sLocation,_sCurrentFalconRoot,_sTargetFalconRoot);
                    }
                    
                                        logMessage("PatchEngineImpl.doDelete sLocation     = >" + sLocation + "<");
                    
                     File oFile = new File ( sLocation );
                     if ( oFile.exists() )
                     {
                          if ( oFile.isDirectory() )
                          {
                                            logMessage("PatchEngineImpl.doDelete call deleteDir for >" + sLocation + "<");
                                bResult = deleteDir ( oFile );
                                logMessage("PatchEngineImpl.doDelete back from deleteDir and bResult = >" + Boolean.toString(bResult) + "<");
                          }
                          else
                          {
                                            logMessage("PatchEngineImpl.doDelete single file - delete >" + sLocation + "<");
                                System.gc();
                                bResult = oFile.delete();
                                logMessage("PatchEngineImpl.doDelete delete bResult = >" + Boolean.toString(bResult) + "<");
                            }
                     }
                     else
                     {
                         logMessage("PatchEngineImpl.doDelete >" + sLocation + "< does not exist");
                         bResult = false;
                     }
                  }
                  }
                  else
                  {
                     
                  }
              } 
         }
         catch ( Exception oException )
         {            logMessage("PatchEngineImpl.doDelete caught exception " + oException.getMessage());
             bResult = false;
          }
         
         return bResult;
    }

    // ----------------------------- End of doDelete --------------------------
    
    //
    // Getter and setter for _bBackUp 
    // so we can set up the back up file and 
    // if we should make a back up
    //
    public void setBackUp ( boolean bBackUp )
    {
        _bBackUp = bBackUp;
    }


    public boolean getBackUp ( )
    {
        return _bBackUp;
    }

    //
    //    deleteDir - delete a directory and all of its children
    //            
    private boolean deleteDir(File dir) 
    {
        logMessage("PatchEngineImpl.deleteDir: start"); 
        logMessage("PatchEngineImpl.deleteDir: dir = >" + dir.getAbsolutePath() + "<");
        if ( dir.isDirectory() )
        {
            logMessage("PatchEngineImpl.deleteDir: dir >" + dir.getAbsolutePath() + "< - is a directory"); 
            String[] children = dir.list();
            logMessage("PatchEngineImpl.deleteDir: dir >" + dir.getAbsolutePath() + "< - found children"); 
            for ( int i=0; i<children.length; i++ ) 
            {
                              logMessage("PatchEngineImpl.deleteDir: for dir >" + dir.getAbsolutePath() + "< - delete >" + children[i] + "<"); 
                
                boolean deletestatus = deleteDir(new File(dir, children[i]));
                              logMessage("PatchEngineImpl.deleteDir: for dir >" + dir.getAbsolutePath() + "< - delete >" + children[i] + "< result >" + Boolean.toString(deletestatus) + "<"); 
                if (!deletestatus) 
                {
                    return false;
                }
            }
        } 
        logMessage("PatchEngineImpl.deleteDir: dir >" + dir.getAbsolutePath() + "< - file so now delete"); 
        int RETRY = 1;
        int i = 0;
        boolean bResult = false;
        
                System.gc();        
        while ( RETRY != 0 && i++ <=  5)
        {
            bResult = dir.delete();
            if ( bResult )
                RETRY = 0;
            else
                            logMessage("PatchEngineImpl.deleteDir: retry delete on >" + dir.getAbsolutePath() + "<");
        }
            
                logMessage("PatchEngineImpl.deleteDir: delete dir result = >" + Boolean.toString(bResult) + "<");
        return bResult;
    }

    // ----------------------- deleteDir end -------------------------------
    
    //
    // doMove - move the given file or directory
    //          just log errors for now
    //
    private boolean doMove ( String sCommand )
    {
        logMessage("PatchEngineImpl.doMove: " + sCommand);
        boolean bResult = true;
        String sPlatform = null;
        String sDatabase = null;
        String sForce = null;
        String LOCATION = null;
        String DIRECTORY = null;
        boolean bForce = false;
        int PRINTER = 0;
        int FUNCTIONDIR = 1;

        FalconStringTokenizer sTokenizer = null;
        String sFrom = null;
        String sTo   = null;
        
        try {
            sTokenizer = new FalconStringTokenizer ( sCommand, _sDeliminator);
            if ( sTokenizer != null )
            {
                String sCommand1   = sTokenizer.nextToken();
                String sPlatform1  = sTokenizer.nextToken();
                String sDatabase1  = sTokenizer.nextToken();
                try
                {
                    reportError  = sTokenizer.nextToken();
                    if ( reportError.equals("") )
                    {  
                        reportError = "errorcontinue";
                    }
                 }
                 catch (Exception ex) {
                    reportError = "errorcontinue";
                 }      
                
                String sFrom1  = sTokenizer.nextToken();
                String sTo1  = sTokenizer.nextToken();
                String sForce1 = sTokenizer.nextToken();
                
                logMessage("PatchEngineImpl.doMove sCommand  = >" + sCommand1 + "<");
                logMessage("PatchEngineImpl.doMove sPlatform = >" + sPlatform1 + "<");
                logMessage("PatchEngineImpl.doMove sDatabase = >" + sDatabase1 + "<");
                logMessage("PatchEngineImpl.doMove reportError = >" + reportError + "<");
                logMessage("PatchEngineImpl.doMove sFrom     = >" + sFrom1 + "<");
                logMessage("PatchEngineImpl.doMove sTo       = >" + sTo1 + "<");
                logMessage("PatchEngineImpl.doMove sForce    = >" + sForce1 + "<");
            
                
                bForce=(new Boolean(sForce1)).booleanValue();
                logMessage("PatchEngineImpl.doMove bForce    = >" + Boolean.toString(bForce) + "<");

                if (     verifyPlatform(sPlatform1) )
                {
                 logMessage("PatchEngineImpl.doMove passed platform check");
                 if ( verifyDatabase(sDatabase1) != false )
                 {
                     logMessage("PatchEngineImpl.doMove passed database check");
                     
                     sFrom = expandCommandLine(sFrom1);
                     sTo = expandCommandLine(sTo1);
                     
                     if (_bSwitchFalconRoot)
                     {
                            sFrom = parseFalconRoot(sFrom,_sCurrentFalconRoot,_sTargetFalconRoot);
                     }
                     if (_bSwitchFalconRoot)
                     {
                            sTo = parseFalconRoot(sTo,_sCurrentFalconRoot,_sTargetFalconRoot);
                     }
                     
                     logMessage("PatchEngineImpl.doMove sFrom     = >" + sFrom + "<");
                     logMessage("PatchEngineImpl.doMove sTo       = >" + sTo + "<");
                     
                     File oFileFrom = new File ( sFrom );
                     File oFileTo = new File (sTo);
                     
                     if ( oFileFrom.exists() )
                     {
                          if ( (oFileTo.exists()) && (bForce == false)) {
                              bResult = false;
                          }
                          else
                          {
                              // fall back to a copy when the rename fails
                              if ( !oFileFrom.renameTo(oFileTo) )
                              {
                                  Path from = oFileFrom.toPath(); 
                                  Path to = oFileTo.toPath(); 
                                  Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
                              }
                              
                              mySleep(250);                   
                          }
                     }
                     else
                     {
                          bResult = false;
                     } 
                 }
                }
              }
            else
            {
                bResult = false;
            }
         }
         catch ( Exception oException )
         {
            logMessage("PatchEngineImpl.doMove: caught exception " + oException.getMessage());
            bResult = false;
          }
             
        return bResult;
    }

    
    //
    // Getter and setter for _bOverWrite
    // used to set the overwrite flag 
    //         
    public void setOverWrite ( boolean bOverWrite )
    {
        _bOverWrite = bOverWrite;
    }


    public boolean getOverWrite ( )
    {
        return _bOverWrite;
    }

    
    //
    // restorePropertyFile - Restore the given property file: lines saved
    //                       as MODIFY comments are put back and the line
    //                       after them as well as INSERT markers and the
    //                       line after them are dropped.
    //
    private boolean restorePropertyFile ( String sPlatform, String sFile )
    {
        // get a file specifier
        FileInputStream oInputStream = null;
        InputStreamReader osr = null;
        BufferedReader in = null;
        FileOutputStream oOutputStream = null;
        OutputStreamWriter os = null;
        
        BufferedWriter out = null;
        
        String tmpFile = sFile + ".hld";
        
        boolean bEOF = false;
        
        boolean bInsert = false;
        boolean bModify = false;
        
        String sLine = null;
        String sUCLine = null;
        
        File oInFile = null;
        File oOutFile = null;
        
        int RETRY = 5;
        int Count = 0;
        
        // Open file for read and string for properties
        try
        {
            oInputStream = new FileInputStream ( sFile );
            osr = new InputStreamReader (oInputStream);
            in = new BufferedReader(osr);
        }
        
        catch ( FileNotFoundException oException )
        {
                return true;
        }
        
        
        try
        {
            oOutputStream = new FileOutputStream ( tmpFile );
            os = new OutputStreamWriter (oOutputStream);
            out = new BufferedWriter(os);
        }
        
        catch ( Exception oException )
        {
                return false;
            }
        
        // Loop thru lines looking for what to do
        try
        {
            sLine = in.readLine();
            if (sLine == null)
            {
                bEOF = true;
            }
        }
        catch ( IOException ex )
        {
            bEOF = true;
        }
        
        String MODIFY = "#" + sPlatform + "MODIFY" + " ";
        String INSERT = "#" + sPlatform + "INSERT";
        
        int i = 0;
        while ( bEOF == false )
        {
            bModify = false;
            bInsert = false;
                     
            if ( sLine.startsWith( MODIFY ))
            {
                sLine = sLine.substring ( MODIFY.length() );
                
                try
                {
                    out.write ( sLine );
                    out.newLine();
                    bModify = true;
                }
                catch ( IOException ex )
                {
                    bEOF = true;
                }
                
            }
            else if ( sLine.startsWith( INSERT ))
            {
                bInsert = true;
            }
            else
            {
                
                try
                {
                    out.write ( sLine );
                    out.newLine();
                }
                catch ( IOException ex )
                {
                    bEOF = true;
                }
                
            }  //end else
                
            try
            {
                if ( bModify == true || bInsert == true )
                {
                    // bypass this line
                    sLine = in.readLine();
                }
                sLine = in.readLine();
                if (sLine == null)
                {
                    bEOF = true;
                }
                
            }
            catch ( IOException ex )
            {
                bEOF = true;
            }
            
        } //end while
        
        
        try
        {
        
            in.close();
            oInputStream.close();
             
            out.flush();
            out.close();
            
        }
        catch ( Exception oException )
        {
        }
        
        mySleep(250);                   
        
        oInFile = new File ( sFile );
        oOutFile = new File ( tmpFile );
        
        boolean bResult = true;
        
        Count = 0;
        boolean bSubResult=false;
        
        System.gc();
                //
                //    We don't know the order that delete or renameTo may fail.
                //    So we separate and track them independently.
                //
        while ( Count < RETRY )
        {
            boolean bDeleteResult = oInFile.delete();
            mySleep(250);                   
            
            
            if (bDeleteResult == false) {
                        logMessage("PatchEngineImpl.delete: file failed " + Count + " times. File=" + oInFile.getAbsolutePath());
                        System.gc();
                        bDeleteResult=true;
            }
            
            bSubResult = bResult & oOutFile.renameTo(oInFile);
            mySleep(250);                   
            
            if ( bSubResult == true)
                Count =  RETRY;
            else {
                        logMessage("PatchEngineImpl.renameTo: file failed " + Count + " times. File=" + oInFile.getAbsolutePath());
                        System.gc();
            }
                    
            Count++;
        }
        
        bResult = bSubResult;
        
        return bResult;
    }

    // ------------- End of restore ----------------------------------------------
    
    //
    // doAddLineToFile - add a line in the given file. 
    //
    private boolean doAddLineToFile ( String sCommand )
    {
        logMessage("PatchEngineImpl.doAddLineToFile: >" + sCommand + "<");
        boolean bResult  = true;
        boolean bExactMatch = true;
        boolean bAfter = true;
        boolean bOnce = true;
        
        FalconStringTokenizer sTokenizer = null;
        String sFile = null;
        String sTestString = null;
        String sLine       = null;
        
        try {
            sTokenizer = new FalconStringTokenizer ( sCommand, _sDeliminator);
            if ( sTokenizer != null )
            {
                String sCommand1   = sTokenizer.nextToken();
                String sPlatform1  = sTokenizer.nextToken();
                String sDatabase1  = sTokenizer.nextToken();
                try
                {
                    reportError  = sTokenizer.nextToken();
                    if ( reportError.equals("") )
                    {  
                        reportError = "errorcontinue";
                    }
                 }
                 catch (Exception ex) {
                    reportError = "errorcontinue";
                 }      
                String sFile1      = sTokenizer.nextToken();
                String sTestString1 = sTokenizer.nextToken();
                String sLine1      = sTokenizer.nextToken();
                
                try
                {
                    String sBool1 = sTokenizer.nextToken();
                    if ( sBool1 != null )
                    {
                        if ( sBool1.equalsIgnoreCase("contains"))
                        {
                            bExactMatch = false;
                        }
                    }
                }
                catch ( Exception oException )
                {
                }
                try
                {
                    String sBool1 = sTokenizer.nextToken();
                    if ( sBool1 != null )
                    {
                        if ( sBool1.equalsIgnoreCase("before"))
                        {
                            bAfter = false;
                        }
                    }
                }
                catch ( Exception oException )
                {
                }
                try
                {
                    String sBool1 = sTokenizer.nextToken();
                    if ( sBool1 != null )
                    {
                        if ( sBool1.equalsIgnoreCase("all"))
                        {
                            bOnce = false;
                        }
                    }
                }
                catch ( Exception oException )
                {
                }
                
                logMessage("PatchEngineImpl.doAddLineToFile: sCommand            = >" + sCommand1 + "<");
                logMessage("PatchEngineImpl.doAddLineToFile: sPlatform           = >" + sPlatform1 + "<");
                logMessage("PatchEngineImpl.doAddLineToFile: sDatabase           = >" + sDatabase1 + "<");
                logMessage("PatchEngineImpl.doAddLineToFile: reportError         = >" + reportError + "<");
                logMessage("PatchEngineImpl.doAddLineToFile: sFile               = >" + sFile1 + "<");
                logMessage("PatchEngineImpl.doAddLineToFile: sTestString         = >" + sTestString1 + "<");
                logMessage("PatchEngineImpl.doAddLineToFile: sLine               = >" + sLine1 + "<");
                logMessage("PatchEngineImpl.doAddLineToFile: bExactMatch         = >" + Boolean.toString(bExactMatch) + "<");
                logMessage("PatchEngineImpl.doAddLineToFile: bAfter              = >" + Boolean.toString(bAfter) + "<");
                logMessage("PatchEngineImpl.doAddLineToFile: bOnce               = >" + Boolean.toString(bOnce) + "<");
                
                sFile                   = expandCommandLine(sFile1);
                sTestString             = expandCommandLine(sTestString1);     
                sLine                   = expandCommandLine(sLine1);           
                logMessage("PatchEngineImpl.doAddLineToFile: sExpandedFile       = >" + sFile + "<");
                logMessage("PatchEngineImpl.doAddLineToFile: sExpandedTestString = >" + sTestString + "<");
                logMessage("PatchEngineImpl.doAddLineToFile: sExpandedLine       = >" + sLine + "<");

                if (verifyPlatform(sPlatform1))
                {
                                    logMessage("PatchEngineImpl.doAddLineToFile: passed platform check");
                    if (    verifyDatabase(sDatabase1) != false)
                    {
                                            logMessage("PatchEngineImpl.doAddLineToFile: passed database check");
                                            logMessage("PatchEngineImpl.doAddLineToFile: first check to see if the line is already there");
                        try
                        {
                            if ( isLineInFile ( sFile, sLine ) == true )
                            {
                                            logMessage("PatchEngineImpl.doAddLineToFile: line all ready there - skip");
                                  return true;
                              }
                        } catch ( FileNotFoundException oException )
                        {
                                            logMessage("PatchEngineImpl.doAddLineToFile: file not found during check - exit method");
                              return false;
                          }
                          mySleep(250);                   

                                            logMessage("PatchEngineImpl.doAddLineToFile: line not found so lets add it");
                        if ( addLineToFile ( sFile, sTestString, sLine, bExactMatch, bAfter, bOnce ) == true )
                          {
                                            logMessage("PatchEngineImpl.doAddLineToFile: line added");
                              bResult = true;
                          }
                          else
                          {
                                            logMessage("PatchEngineImpl.doAddLineToFile: line add failed");
                              bResult  = false;
                              appendPatchErrorMsg ( "PatchEngineImpl.doAddLineToFile: [" + sCommand + "] on file:" + sFile + " failed<");
                          }
                          mySleep(250);                   
                        
                      }
                  }
             }
             else
                 bResult = false;
         }
         catch ( Exception oException )
         {

                    logMessage("PatchEngineImpl.doAddLineToFile: caught Exception");
                    logMessage("PatchEngineImpl.doAddLineToFile: " + oException.getMessage());
                 bResult = false;
                    appendPatchErrorMsg ( "PatchEngineImpl.doAddLineToFile: [" + sCommand + "] caught Exception = >" + oException.getMessage() + "<");
          }
         
         return bResult;
    }

    // ----------------- End of doAddLineToFile -------------------------------------------
    
    //
    // isLineInFile - Check to see if the given line 
    //                is already in the given properties file
    //
    private boolean isLineInFile ( String sFile, String sLine ) throws FileNotFoundException
    {
        boolean bResult = false;

        // get a file specifier
        FileInputStream oInputStream = null;
        InputStreamReader osr = null;
        BufferedReader in = null;
        String sLineFromFile = null;
        String sLineFromFileUC = null;
        
        boolean bEOF = false;
        
        try
        {
            oInputStream = new FileInputStream ( sFile );
            osr = new InputStreamReader (oInputStream);
            in = new BufferedReader(osr);
        }
        
        catch ( FileNotFoundException oException )
        {
            throw oException;
        }
        
        String sUCString = null;

        
        try
        {
            sLineFromFile = in.readLine();
            
            if (sLineFromFile == null)
            {
                bEOF = true;
            }
        }
        catch ( IOException ex )
        {
            bEOF = true;
        }
            
        while ( (bEOF == false))
        {
            
            // Check to see if the line matches

            if (  sLineFromFile.equalsIgnoreCase(sLine))
            {
                bResult = true;
                break;
            }
            
            else
            {
                try
                {
                    sLineFromFile = in.readLine();
                    if (sLineFromFile == null)
                    {
                        bEOF = true;
                    }
                }
                catch ( IOException ex )
                {
                    bEOF = true;
                }
            }
            
        }
      
        try
        {
            in.close();
            oInputStream.close();
        }
        
        catch ( Exception oException )
        { }
        
        return bResult;
    }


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
						String sTempPatch = stCurrentPatches.nextToken();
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
                	        			String sTempLangpack = stCurrentLangpacks.nextToken();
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
				if ( sRequirement.indexOf ( "|" ) != -1 && !bFound && !bORSkipped && eRequirements.hasMoreElements() )
				{
					bSinglesMet = false;
					_vUnmetRequirements.add(sRequirement);
				}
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
				boolean bORMarketMatched = false;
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
						bORMarketMatched = true;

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
				if ( bORMarketMatched && !bfound )
				{
					break requirementsLoop;
				}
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
		
 					while ( eNew.hasMoreElements() && eRequirements.hasMoreElements())
					{
	                                        sNew = (String)eNew.nextElement();
                	                        sRequirement = (String)eRequirements.nextElement();
						logMessage("PatchEngineImpl.meetsUnmetRequirements:Comparing AND requirements "+ sNew + " and " + sRequirement);

						if ( sRequirement.indexOf ( "|" ) != -1 )
						{
							StringTokenizer stRequirement = new StringTokenizer(sRequirement, "|");
							String sORRequirement = null;
							bfound=false;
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
							if (!bfound)
							{
								break requirementsLoop;
							}
						}
						else
						{

							if (!charMatch(sNew,  sRequirement))
							{
								// A failed AND requirement ends all checking
								bfound=false;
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


    /**
     * Does the pack contain sql commands relevant to this platform's database
     * 
     * @return boolean true if the pack contains an SQL command for this
     *         platform's database type
     */

    public boolean containsSQLCommands(String toolVersion) throws IOException {
        boolean sqlCmds = false;
        JarFile jarFile = null;
        String sCommand = null;
        StringTokenizer stTemp = null;
        ZipEntry jarEntry = null;
        InputStream isTemp = null;
        InputStreamReader isrTemp = null;
        BufferedReader brTemp = null;

        if (this.worksWith(toolVersion) == false) {
            return false;
        }

        jarFile = new JarFile(_sPatchJar);

        jarEntry = jarFile.getEntry(_propertyFile);

        if (jarEntry == null) {
            return sqlCmds;
        }

        isTemp = jarFile.getInputStream(jarEntry);
        if (isTemp == null) {
            return sqlCmds;
        }

        isrTemp = new InputStreamReader(isTemp);

        brTemp = new BufferedReader(isrTemp);

        String sTmpCommand = null;
        boolean eof = false;
        boolean dsVersionGenericOrNotSpecified = false;
        try {
            if ((sTmpCommand = brTemp.readLine()) == null) {
                eof = true;
            }
        } catch (IOException e) {
            eof = true;
        }

        while (eof == false) {

            logMessage(sTmpCommand);

            if (!sTmpCommand.equals("")) {
                stTemp = new StringTokenizer(sTmpCommand, "=");
                if (stTemp == null) {
                    continue;
                }

                String commandName = stTemp.nextToken();
                if (commandName.equals("dsVersion")) {
                    String dsVersion = stTemp.nextToken();
                    if ((dsVersion.equals("ALL") == true)
                            || (dsVersion.equals(toolVersion) == true)) {
                        dsVersionGenericOrNotSpecified = true;
                    } else
                        dsVersionGenericOrNotSpecified = false;
                } else if ((commandName.equals("cmd"))
                        && (dsVersionGenericOrNotSpecified == true)) {
                    // check whether the command is a database command
                    sCommand = stTemp.nextToken();
                    boolean bSQLCommand = false;
                    if ((sCommand.startsWith("sql"))
                            || (sCommand.startsWith("upgradeDB"))
                            || (sCommand.startsWith("updateLabels"))) {
                        bSQLCommand = true;
                    }

                    if (bSQLCommand) {
                        // verify the commands relevance to this database
                        // platform
                        String sDBType = null;
                        if (sCommand.indexOf("ALL") != -1)
                            sDBType = "ALL";
                        else if (sCommand.indexOf("Oracle") != -1)
                            sDBType = "Oracle";
                        else if (sCommand.indexOf("SQLServer") != -1)
                            sDBType = "SQLServer";
                        else if (sCommand.indexOf("PostgreSQL") != -1)
                            sDBType = "PostgreSQL";
                        else if (sCommand.indexOf("Postgres") != -1)
                            sDBType = "PostgreSQL";
                        else if (sCommand.indexOf("MSDE") != -1)
                            sDBType = "MSDE";
                        else if (sCommand.indexOf("DB2") != -1)
                            sDBType = "DB2";

                        if (sDBType != null) {
                            sqlCmds = sqlCmds || verifyDatabase(sDBType);
                        }
                    }
                }
            }

            try {
                if ((sTmpCommand = brTemp.readLine()) == null) {
                    eof = true;
                    continue;
                }
            } catch (IOException e) {
                eof = true;
                continue;
            }

        }

        try {
            isTemp.close();
            isTemp = null;
        } catch (Exception e) {
        }

        return sqlCmds;

    }


    public boolean updateConfigFiles() {
        boolean updated = true;

        _pfwFCCommon = new PropertyFileWrapper();

        File fcCommon = new File(_sFCCommonFile);
        if (!fcCommon.exists()) {
            try {
                fcCommon.createNewFile();
            } catch (IOException e1) {
                System.out
                        .println("Error creating FCCommon.properties file.");
            }
        }

        try {
            _pfwFCCommon.load(_sFCCommonFile);
            _pfwFCCommon.setValue("market", "XC");
            _pfwFCCommon.setValue("marketName", _sMarketName);
            _pfwFCCommon.store(_sFCCommonFile);

        } catch (Exception e) {
            System.out
                    .println("Error updating FCCommon.properties file.");
        }

        if (_sType.equals("falcon_lang_pack")) {

            try {
                PropertyFileWrapper pfwTarget = new PropertyFileWrapper();
                pfwTarget.load(_sVerifyPropertiesFile);

                pfwTarget.setValue("version_" + _sLanguageTag, _sManifestVersion);
                pfwTarget.setValue("messages_" + _sLanguageTag, _sDisplay);

                String sList = pfwTarget.getValue("installed_languages");
                boolean bFound = false;
                StringTokenizer stList = new StringTokenizer(sList, ",");
                String sLanguage = null;
                while (stList.hasMoreElements()) {
                    sLanguage = stList.nextToken();
                    if (sLanguage.equals(_sLanguageTag)) {
                        bFound = true;
                        break;
                    }
                }

                if (!bFound) {
                    sList += "," + _sLanguageTag;
                    pfwTarget.setValue("installed_languages", sList);
                }

                pfwTarget.store(_sVerifyPropertiesFile);

            } catch (Exception e) {
                updated = false;
                appendPatchErrorMsg("PatchEngineImpl.updateConfigFiles: caught Exception = >"
                        + e.getMessage() + "< _sType=" + _sType);
            }
        } else if (_sType.equals("fc_patch")) {
            try {
                if ((_sPatchVersionString != null)
                        && (_sPatchVersionString.equals("") == false)) {
                    String amberPropsFile = _sFalconHome + File.separator
                            + "config" + File.separator + "amber.properties";
                    String dsCommonPropsFile = _sFalconHome + File.separator
                            + "config" + File.separator + "DSCommon.properties";
                    PropertyFileWrapper pfwDSCommonProps = new PropertyFileWrapper();
                    pfwDSCommonProps.load(dsCommonPropsFile);
                    pfwDSCommonProps.setValue("version", _sPatchVersionString);
                    if (feTargetEnv.isWindows())
                        pfwDSCommonProps.setValue("buildWin32",
                                _sPatchVersionString);
                    if (feTargetEnv.isLinux())
                        pfwDSCommonProps.setValue("buildLinux",
                                _sPatchVersionString);
                    pfwDSCommonProps.store(dsCommonPropsFile);
                    PropertyFileWrapper pfwAmber = new PropertyFileWrapper();
                    pfwAmber.load(amberPropsFile);
                    pfwAmber.setValue("amber_version", _sPatchVersionString);
                    pfwAmber.store(amberPropsFile);
                } else {
                    PropertyFileWrapper pfwTarget = new PropertyFileWrapper();
                    pfwTarget.load(_sVerifyPropertiesFile);

                    String sList = pfwTarget.getValue("patchesInstalled");
                    boolean bFound = false;

                    StringTokenizer stList = new StringTokenizer(sList == null ? "" : sList, ",");
                    String sPatch = null;

                    while (stList.hasMoreElements()) {
                        sPatch = stList.nextToken();
                        if (sPatch.equals(_sPatchTag)) {
                            bFound = true;
                            break;
                        }
                    }

                    if (!bFound) {
                        String sFullList = sList;
                        if ((sFullList == null) || (sFullList.equals(""))) {
                            sFullList = _sPatchTag;
                        } else {
                            sFullList += "," + _sPatchTag;
                        }

                        stList = new StringTokenizer(sFullList, ",");
                        sPatch = null;

                        String sNewFullList = "";
                        boolean isInitialized = true;
                        while (stList.hasMoreElements()) {
                            sPatch = stList.nextToken();
                            if (sPatch != null) {
                                if (sPatch.length() < 1) {
                                    continue;
                                }
                            }
                            sPatch = sPatch.trim();
                            if ((sPatch != null) && (sPatch.length() > 0)
                                    && !sPatch.equalsIgnoreCase("null")) {
                                if (isInitialized) {
                                    sNewFullList = sPatch;
                                    isInitialized = false;
                                } else
                                    sNewFullList += "," + sPatch;
                            }
                        }
                        sFullList = sNewFullList;

                        pfwTarget.setValue("patchesInstalled", sFullList);
                        pfwTarget.store(_sVerifyPropertiesFile);

                        _pfwFCCommon.load(_sFCCommonFile);
                        _pfwFCCommon.setValue("patchesInstalled", sFullList);
                        _pfwFCCommon.store(_sFCCommonFile);
                    }
                }

                if (_bClearPatchList) {
                    PropertyFileWrapper pfwTarget = new PropertyFileWrapper();
                    pfwTarget.load(_sVerifyPropertiesFile);
                    pfwTarget.setValue("patchesInstalled", "");
                    pfwTarget.store(_sVerifyPropertiesFile);
                }

            } catch (Exception e) {
                updated = false;
                appendPatchErrorMsg("PatchEngineImpl.updateConfigFiles: caught Exception = >"
                        + e.getMessage() + "< _sType=" + _sType);
            }
        }

        return updated;
    }


    /**
     * @return Returns the _sLanguageKey.
     */
    public String getLanguageKey() {
        return _sLanguageKey;
    }


    public String getLanguageTag() {
        return _sLanguageTag;
    }


    public String getJarVersion() {
        return _sManifestVersion;
    }


    public String getEffectiveServer() {
        return _sEffectiveServer;
    }


    public String getEffectivePack() {
        return _sEffectivePack;
    }


    public String[] getTypes() {
        return _sTypes;
    }


    public String getTag() {
        String sTag = null;

        if (_sType.equals("falcon_lang_pack")) {
            sTag = _sLanguageTag;
        } else if (_sType.equals("fc_patch")) {
            sTag = _sPatchTag;
        } else if (_sType.equals("ds_upgrade")) {
            sTag = "update-" + _sManifestVersion;
        } else if (_sType.equals("ds_downgrade")) {
            sTag = "downgrade-" + _sManifestVersion;
        } else if (_sType.equals("ds_maintainance")) {
            sTag = "maintain-" + _sManifestVersion;
        } else if (_sType.equals("ds_web_upgrade")) {
            sTag = "web-" + _sManifestVersion;
        } else if (_sType.equals("ds_license")) {
            sTag = "license-" + _sManifestVersion;
        } else {
            sTag = _sManifestVersion;
        }

        return sTag;
    }


    public String getCurrentDatabase() {
        return _sCurrentDatabase;
    }


    public void setCurrentDatabase(String sDatabase) {
        this._sCurrentDatabase = sDatabase;
    }


    public void printDetails() {
    }


    public FalconEnv getFeTargetEnv() {
        return feTargetEnv;
    }


    /**
     * @param falconEnvironment
     *            The feTargetEnv to set.
     */
    public void setFeTargetEnv(FalconEnv falconEnvironment) {
        this.feTargetEnv = falconEnvironment;
    }


    public boolean canConnectToDatabase() {
        logMessage("PatchEngineImpl.canConnectToDatabase: start");
        logMessage("PatchEngineImpl.canConnectToDatabase: first check if we can load the config and drivers");
        return true;

    }


    public boolean isAuthRequired() {
        return _bAuthRequired;
    }


    /**
     * @return the credentialsProvider
     */
    public CredentialsProvider getCredentialsProvider() {
        return credentialsProvider;
    }


    /**
     * 
     * @param username
     * @param password
     */
    public void setCredentialsProvider(String username, String password) {

        credentialsProvider.setCredentials(AuthScope.ANY,
                new UsernamePasswordCredentials(username, password));

    }


    public boolean isAuthenticated(String username, String password) {

        String url = getRootURL() + "/v1/shadow/elf/services";
        HttpGet getRequest = new HttpGet(url);

        RequestConfig requestConfig = RequestConfig.custom()
                .setSocketTimeout(120000).setConnectTimeout(120000).build();

        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        credentialsProvider.setCredentials(
                new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
                new UsernamePasswordCredentials(username, password));

        try {
            HttpClientBuilder builder = HttpClients.custom();
            builder.setDefaultRequestConfig(requestConfig);
            builder.setDefaultCredentialsProvider(credentialsProvider);
            CloseableHttpClient httpClient = builder.build();

            CloseableHttpResponse httpResponse = httpClient.execute(getRequest,
                    HttpClientContext.create());

            int statusCode = httpResponse.getStatusLine().getStatusCode();
            logMessage("Response Status Code: " + statusCode);

            if (statusCode == HttpStatus.SC_OK) {
                return true;
            }
            logMessage("Error retrieving resource: " + url + " statusCode: "
                    + statusCode);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }


    @SuppressWarnings("unchecked")
    private String getRootURL() {

        String root = null;
        String scheme = null;
        String host = null;
        String contextPath = "";
        String port = "";
        try {
            Document document = JDOMUtil.jdomParse(new File(_sFalconHome
                    + File.separator + "config" + File.separator + "amber.xml"));
            Element config = document.getRootElement();

            for (Element el : (List<Element>) JDOMUtil.getElementChildren(config)) {
                if (el.getName().equals("scheme")) {
                    scheme = el.getText();
                }
                if (el.getName().equals("host")) {
                    host = el.getText();
                }
                if (el.getName().equals("defaultLocale")) {
                    locale = el.getText();
                }
                if (el.getName().equals("root")) {
                    contextPath = el.getText();
                }
                if (el.getName().equals("port")) {
                    port = el.getText();
                }

            }
            root = scheme + "://" + host + ":" + port + "/" + contextPath;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return root;
    }


    /**
     * Sends a POST request to the server.
     * 
     * @throws MalformedURLException
     * @throws Exception
     */
    private boolean basicPostRequest(String targetUrl, String postBody,
            String locale) throws MalformedURLException, Exception {

        boolean success = true;

        URL target = new URL(targetUrl);
        HttpHost targetHost = new HttpHost(target.getHost(), target.getPort(),
                target.getProtocol());
        AuthCache authCache = new BasicAuthCache();

        // Generate BASIC scheme object and add it to the local auth cache
        BasicScheme basicAuth = new BasicScheme();
        authCache.put(targetHost, basicAuth);

        HttpPost postRequest = new HttpPost(targetUrl);
        StringEntity postEntity = new StringEntity(postBody,
                ContentType.APPLICATION_XML);
        postRequest.setEntity(postEntity);
        postRequest.setHeader("Accept-Language", locale);

        RequestConfig requestConfig = RequestConfig.custom()
                .setSocketTimeout(300000).setConnectTimeout(300000).build();

        HttpClientContext localContext = HttpClientContext.create();
        localContext.setCredentialsProvider(getCredentialsProvider());
        localContext.setAuthCache(authCache);

        logger.log(Level.INFO, "############# Posting..........");

        try {
            HttpClientBuilder builder = HttpClients.custom();
            builder.setDefaultRequestConfig(requestConfig);
            CloseableHttpClient httpClient = builder.build();

            CloseableHttpResponse httpResponse = httpClient.execute(
                    postRequest, localContext);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            logger.log(Level.INFO, "Response Status Code: " + statusCode);

            HttpEntity entity = httpResponse.getEntity();
            if (statusCode == HttpStatus.SC_NO_CONTENT) {
                logger.log(Level.INFO, "############## Response body is empty");
            } else {
                success = true;
                logger.log(Level.INFO,
                        "############# Response: \n"
                                + EntityUtils.toString(entity));
            }
            EntityUtils.consume(entity);
            if (statusCode < HttpStatus.SC_OK
                    || statusCode > HttpStatus.SC_NO_CONTENT) {
                success = false;
                System.out
                        .println("Only coordinators & administrators are allowed to process this command.");
                logger.log(Level.INFO, "############# Exception occured");

            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception retrieving resource: "
                    + targetUrl, e);
            throw new Exception("Unable to get resource: " + targetUrl);
        }

        return success;
    }
}
