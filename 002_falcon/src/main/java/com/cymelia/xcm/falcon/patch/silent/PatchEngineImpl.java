/*
 * Reads the patch jar's manifest/patchControl.properties into fields that describe the patch, and
 * runs the shell actions that the patch declares. The constructor loads the manifest first:
 * display text by locale, license and EULA flags, works-with list, variables, requirements,
 * locales, platform and authentication. It then decides validity from the platform, and only for a
 * valid patch loads the installation's property files for build version, language-pack data and
 * market. doRun parses one delimited action, applies platform, database and optional site-locale
 * gates, and expands macros through expandCommandLine. It optionally rewrites the web-app root
 * through parseFalconRoot, then runs a ProcessRunner and polls it until it ends. The Falcon and
 * ScanServices web-app roots are found by locating a marker jar under tomcat/webapps.
 */
package com.cymelia.xcm.falcon.patch.silent;
import java.io.BufferedWriter;
import java.io.File;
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

public class PatchEngineImpl 
{
    /**
     * Separator between the fields of an action string passed to doRun; the manifest "delimiter"
     * property replaces it only when present and non-empty.
     */
    private       String      _sDeliminator = ":";
    private       FalconEnv   feTargetEnv   = null;
    private       String      _sLanguageTag = null;
    /**
     * Maps each variable name listed in the manifest "variables" property to the manifest value
     * stored under that same name; stays null when the manifest lists no variables.
     */
    private       Hashtable   _htVariables  = null;         // Hashtable containing variables
    private       String      _sPatchJar    = null;         // jar patch file name
    private       String      _sTempDir     = null;         // Directory where the patch jar is placed
    private       String      _sFalconHome  = null;         // path set to Falcon Home Directory
    private       String      _sManifestVersion = null;     // Manifest version tag
    private       String      _sDisplay     = null;         // Display Name of the PatchName
    private       String      _sEngineNeeded = null;        // Name of "needed" installation engine
    private       String      _sPlatform    = "ALL";
    private       String      _sPatchTag    = null;
    private       String      _sDisplayOrder= null;
    /**
     * Current and target web-app roots both start from the shared constant and are reset together
     * by setFalconRootFromHome in the constructor; parseFalconRoot swaps the current root for the
     * target one inside tomcat paths.
     */
    private       String      _sTargetFalconRoot      = FalconPatchConstants.FALCON_ROOT;
    private       String      _sCurrentFalconRoot     = FalconPatchConstants.FALCON_ROOT;
    /**
     * When true, doRun passes its run command, working directory and output directory through
     * parseFalconRoot after macro expansion; set through setParseFalconRoot.
     */
    private       boolean     _bSwitchFalconRoot      = false;
    private       String      _sOSArchitecture        = "32";    // OS architecture - 32 bit or 64 bit
    private       String      _sJDKArchitecture       = "32";    // JDK architecture - 32 bit or 64 bit
    private static BufferedWriter   _bwPatchEngineLog = null;
    private static String     _sPatchEngineTempLogFile  = null;
    private Vector<String>       _vWorksWith       = null;
    private Vector<String>       _vRequirements    = null;
    private       Vector      _vUnmetRequirements  = null;
    private Vector<String>       _vLocales         = null;
    private       String      _sPatchVersionString = null;
    private       boolean     _bClearPatchList  = false;
    private       boolean     _bHasRequirements = false;
    private       boolean     _bHasLocales      = false;
    /**
     * Starts at 8 and becomes 11 whenever the manifest version string is not exactly 8 characters
     * long, so a 10-character version gives 11.
     */
    private       int         _iCheckingVerBitLength = 8;
    /**
     * True only when the manifest was found and verifyPlatform accepted its platform; when false,
     * the constructor stops before loading any installation property files.
     */
    private   boolean     _bIsValid             = false;
    private       String      _sType                = null;
    private       boolean     _bShowEULA                  = false;
    private       String      _sLanguageKey               = null;
    private       boolean     _bLicense       = false;
    private       String      _propertyFile   = null;
    private       String      _sMarket                    = null;
    private       String      _sMarketName                = "XRX";
    public  final static    String  START_PATCH           = "Start installing";
    public  final static    String  FALCONUPDATE_ERROR    = "FalconUpdateError:";
    public  final static    String  NEWLINE               = System.getProperty("line.separator");
    private static String _sPatchErrorMsg                 = "";
    private               String      _sInstallType       = "ServerInstall";
    public  final static    String  SERVER_INSTALL        = "ServerInstall";
    public  final static    String  UPGRADER_INSTALL      = "UpgradeInstall";
    // these Properties are used to verify that the requirements for a Patch have been met
    private       String      _sVerifyPropertiesFile      = null;
    private       String      _sMarketPropertiesFile      = null;
    private       Vector      _vServerLangPacksRequired   = null;
    private       String      _sServerLangPackRequired    = null;
    private       String      _sLangPackInstalled         = null;
    private       String      _sAmberVersion              = null;
    private       String      _sDocuShareVersion               = null;
    private       PropertyFileWrapper _pfw                = null;
    private       PropertyFileWrapper _pfwMarket          = null;
    private       PropertyFileWrapper _pfwBuild            = null;
    private       String      _sBuildPropertyFile        = null;
    private String  _sBuildVersion        = null;
    private       PropertyFileWrapper _pfwFCCommon            = null;
    private       String      _sFCCommonFile              = null;
    private       boolean     _bBackUp                    = true;
    private       boolean     _bOverWrite                 = true;
    private       boolean     _bUpdateUserGroup           = false;    // Falcon service customizing.
    private       String      _sUnixGroup                 = null;     // for Falcon service customizing
    private       String      _sUnixUser                  = null;     // for Falcon service customizing
    private       String      _sEffectiveServer           = null;
    private       String      _sEffectivePack             = null;
    private       Vector      _vOSLocales                 = null;
    private   int         _iReturnCode   = 0;

    private final static String[] _sTypes = FalconPatchConstants.PACK_TYPES;

    private String _sCurrentDatabase=null;

    /**
     * Written by every doRun call from the fourth action field, with "errorcontinue" used when
     * that field is empty or cannot be read; being a field, it keeps the value from the last
     * parsed action.
     */
    private  String  reportError = "errorcontinue";
    
    private PatchUtil patchUtil;
    private boolean _bAuthRequired           = false;
    private String sAuthentication           = null;
    /**
     * Created near the end of the constructor, so it stays null for a patch whose platform check
     * failed.
     */
    private CredentialsProvider credentialsProvider = null;

    /**
     * Keeps this default unless the constructor reaches its last step, which replaces it with the
     * directory found by getScanServicesRootFromHome.
     */
    String scanServicesRoot = "ScanServices";
    private HashMap<String, MacroDefinition> macroMap = new HashMap<String, MacroDefinition>();

    int pos = 0;

    private Logger logger = Logger.getLogger(PatchEngineImpl.class.getName());

    /**
    * The Constructor is design to take in the patch file name, the Falcon Home directory 
    * and the temporary Directory path of where the engine is placing the patch.jar 
    * @param sPatchJar - The name of the Patch File (.jar)
    * @param sFalconHome - The path to the Falcon Home Directory
    * @param sTempDir - The path to the temporary directory
    * @param feEnv - The target Falcon environment
    */
    public PatchEngineImpl( String sPatchJar, String sFalconHome, String sTempDir, FalconEnv feEnv ) throws IOException 
    {
        // Stream over the manifest entry; it is closed only after all manifest properties have
        // been read.
        InputStream         is           = null;
        JarFile             jfPatchJar    = null;

        final                 String propertyname = "version";
        final                 String displayname = "display";
        final                 String licensename = "license";
        final                 String enginename = "engine";
        final                 String langTagname = "langTag";
        final                 String typename   = "type";
        final                 String platformname = "platform";
        final                 String worksWithname = "worksWith";
        final                 String delimitername = "delimiter";
        final                 String allPlatform= "ALL";

        // The environment and home are stored first, and the root lookup runs before the jar is
        // opened. This way the current and target roots are known no matter what the manifest
        // contains.
        feTargetEnv = feEnv;

        _sFalconHome = sFalconHome;
        setFalconRootFromHome(sFalconHome);
        // Publishes the home directory in the shared static constant as well as in this instance's
        // field.
        FalconPatchConstants.FALCON_HOME = sFalconHome;

        _sPatchJar   = sPatchJar;
        _sTempDir    = sTempDir;
        // Path of the control properties entry inside the patch jar.
        _propertyFile = "manifest/patchControl.properties";
        
        patchUtil = new PatchUtil();

        // Opening the jar throws IOException for an unreadable file, and that exception leaves the
        // constructor because it is declared.
        jfPatchJar = new JarFile( _sPatchJar );
        if ( jfPatchJar == null )
            return;

        ZipEntry zeManifest = jfPatchJar.getEntry( _propertyFile );
        // Without the manifest entry, every manifest-derived field keeps its initial value,
        // _bIsValid stays false, and the constructor returns at the validity check.
        if ( zeManifest != null )
        {
                is = jfPatchJar.getInputStream( zeManifest );
                if ( is != null )
                {
                    Properties prop = new Properties();
                    prop.load(is);

                    _sManifestVersion = prop.getProperty(propertyname);

                    //- get the correct display value based on the users' locale
                    String display_key = "display_" + Locale.getDefault().getLanguage();
                    _sDisplay = prop.getProperty(display_key);

                    if ((_sDisplay == null || _sDisplay.length() < 1) && display_key.equalsIgnoreCase("display_zh")) 
                    {
                        // if the display_zh doesn't exist, then try zh_CN instead
                        // (and do not assume that display_default will also work)
                        _sDisplay = prop.getProperty("display_zh_CN");
                    }

                    // if we cannot find a value for the session-specified locale, use a "default" value
                    if (_sDisplay == null || _sDisplay.length() < 1)
                    {
                        _sDisplay = prop.getProperty("display");
                    }

                    // The license flag is true only when the "license" value equals "yes",
                    // ignoring case.
                    _bLicense = prop.getProperty(licensename).equalsIgnoreCase("yes");
                    
                    String sEULA = prop.getProperty("showEULA", "no");
                    // showEULA defaults to "no". Only "yes" or "true", in any case, turns the flag
                    // on, so "TRUE" sets it and "no" leaves it false.
                    if(sEULA != null && sEULA.length() > 1)
                    {
                        _bShowEULA = (sEULA.equalsIgnoreCase("yes") || sEULA.equalsIgnoreCase("true"));
                    }
                    
                    _sEngineNeeded = prop.getProperty(enginename);

                    _sLanguageKey = prop.getProperty("langKey");

                    _sType = prop.getProperty(typename);

                    _sLanguageTag = prop.getProperty(langTagname);

                    _sPatchTag = prop.getProperty("patchTag");

                    // Patches without a display_order get "9999".
                    _sDisplayOrder = prop.getProperty("display_order","9999");

                    _sPatchVersionString = prop.getProperty("patchVersionString");

                    String sClearPatchList = prop.getProperty("clearPatchList");
                    if(sClearPatchList != null)
                    {
                        // Boolean parsing yields true only for "true" in any case, so "yes" gives
                        // false.
                        _bClearPatchList = new Boolean(sClearPatchList);
                    }

                    String sWorksWith = prop.getProperty(worksWithname);

                    // worksWith is split on ";" into separate entries: "a;b" becomes two entries,
                    // and consecutive semicolons produce no empty entries.
                    StringTokenizer st = new StringTokenizer(sWorksWith,";");
                    String sDeliminatorTemp = prop.getProperty(delimitername);
                    
                    String sPlatform = prop.getProperty(platformname);
                    // A manifest without a platform property is treated as "ALL".
                    if (sPlatform != null)
                    {
                        _sPlatform = sPlatform;
                    }
                    else
                    {
                        _sPlatform = allPlatform;
                    }

                    if ( sDeliminatorTemp != null )
                    {
                        if ( !sDeliminatorTemp.equals("") )
                            _sDeliminator = sDeliminatorTemp;
                    }

                    _vWorksWith = new Vector<String>();
                    if ( st != null )
                    {
                        while ( st.hasMoreElements() )
                        {
                            String sTemp = st.nextToken();
                            _vWorksWith.add( sTemp );
                        }
                    }

                    // Each name listed under "variables" must also appear as its own manifest key
                    // holding the text that replaces it. For example, variables=+LOG+ together
                    // with +LOG+=logs maps "+LOG+" to "logs".
                    String sVariables   = prop.getProperty("variables");
                    
                    if( sVariables != null )
                    {
                        st = new StringTokenizer(sVariables,";");
                        _htVariables = new Hashtable();
                        while( st.hasMoreElements() )
                        {
                            String  sVar = st.nextToken();
                            String  sVarValue = prop.getProperty(sVar);
                            _htVariables.put( sVar, sVarValue );
                        }
                    }

                    String sRequirements = prop.getProperty("requires");
                    
                    if( sRequirements != null )
                    {
                        // An empty "requires" value is ignored, so _bHasRequirements becomes true
                        // only when at least some text is present.
                        if( !sRequirements.equals("") )
                        {
                            _bHasRequirements = true;
                            st = new StringTokenizer(sRequirements,";");
                            _vRequirements = new Vector<String>();
                            while( st.hasMoreElements() )
                            {
                                String sRequirement = st.nextToken();
                                _vRequirements.add( sRequirement );
                            }
                        }
                    }

                    String sLocales = prop.getProperty("locales");
                    
                    // Any "locales" property, even an empty one, sets _bHasLocales; an empty value
                    // leaves the locale vector empty.
                    if( sLocales != null )
                    {
                        _bHasLocales = true;
                        st = new StringTokenizer(sLocales,";");
                        _vLocales = new Vector<String>();
                        while( st.hasMoreElements() )
                        {
                            String  sLocale = st.nextToken();
                            _vLocales.add( sLocale );
                        }
                    }

                    // A version of exactly 8 characters keeps the default length of 8; any other
                    // length switches to 11.
                    if ( _sManifestVersion.length() != 8 )
                    {
                        _iCheckingVerBitLength = 11;
                    }

                    // The stream is closed before the platform check, since nothing else is read
                    // from the jar.
                    is.close();
                    
                    // Validity rests only on verifyPlatform accepting the manifest's platform, or
                    // "ALL" when none was given.
                    if ( verifyPlatform( _sPlatform ) )
                    {
                        _bIsValid = true;
                    }
                    else
                    {
                        _bIsValid = false;
                    }

                    sAuthentication = prop.getProperty("authentication");
                    // A missing value or "none" means no authentication, and "required" turns it
                    // on. Any other text leaves _bAuthRequired at its initial false.
                    if(sAuthentication == null || sAuthentication.equals(null) || sAuthentication.equalsIgnoreCase("none")) 
                    {
                        _bAuthRequired = false;
                    }
                    else if(sAuthentication.equalsIgnoreCase("required")) 
                    {
                        _bAuthRequired = true;
                    }
                }  
        }

        // Invalid patches stop here, leaving the verify and market files, versions, credentials
        // provider and ScanServices root at their initial values.
        if( _bIsValid == false )
        {
            return;
        }
        
        // Language packs are checked against amber.properties and all other patch types against
        // DSCommon.properties; _pfw loads whichever file was chosen.
        if ( _sType.equals( "falcon_lang_pack" ) )
        {
            _sVerifyPropertiesFile = _sFalconHome + File.separator + "config" + File.separator + "amber.properties";
        }
        else
        {
            _sVerifyPropertiesFile = _sFalconHome + File.separator + "config" + File.separator + "DSCommon.properties";
            
        }
        _sFCCommonFile         = _sFalconHome + FalconPatchConstants.FC_COMMON_PROPERTY;
        _sBuildPropertyFile = _sFalconHome + FalconPatchConstants.FALCON_BUILD_FILE_PATH;
        // The installed build version serves as the Amber version for language packs and as the
        // DocuShare version for every other type.
        _sBuildVersion  = PatchUtil.getVersionFromBuildProperty(_sBuildPropertyFile); 
        
        _pfw = new PropertyFileWrapper();
        _pfw.load( _sVerifyPropertiesFile );

        if( _sType.equals( "falcon_lang_pack" ) )
        {
            _sAmberVersion = _sBuildVersion;
            
            // The installation's "lang_pack" value is split on ";" into the list of server
            // language packs a language pack needs.
            _sServerLangPackRequired = _pfw.getValue( "lang_pack" );
            _vServerLangPacksRequired = new Vector<String>();
            StringTokenizer st = new StringTokenizer(_sServerLangPackRequired,";");
            while ( st.hasMoreElements() )
            {
                String sTemp = st.nextToken();
                _vServerLangPacksRequired.add( sTemp );
            }

            // The installed version for this pack's language is read from a key built from its
            // tag, so tag "fr" reads "version_fr".
            String sLangKey = "version_" + _sLanguageTag;
            _sLangPackInstalled = _pfw.getValue( sLangKey );
        }
        else
        {
            _sDocuShareVersion =  _sBuildVersion;
        }
        
        // The market is always read from DSCommon.properties, whatever the patch type, and both
        // market and marketName fall back to "XRX" when missing.
        _sMarketPropertiesFile = _sFalconHome + File.separator + "config" + File.separator + "DSCommon.properties";
        _pfwMarket = new PropertyFileWrapper();
        _pfwMarket.load( _sMarketPropertiesFile );
        _sMarket = _pfwMarket.getValue( "market" );
        if ( _sMarket == null )
        {
            _sMarket = "XRX";
        }
        _sMarketName = _pfwMarket.getValue( "marketName" );
        if ( _sMarketName == null )
        {
            _sMarketName = "XRX";
        }
        
        // Create the credentials provider once so it can be reused.
        credentialsProvider = new BasicCredentialsProvider();
        
        // Resolved last, and only for valid patches, by scanning the webapps tree for the
        // ScanServices marker jar.
        scanServicesRoot = getScanServicesRootFromHome(sFalconHome);
    }

    /**
     * Runs one manifest action whose fields come in this order: command, platform, database, error
     * mode, run command, working directory, output directory, run-only-for-default-locale flag,
     * success string, failure string. It returns true on success, on a locale skip, or when no
     * success or failure match was reported. It returns false when the platform or database check
     * fails, when a failure match is reported, or when any exception is thrown.
     */
    private boolean doRun(String sAction)
    {
        
        logMessage("PatchEngineImpl.doRun: "+sAction);
        String sCommand       = null;
        String sPlatform      = null;
        String sRun           = null;
        String sWorkingDir    = null;
        String sDatabase      = null;
        String sOutputDir     = null;
        String sCommandOutputName =  "PatchEngine";
        String sRunIfDefaultLocale =  "false";
        String successString = "";
        String failureString = "";

        boolean bResult     = true; 

        try 
        {
            FalconStringTokenizer st = new FalconStringTokenizer(sAction,_sDeliminator);
            if (st != null) 
            {
                // The first three fields and the run command, working directory and output
                // directory are read without their own handlers. If reading any of them throws,
                // control reaches the outer catch and the action returns false.
                sCommand    = st.nextToken();
                sPlatform    = st.nextToken();
                sDatabase = st.nextToken();

                try
                {   
                    // The error mode and the last three fields are optional; a read that throws,
                    // or an empty error mode or locale flag, falls back to the defaults shown.
                    reportError    = st.nextToken();
                    if(reportError.equals("")) {reportError = "errorcontinue";}
                }
                catch(Exception e) {reportError = "errorcontinue";}

                sRun         = st.nextToken();
                sWorkingDir     = st.nextToken();
                sOutputDir    = st.nextToken();

                // Check if the next token exists.
                try
                {
                    sRunIfDefaultLocale    = st.nextToken();
                    if(sRunIfDefaultLocale.equals(""))sRunIfDefaultLocale = "false";
                }
                catch(Exception e) {sRunIfDefaultLocale = "false";}
                
                try{
                    successString    = st.nextToken();
                }
                catch(Exception e) {successString = "";}
                
                try{
                    failureString    = st.nextToken();
                }
                catch(Exception e) {failureString = "";}

                logMessage("PatchEngineImpl.doRun sCommand    = >"+sCommand+"<");
                logMessage("PatchEngineImpl.doRun sPlatform   = >"+sPlatform+"<");
                logMessage("PatchEngineImpl.doRun sDatabase = >"+sDatabase+"<");
                logMessage("PatchEngineImpl.doRun reportError = >"+reportError+"<");
                logMessage("PatchEngineImpl.doRun sRun        = >"+sRun+"<");
                logMessage("PatchEngineImpl.doRun sWorkingDir = >"+sWorkingDir+"<");
                logMessage("PatchEngineImpl.doRun sOutputDir  = >"+sOutputDir+"<");
                logMessage("PatchEngineImpl.doRun sRunIfDefaultLocale = >"+sRunIfDefaultLocale+"<");
                logMessage("PatchEngineImpl.doRun successString  = >"+successString+"<");
                logMessage("PatchEngineImpl.doRun failureString  = >"+failureString+"<");
                
                // The action's own platform field is checked here, separately from the patch-wide
                // platform checked in the constructor.
                if ( verifyPlatform( sPlatform ) == true )
                {
                    logMessage("PatchEngineImpl.doRun passed platform check");
                    boolean bDatabaseCheck = true;

                    // The database check is applied only after the platform check passed; a failed
                    // check makes the action return false without running anything.
                    bDatabaseCheck = verifyDatabase(sDatabase);
                    if(bDatabaseCheck)
                    {
                        logMessage("PatchEngineImpl.doRun passed database check");
                    }

                    if ( bDatabaseCheck )
                    {
                        // Check if the command should be run according to the site default locale
                        if(sRunIfDefaultLocale!=null && sRunIfDefaultLocale.equalsIgnoreCase("true"))
                        {
                            // The locale gate applies only when the flag is "true" and the patch
                            // has a language tag. The site default locale is then read fresh from
                            // amber.properties on each call. It becomes "en" when reading throws
                            // or the value is empty.
                            logMessage("PatchEngineImpl.doRun: RunIfDefaultLocale is true");
                            if(_sLanguageTag!=null && _sLanguageTag.length()>0)
                            {
                                logMessage("PatchEngineImpl.doRun: _sLanguageTag is "+_sLanguageTag);
                                // Read "locale_default" from amber.properties.
                                String sStieDefaultLocale = "en";
                                try 
                                {
                                    
                                    String myVerifyPropertiesFile = _sFalconHome + File.separator + "config" + File.separator + "amber.properties";
                                    PropertyFileWrapper myfw = new PropertyFileWrapper();
                                    myfw.load( myVerifyPropertiesFile );
                                    sStieDefaultLocale = myfw.getValue( "locale_default" );
                                }
                                catch (Exception styleEx)
                                {
                                    sStieDefaultLocale = "en";
                                    logMessage("PatchEngineImpl.doRun: get sStieDefaultLocale met exception:"+styleEx.getMessage()+". Assume sStieDefaultLocale="+sStieDefaultLocale);
                                }
                                
                                if(sStieDefaultLocale!=null && sStieDefaultLocale.length()>0) 
                                {
                                    ; // Do no thing if it's not null.
                                }
                                else 
                                {
                                    sStieDefaultLocale = "en";
                                }
                                
                                // The comparison ignores case. With tag "de" and site default
                                // "en", the command is skipped and true is returned, so the skip
                                // counts as success.
                                if(!sStieDefaultLocale.equalsIgnoreCase(_sLanguageTag))
                                {
                                    logMessage("PatchEngineImpl.doRun: sStieDefaultLocale="+sStieDefaultLocale+" _sLanguageTag="+_sLanguageTag+" NOT match, skip run the doRun command.");
                                    bResult       = true;
                                    return bResult;
                                }
                            }
                        }
                        
                        // Variables and macros are expanded before any root rewrite, so a root
                        // name produced by +DSR+ can still be matched by parseFalconRoot
                        // afterwards.
                        sRun         = expandCommandLine(sRun);
                        sWorkingDir     = expandCommandLine(sWorkingDir);
                        sOutputDir    = expandCommandLine(sOutputDir);

                        // Each of the three paths is rewritten only while setParseFalconRoot(true)
                        // is in effect; otherwise they are used exactly as expanded.
                        if (_bSwitchFalconRoot)
                        {
                            sRun         = parseFalconRoot(sRun, _sCurrentFalconRoot, _sTargetFalconRoot);
                        }
                        if (_bSwitchFalconRoot)
                        {
                            sWorkingDir     = parseFalconRoot(sWorkingDir, _sCurrentFalconRoot, _sTargetFalconRoot);
                        }
                        if (_bSwitchFalconRoot)
                        {
                            sOutputDir    = parseFalconRoot(sOutputDir, _sCurrentFalconRoot, _sTargetFalconRoot);
                        }                
                        // The runner receives the run command, working directory, output directory
                        // and both match strings. After run() it is polled every 250 milliseconds
                        // until isAlive reports false.
                        ProcessRunner pr = new ProcessRunner(sRun, null, sCommandOutputName, sWorkingDir, sOutputDir, true, successString, failureString );
                        pr.run();
                        boolean bPoll = true;
                        while ( bPoll == true )
                        {
                            if ( pr.isAlive() == true )
                            {
                                // Sleep for 250 milliseconds.
                                mySleep( 250 );
                            }
                            else
                            {
                                bPoll = false;
                            }
                        }

                        // It means that successStrings are defined in manifest and RUN_COMMAND_SUCCESSFUL is found.
                        if(successString!=null && !successString.equals("") && pr._runCmdSuccess.equals("RUN_COMMAND_SUCCESSFUL"))
                        {
                            // A success match is checked first, so when both a success and a
                            // failure marker are set, the action counts as successful.
                            bResult = true;
                            logMessage("PatchEngineImpl.doRun successful, hence returning true.");
                            return bResult;
                        }
                        else if(failureString!=null && !failureString.equals("") && pr._runCmdFailure.equals("RUN_COMMAND_FAILED"))
                        {        
                            // The failure branch is reached only when no success match applies and
                            // a non-empty failure string was reported as found.
                            bResult = false;
                            logMessage("PatchEngineImpl.doRun failed, hence returning false.");
                            return bResult;
                        }
                        else
                        {
                            // It means that successStrings are not defined in manifest or RUN_COMMAND_SUCCESSFUL or RUN_COMMAND_FAILED are not found.
                            // Simply report success regardless of return value.
                            bResult = true;
                            // With neither marker reported, the result stays true and control
                            // falls through to the final return.
                            logMessage("PatchEngineImpl.doRun unknown state, hence returning true.");
                        }
                    }
                    else
                    {
                        // Returned when verifyDatabase rejects the action's database field.
                        bResult = false;
                        logMessage("PatchEngineImpl.doRun return false, database check failed.");
                    }
                }
                else
                {
                    // Returned when verifyPlatform rejects the action's platform field.
                    bResult = false;
                    logMessage("PatchEngineImpl.doRun return false, platform check failed.");
                }
            }
            else
            {
                bResult = false;
                logMessage("PatchEngineImpl.doRun return false, failed to retrieve the command.");
            }
        } 

        catch (Exception e)
        {
            // Covers any exception from tokenizing, checks, expansion or the runner, including a
            // missing required field.
            bResult = false;
            logMessage("PatchEngineImpl.doRun: caught an exception = >"+e.getMessage()+"<");
        }

        return bResult;
    }


    /**
    * Replaces sCurrentFalconRoot with sTargetFalconRoot in a command line that refers to tomcat.
    * A blank or "/" target root is replaced by "ROOT".
    * @param sCommandLine - The command line that will be checked
    * @param sCurrentFalconRoot - The Falcon Root that will be replaced
    * @param sTargetFalconRoot - The Falcon Root that replaces it
    * @return - sCommandLine - The parsed command line
    */
    private String parseFalconRoot( String sCommandLine, String sCurrentFalconRoot, String sTargetFalconRoot )
    {
        // The target root is normalized before the "tomcat" test, so a blank or "/" target is
        // always substituted as "ROOT".
        if ( sTargetFalconRoot.equals("") || sTargetFalconRoot.equals("/") )
        {
            sTargetFalconRoot = "ROOT";
        }

        // Only command lines containing "tomcat" are rewritten. A working directory without that
        // word comes back unchanged even when it contains the current root name.
        if ( sCommandLine.indexOf( "tomcat" ) != -1 )
        {
            logMessage("PatchEngineImpl.parseFalconRoot: parsing >"+sCommandLine+"< to replace >"+sCurrentFalconRoot+"< with >"+sTargetFalconRoot+"<");
            sCommandLine = replaceString( sCommandLine, sCurrentFalconRoot, sTargetFalconRoot );
            logMessage("PatchEngineImpl.parseFalconRoot: parsed >"+sCommandLine+"<");
        }

        return sCommandLine;
    }



    /**
     * Uses the full expansion, so macros and backslash conversion are applied along with the
     * manifest variables.
     */
    private String expandCommandLine( String sCommandLine )
    {
        return expandCommandLine( sCommandLine, false );
    }

    /**
     * Must be called before doRun for the root rewrite to affect the run command, working
     * directory and output directory.
     */
    public void setParseFalconRoot(boolean bSwitchFalconRoot)
    {
        _bSwitchFalconRoot = bSwitchFalconRoot;
    }


    public boolean getParseFalconRoot()
    {
        return _bSwitchFalconRoot;
    }


    /**
    * Expands the manifest variables and the +DSH+, +DSR+, +DSLOCALE+ and +SSR+ macros in the passed command line
    * @param sCommandLine - The command line that will be expanded
    * @param expandVariableOnly - If true, only the manifest variables are expanded
    * @return - String sCommandLine - The expanded command line
    */
    private String expandCommandLine( String sCommandLine, boolean expandVariableOnly )
    {
        String  sReplaceString  = null;
        // An empty enumeration stands in when the manifest declared no variables, so the loop
        // simply does nothing.
        Enumeration eKeys          = (_htVariables != null) ? _htVariables.keys() : new Hashtable().keys();
        String  sKey          = null;
        String  sValue         = null;
        boolean isVariable = false;

        logMessage("PatchEngineImpl.expandCommandLine: start");
        logMessage("PatchEngineImpl.expandCommandLine: sCommandLine      = >"+sCommandLine+"<");

        // Hashtable key order is unspecified. If one variable's value contains another variable's
        // name, that inner name is expanded only when its key happens to come later.
        while ( eKeys.hasMoreElements() )
        {
            sKey = (String) eKeys.nextElement();

            if ( sCommandLine.indexOf( sKey ) != -1 )
            {
                sValue = (String) _htVariables.get( sKey );
                sCommandLine = replaceString( sCommandLine, sKey, sValue );
                // Records that at least one manifest variable was substituted; that later
                // suppresses backslash conversion for the whole line.
                isVariable = true;
            }
        }

        logMessage("PatchEngineImpl.expandCommandLine: sCommandLine (aft expand var) = >"+sCommandLine+"<");
        // Callers asking only for variables get the line before macro expansion and before any
        // slash conversion.
        if (expandVariableOnly) return sCommandLine;
        if ( sCommandLine.indexOf( "+DSH+" ) != -1 )
        {
            // +DSH+ becomes the Falcon home given to the constructor.
            sCommandLine = replaceString( sCommandLine, "+DSH+", _sFalconHome );
            logMessage("PatchEngineImpl.expandCommandLine: sCommandLine (aft expand DSH) = >"+sCommandLine+"<");
        }

        if ( sCommandLine.indexOf( "+DSR+" ) != -1 )
        {
            // +DSR+ takes the shared root constant, which setFalconRootFromHome may have set.
            sCommandLine = replaceString( sCommandLine, "+DSR+", FalconPatchConstants.FALCON_ROOT );
            logMessage("PatchEngineImpl.expandCommandLine: sCommandLine (aft expand DSR) = >"+sCommandLine+"<");
        }

        if ( sCommandLine.indexOf( "+DSLOCALE+" ) != -1 )
        {
            // +DSLOCALE+ becomes the JVM default locale in its toString form, for example "en_US".
            sCommandLine = replaceString( sCommandLine, "+DSLOCALE+", Locale.getDefault().toString() );
            logMessage("PatchEngineImpl.expandCommandLine: sCommandLine (aft expand DSLOCALE) = >"+sCommandLine+"<");
        }

        if ( sCommandLine.indexOf( "+SSR+" ) != -1 )
        {
            // +SSR+ repeats the webapps scan on every expansion instead of using the root cached
            // by the constructor.
            sCommandLine = replaceString( sCommandLine, "+SSR+", getScanServicesRootFromHome(_sFalconHome) );
            logMessage("PatchEngineImpl.expandCommandLine: sCommandLine (aft expand SSR) = >"+sCommandLine+"<");
        }

        // Backslashes turn into forward slashes only when no variable matched. For example,
        // "C:\a\b" with no variables becomes "C:/a/b", while a line that matched a variable keeps
        // its backslashes.
        if (!isVariable)  //replace "\" only when the argument is not variabel.
        {
            sCommandLine = sCommandLine.replace('\\','/');
        }
        logMessage("PatchEngineImpl.expandCommandLine: sCommandLine (aft expand slash)= >"+sCommandLine+"<");
        logMessage("PatchEngineImpl.expandCommandLine: end of line");

        return sCommandLine;
    }


    /**
     * Finds the web-app root by locating avalon-elfbase.jar under tomcat/webapps and taking the
     * directory three levels above it. For example, webapps/xcm/WEB-INF/lib/avalon-elfbase.jar
     * yields "xcm". If the jar does not exist, "xcm" is used.
     */
    private void setFalconRootFromHome(String fcHome)
    {
        String tomcatWebappPath = fcHome + File.separator + "tomcat" + File.separator + "webapps";
        // look for the Falcon root directory by looking for a characteristic jar
        // in its WEB-INF\lib directory.
        try
        {
            File referenceFile = findFile(tomcatWebappPath, "avalon-elfbase.jar");
            String falconRoot = "";
            if (!referenceFile.exists())  
            {
                falconRoot = "xcm";
            }
            else
            {
                falconRoot = referenceFile.getParentFile().getParentFile().getParentFile().getName();
            } //if
            
            // The shared, current and target roots receive the same name, so parseFalconRoot
            // changes nothing until the target root is set to something else.
            setFalconRoot(falconRoot);
            setCurrentFalconRoot(falconRoot);
            setTargetFalconRoot(falconRoot);      
        } //try
        catch (Exception e)
        {
            // If the lookup throws, only a log line is written and all three roots keep their
            // previous values.
            logMessage("PatchEngineImpl.setFalconRootFromHome: No file found");
        }
        
        return;
    }
    
    /**
     * Locates ScanServices.jar under tomcat/webapps and returns the name of the directory three
     * levels above it, for example "ScanServices" from
     * webapps/ScanServices/WEB-INF/lib/ScanServices.jar. If the jar does not exist, it returns
     * "ScanServices".
     */
    private String getScanServicesRootFromHome(String fcHome)
    {
        String tomcatWebappPath = fcHome + File.separator + "tomcat" + File.separator + "webapps";
        // look for the ScanServices root directory by looking for a characteristic jar
        // in its WEB-INF\lib directory.
        String scanServicesRoot = "";
        try
        {
            File referenceFile = findFile(tomcatWebappPath, "ScanServices.jar");
            if (!referenceFile.exists())  
            {
                scanServicesRoot = "ScanServices";
            }
            else
            {
                scanServicesRoot = referenceFile.getParentFile().getParentFile().getParentFile().getName();
            } //if        
        } //try
        catch (Exception e)
        {
            // When the lookup throws, the method returns the empty string it started with, not the
            // "ScanServices" default.
            logMessage("PatchEngineImpl.setScanServicesRootFromHome: No file found");
        }
        
        return scanServicesRoot;
    }    
}
