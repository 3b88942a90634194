/*
 * Applies a jar-packaged patch to an installation directory by interpreting the jar's
 * manifest/patchControl.properties. The constructor reads manifest metadata and the installation's
 * property files. performPatch then rereads the manifest, records macros, gates cmd lines on the
 * latest dsVersion entry and passes each action to checkAction, which picks a do* handler by
 * prefix. Each handler splits its action on the manifest delimiter, checks platform and database,
 * expands variables and +DSH+-style macros, and sets the shared reportError field that
 * performPatch reads for errorquit. Setters for roots, ownership, backup and credentials only take
 * effect if called before performPatch.
 */
package com.cymelia.xcm.falcon.patch.silent;
import com.cymelia.docushare.util.JDOMUtil;
import com.cymelia.xcm.falcon.installer.AntFalconBuilder;
import com.cymelia.xcm.patchengine.impl.VersionWrapper;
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
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Properties;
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
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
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

public class PatchEngineImpl 
{
    /**
     * Separator for action strings and for version/market pairs in dsVersion entries. The
     * constructor replaces it with the manifest's delimiter property only when that value is
     * non-empty, so every handler and the dsVersion parser split on the same character.
     */
    private       String      _sDeliminator = ":";
    /**
     * Target environment queried by verifyPlatform and verifyDatabase. Every action's platform and
     * database check depends on it, so replacing it through setFeTargetEnv changes which later
     * actions run.
     */
    private       FalconEnv   feTargetEnv   = null;
    /**
     * Manifest langTag. Actions that ask to run only for the site default locale compare it,
     * ignoring case, with locale_default. Language packs also use it to build the version_ and
     * messages_ keys.
     */
    private       String      _sLanguageTag = null;
    /**
     * Stays null when the manifest has no variables key; expandCommandLine then walks an empty
     * table instead.
     */
    private       Hashtable   _htVariables  = null;         // Hashtable containing variables
    private       String      _sPatchJar    = null;         // jar patch file name
    private       String      _sTempDir     = null;         // Directory where the patch jar is placed
    private       String      _sFalconHome  = null;         // path set to Falcon Home Directory
    /**
     * Manifest version. Its length picks _iCheckingVerBitLength, getTag builds type-specific tags
     * from it, and updateConfigFiles stores it as a language pack's version.
     */
    private       String      _sManifestVersion = null;     // Manifest version tag
    private       String      _sDisplay     = null;         // Display Name of the PatchName
    private       String      _sEngineNeeded = null;        // Name of "needed" installation engine
    /**
     * Platform token from the manifest, ALL when absent; verifyPlatform on this value alone
     * decides _bIsValid.
     */
    private       String      _sPlatform    = "ALL";
    /**
     * Tag that updateConfigFiles adds to patchesInstalled for fc_patch types and that getTag
     * returns for them.
     */
    private       String      _sPatchTag    = null;
    private       String      _sDisplayOrder= null;
    /**
     * Root names used by parseFalconRoot when _bSwitchFalconRoot is set: each occurrence of the
     * current root in a tomcat path is replaced by the target root. These initializers copy the
     * static FALCON_ROOT before the constructor body runs; setFalconRootFromHome then overwrites
     * both fields when it finds the webapp.
     */
    private       String      _sTargetFalconRoot      = FalconPatchConstants.FALCON_ROOT;
    private       String      _sCurrentFalconRoot     = FalconPatchConstants.FALCON_ROOT;
    /**
     * When true, the run, copy, move, delete, mkdir, backup, extract and applyXSLT handlers pass
     * their disk paths through parseFalconRoot. Handlers read the flag on each action, so set it
     * with setParseFalconRoot before performPatch.
     */
    private       boolean     _bSwitchFalconRoot      = false;
    /**
     * Compared by the 32/64 tokens in verifyPlatform: the OS value decides Win32Only, Win64Only,
     * Linux32Only and Linux64Only, the JDK value the matching *JDK tokens.
     */
    private       String      _sOSArchitecture        = "32";    // OS architecture - 32 bit or 64 bit
    private       String      _sJDKArchitecture       = "32";    // JDK architecture - 32 bit or 64 bit
    /**
     * Static, so one log writer is shared by every instance. logMessage writes to it only while it
     * is non-null, and shutdownLogfile closes it and sets it to null for all instances at once.
     */
    private static BufferedWriter   _bwPatchEngineLog = null;
    private static String     _sPatchEngineTempLogFile  = null;
    /**
     * Versions from the semicolon-separated worksWith property; worksWith() and
     * containsSQLCommands match against it exactly and case-sensitively.
     */
    private Vector<String>       _vWorksWith       = null;
    /**
     * Entries of the semicolon-separated requires property. Each entry may be an OR list joined by
     * |, and each alternative may carry a MARKET: prefix. Null when requires is absent or empty.
     */
    private Vector<String>       _vRequirements    = null;
    /**
     * Recreated by requirementsMet and then read and sorted by meetsUnmetRequirements, so
     * requirementsMet has to run first.
     */
    private       Vector      _vUnmetRequirements  = null;
    private Vector<String>       _vLocales         = null;
    /**
     * When set, updateConfigFiles for fc_patch rewrites the version keys instead of adding the
     * patch tag to patchesInstalled.
     */
    private       String      _sPatchVersionString = null;
    /**
     * From clearPatchList; makes updateConfigFiles empty patchesInstalled in the verify file for
     * fc_patch types, after the tag was added.
     */
    private       boolean     _bClearPatchList  = false;
    /**
     * True only when requires is present and non-empty. requirementsMet needs this to be true,
     * because otherwise _vRequirements is null.
     */
    private       boolean     _bHasRequirements = false;
    private       boolean     _bHasLocales      = false;
    /**
     * Length handed to VersionWrapper.getShortVersion in requirementsMet: 8 by default, 11 when
     * the manifest version is not exactly 8 characters long.
     */
    private       int         _iCheckingVerBitLength = 8;
    /**
     * True only when the manifest entry was found and its platform passes verifyPlatform. When
     * false, the constructor returns before reading any installation property files.
     */
    private   boolean     _bIsValid             = false;
    /**
     * Manifest type. falcon_lang_pack and fc_patch select different branches in the constructor,
     * requirementsMet, updateConfigFiles and getTag.
     */
    private       String      _sType                = null;
    private       boolean     _bShowEULA                  = false;
    private       String      _sLanguageKey               = null;
    private       boolean     _bLicense       = false;
    private       String      _propertyFile   = null;
    /**
     * Market code and name from DSCommon.properties, both XRX when absent. A dsVersion or
     * requirement market passes if it is ALL or equals either value. The requirement checks ignore
     * case; the dsVersion check in performPatch does not.
     */
    private       String      _sMarket                    = null;
    private       String      _sMarketName                = "XRX";
    /**
     * appendPatchErrorMsg looks for this text and appends any message containing it without a
     * prefix.
     */
    public  final static    String  START_PATCH           = "Start installing";
    /**
     * appendPatchErrorMsg writes this text, followed by a space, before every message that lacks
     * the start text.
     */
    public  final static    String  FALCONUPDATE_ERROR    = "FalconUpdateError:";
    public  final static    String  NEWLINE               = System.getProperty("line.separator");
    /**
     * Static buffer collecting error text from every instance. Each appendPatchErrorMsg call adds
     * one line ending in NEWLINE, and this class never resets it.
     */
    private static String _sPatchErrorMsg                 = "";
    /**
     * performPatch runs plain cmd actions only when this equals ServerInstall; macro invocations
     * run whatever the value is.
     */
    private               String      _sInstallType       = "ServerInstall";
    public  final static    String  SERVER_INSTALL        = "ServerInstall";
    public  final static    String  UPGRADER_INSTALL      = "UpgradeInstall";
    // these Properties are used to verify that the requirements for a Patch have been met
    private       String      _sVerifyPropertiesFile      = null;
    /**
     * DSCommon.properties path from which the constructor reads market and marketName.
     */
    private       String      _sMarketPropertiesFile      = null;
    /**
     * For language packs, the semicolon-separated lang_pack entries read from the verify
     * properties file.
     */
    private       Vector      _vServerLangPacksRequired   = null;
    private       String      _sServerLangPackRequired    = null;
    private       String      _sLangPackInstalled         = null;
    /**
     * For language packs, the build version; requirementsMet only logs it.
     */
    private       String      _sAmberVersion              = null;
    private       String      _sDocuShareVersion               = null;
    /**
     * Wrapper over _sVerifyPropertiesFile, loaded by the constructor.
     */
    private       PropertyFileWrapper _pfw                = null;
    private       PropertyFileWrapper _pfwMarket          = null;
    private       PropertyFileWrapper _pfwBuild            = null;
    private       String      _sBuildPropertyFile        = null;
    private String  _sBuildVersion        = null;
    private       PropertyFileWrapper _pfwFCCommon            = null;
    /**
     * Path of the FC common property file under the home directory; updateConfigFiles creates it
     * when missing and stores market data in it.
     */
    private       String      _sFCCommonFile              = null;
    /**
     * Defaults for file replacement. _bBackUp makes doExtract rename an existing target to .bak
     * and doCopy copy it to a free .bak name. _bOverWrite lets doExtract replace existing files.
     * doCopy and doMove use their per-action force token instead of _bOverWrite.
     */
    private       boolean     _bBackUp                    = true;
    private       boolean     _bOverWrite                 = true;
    /**
     * When true, updateUserGroupForFile runs chown and chgrp with _sUnixUser and _sUnixGroup on
     * extracted, backed-up, created or transformed paths.
     */
    private       boolean     _bUpdateUserGroup           = false;    // Falcon service customizing.
    private       String      _sUnixGroup                 = null;     // for Falcon service customizing
    private       String      _sUnixUser                  = null;     // for Falcon service customizing
    private       String      _sEffectiveServer           = null;
    private       String      _sEffectivePack             = null;
    private       Vector      _vOSLocales                 = null;
    private   int         _iReturnCode   = 0;

    /**
     * Shared static array of pack types; getTypes returns this array itself, not a copy.
     */
    private final static String[] _sTypes = FalconPatchConstants.PACK_TYPES;

    /**
     * Stored by setCurrentDatabase; verifyDatabase compares against feTargetEnv instead of this
     * field.
     */
    private String _sCurrentDatabase=null;

    /**
     * Error policy of the action being processed, errorcontinue by default. Each handler
     * overwrites it while parsing, and performPatch reads it right after checkAction. An action
     * that fails with errorquit therefore stops the whole patch.
     */
    private  String  reportError = "errorcontinue";
    
    private PatchUtil patchUtil;
    /**
     * Set from the manifest authentication property: true only for required. credentialsProvider
     * holds the user and password that doPost sends.
     */
    private boolean _bAuthRequired           = false;
    private String sAuthentication           = null;
    private CredentialsProvider credentialsProvider = null;

    /**
     * Webapp directory name that holds ScanServices.jar, found by the constructor.
     * expandCommandLine searches again for +SSR+ instead of reading this field.
     */
    String scanServicesRoot = "ScanServices";
    /**
     * Macros defined in the manifest, keyed by the name before the opening parenthesis. A later
     * definition with the same name replaces the earlier one.
     */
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

        feTargetEnv = feEnv;

        _sFalconHome = sFalconHome;
        // Runs before the manifest is read. It searches tomcat/webapps for avalon-elfbase.jar and,
        // when the search succeeds, sets the static FALCON_ROOT and both root fields from the
        // directory that holds the jar.
        setFalconRootFromHome(sFalconHome);
        // Also stored in the static FalconPatchConstants.FALCON_HOME, which all instances share;
        // constructing another engine overwrites it.
        FalconPatchConstants.FALCON_HOME = sFalconHome;

        _sPatchJar   = sPatchJar;
        _sTempDir    = sTempDir;
        // Manifest entry path inside the jar. The constructor, performPatch and
        // containsSQLCommands all read this same entry.
        _propertyFile = "manifest/patchControl.properties";
        
        patchUtil = new PatchUtil();

        // An unreadable or missing patch jar surfaces as an IOException thrown from this
        // constructor.
        jfPatchJar = new JarFile( _sPatchJar );
        if ( jfPatchJar == null )
            return;

        // With no manifest entry nothing below is read, _bIsValid stays false, and the constructor
        // returns at the validity check.
        ZipEntry zeManifest = jfPatchJar.getEntry( _propertyFile );
        if ( zeManifest != null )
        {
                is = jfPatchJar.getInputStream( zeManifest );
                if ( is != null )
                {
                    Properties prop = new Properties();
                    // Properties.load parses the same text that performPatch later rereads line by
                    // line for its ordered dsVersion and cmd entries.
                    prop.load(is);

                    _sManifestVersion = prop.getProperty(propertyname);

                    //- get the correct display value based on the users' locale
                    String display_key = "display_" + Locale.getDefault().getLanguage();
                    // Example: with a French default locale the key is display_fr; if that is
                    // missing or empty, the fallbacks below are tried.
                    _sDisplay = prop.getProperty(display_key);

                    // Only the language code zh gets the extra display_zh_CN lookup, which is
                    // tried before the plain display value.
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

                    // license=yes, in any case, sets _bLicense; any other value leaves it false.
                    _bLicense = prop.getProperty(licensename).equalsIgnoreCase("yes");
                    
                    String sEULA = prop.getProperty("showEULA", "no");
                    // The default no and any one-character value leave _bShowEULA false; yes or
                    // true, in any case, turn it on.
                    if(sEULA != null && sEULA.length() > 1)
                    {
                        _bShowEULA = (sEULA.equalsIgnoreCase("yes") || sEULA.equalsIgnoreCase("true"));
                    }
                    
                    _sEngineNeeded = prop.getProperty(enginename);

                    _sLanguageKey = prop.getProperty("langKey");

                    _sType = prop.getProperty(typename);

                    _sLanguageTag = prop.getProperty(langTagname);

                    _sPatchTag = prop.getProperty("patchTag");

                    // A missing display_order sorts as 9999.
                    _sDisplayOrder = prop.getProperty("display_order","9999");

                    _sPatchVersionString = prop.getProperty("patchVersionString");

                    String sClearPatchList = prop.getProperty("clearPatchList");
                    if(sClearPatchList != null)
                    {
                        // new Boolean(String) is true only for the text true in any case, so a
                        // value such as yes leaves the list uncleared.
                        _bClearPatchList = new Boolean(sClearPatchList);
                    }

                    String sWorksWith = prop.getProperty(worksWithname);

                    // worksWith is split on semicolons; for example 6.5;7.0 gives two versions,
                    // each matched exactly by worksWith().
                    StringTokenizer st = new StringTokenizer(sWorksWith,";");
                    String sDeliminatorTemp = prop.getProperty(delimitername);
                    
                    String sPlatform = prop.getProperty(platformname);
                    if (sPlatform != null)
                    {
                        _sPlatform = sPlatform;
                    }
                    else
                    {
                        _sPlatform = allPlatform;
                    }

                    // An empty delimiter property keeps the colon default.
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

                    String sVariables   = prop.getProperty("variables");
                    
                    if( sVariables != null )
                    {
                        // Each listed name is also a manifest key that holds its value:
                        // variables=A;B with A=x maps A to x. expandCommandLine replaces the names
                        // literally wherever they occur in action fields.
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
                        // An empty requires value leaves _bHasRequirements false and
                        // _vRequirements null.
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
                    
                    // Unlike requires, an empty locales value still sets _bHasLocales, with an
                    // empty list.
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

                    // Example: version 12345678 keeps length 8, while 6.5.1.12345 switches the
                    // check length to 11.
                    if ( _sManifestVersion.length() != 8 )
                    {
                        _iCheckingVerBitLength = 11;
                    }

                    is.close();
                    
                    // The patch is valid only when its platform token matches the target
                    // environment.
                    if ( verifyPlatform( _sPlatform ) )
                    {
                        _bIsValid = true;
                    }
                    else
                    {
                        _bIsValid = false;
                    }

                    sAuthentication = prop.getProperty("authentication");
                    // Absent or none disables authentication and required enables it; any other
                    // value leaves the default false.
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

        // Invalid patches stop here, so the verify, build and market fields stay null and later
        // calls that read them cannot rely on them.
        if( _bIsValid == false )
        {
            return;
        }
        
        // Language packs check against amber.properties, all other types against
        // DSCommon.properties. requirementsMet and updateConfigFiles read the same file later.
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
        // Build version from the build property file; it becomes _sAmberVersion for language packs
        // and _sDocuShareVersion otherwise.
        _sBuildVersion  = PatchUtil.getVersionFromBuildProperty(_sBuildPropertyFile); 
        
        _pfw = new PropertyFileWrapper();
        _pfw.load( _sVerifyPropertiesFile );

        if( _sType.equals( "falcon_lang_pack" ) )
        {
            _sAmberVersion = _sBuildVersion;
            
            // lang_pack is split on semicolons. version_<langTag> holds the version of this
            // language that is already installed, if any.
            _sServerLangPackRequired = _pfw.getValue( "lang_pack" );
            _vServerLangPacksRequired = new Vector<String>();
            StringTokenizer st = new StringTokenizer(_sServerLangPackRequired,";");
            while ( st.hasMoreElements() )
            {
                String sTemp = st.nextToken();
                _vServerLangPacksRequired.add( sTemp );
            }

            String sLangKey = "version_" + _sLanguageTag;
            _sLangPackInstalled = _pfw.getValue( sLangKey );
        }
        else
        {
            _sDocuShareVersion =  _sBuildVersion;
        }
        
        _sMarketPropertiesFile = _sFalconHome + File.separator + "config" + File.separator + "DSCommon.properties";
        _pfwMarket = new PropertyFileWrapper();
        _pfwMarket.load( _sMarketPropertiesFile );
        // Missing market and marketName both fall back to XRX. These values decide dsVersion
        // market checks in performPatch and MARKET: prefixed requirements.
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
        
        // Recursive search of tomcat/webapps; see getScanServicesRootFromHome for the value
        // returned when the search throws.
        scanServicesRoot = getScanServicesRootFromHome(sFalconHome);
    }

    /**
     * Runs an external command. Fields, split on the delimiter: run, platform, database,
     * reportError, command, working dir, output dir, then optional runIfDefaultLocale, success
     * string and failure string. Returns true when the command is skipped by the locale rule,
     * reports success, or reports neither marker. Returns false when a check fails, the failure
     * marker is seen, or parsing throws.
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
            // The seven leading fields are read by position; a missing required one makes
            // nextToken throw, and the outer catch turns that into false.
            FalconStringTokenizer st = new FalconStringTokenizer(sAction,_sDeliminator);
            if (st != null) 
            {
                sCommand    = st.nextToken();
                sPlatform    = st.nextToken();
                sDatabase = st.nextToken();

                try
                {   
                    // An exception or an empty token falls back to errorcontinue. The value goes
                    // into the shared field that performPatch checks after this action.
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
                    // The trailing three fields are optional and default to false, empty and
                    // empty.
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
                
                // Platform, then database. Either failing returns false here, unlike copy, move
                // and delete, which skip a platform mismatch with true.
                if ( verifyPlatform( sPlatform ) == true )
                {
                    logMessage("PatchEngineImpl.doRun passed platform check");
                    boolean bDatabaseCheck = true;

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
                            logMessage("PatchEngineImpl.doRun: RunIfDefaultLocale is true");
                            // Locale gating applies only when the patch has a langTag; without one
                            // the command always runs.
                            if(_sLanguageTag!=null && _sLanguageTag.length()>0)
                            {
                                logMessage("PatchEngineImpl.doRun: _sLanguageTag is "+_sLanguageTag);
                                // Read "locale_default" from amber.properties.
                                String sStieDefaultLocale = "en";
                                try 
                                {
                                    
                                    // locale_default is read fresh from amber.properties for each
                                    // action. A read error or an empty value counts as en.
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
                                
                                // Example: locale_default fr and langTag de skip the command and
                                // return true, so a language pack's command runs only on a site
                                // whose default is that language.
                                if(!sStieDefaultLocale.equalsIgnoreCase(_sLanguageTag))
                                {
                                    logMessage("PatchEngineImpl.doRun: sStieDefaultLocale="+sStieDefaultLocale+" _sLanguageTag="+_sLanguageTag+" NOT match, skip run the doRun command.");
                                    bResult       = true;
                                    return bResult;
                                }
                            }
                        }
                        
                        // Variables and the +DSH+, +DSR+, +DSLOCALE+ and +SSR+ macros are expanded
                        // in the command and both directories before the optional root switch, so
                        // the switch sees expanded paths.
                        sRun         = expandCommandLine(sRun);
                        sWorkingDir     = expandCommandLine(sWorkingDir);
                        sOutputDir    = expandCommandLine(sOutputDir);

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
                        // ProcessRunner gets the success and failure strings. After it finishes,
                        // its _runCmdSuccess and _runCmdFailure fields are compared with the
                        // literal markers below.
                        ProcessRunner pr = new ProcessRunner(sRun, null, sCommandOutputName, sWorkingDir, sOutputDir, true, successString, failureString );
                        pr.run();
                        boolean bPoll = true;
                        // Polls every 250 ms until the runner is no longer alive. There is no
                        // timeout, so a command that never exits blocks the patch.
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
                            // A configured success string that the runner reported as found wins,
                            // and the failure check runs only after that.
                            bResult = true;
                            logMessage("PatchEngineImpl.doRun successful, hence returning true.");
                            return bResult;
                        }
                        else if(failureString!=null && !failureString.equals("") && pr._runCmdFailure.equals("RUN_COMMAND_FAILED"))
                        {        
                            // A configured failure string that was found fails the action, so
                            // errorquit on this action stops the patch.
                            bResult = false;
                            logMessage("PatchEngineImpl.doRun failed, hence returning false.");
                            return bResult;
                        }
                        else
                        {
                            // It means that successStrings are not defined in manifest or RUN_COMMAND_SUCCESSFUL or RUN_COMMAND_FAILED are not found.
                            // Simply report success regardless of return value.
                            bResult = true;
                            logMessage("PatchEngineImpl.doRun unknown state, hence returning true.");
                        }
                    }
                    else
                    {
                        bResult = false;
                        logMessage("PatchEngineImpl.doRun return false, database check failed.");
                    }
                }
                else
                {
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
            // Any exception, including a missing required field, returns false; nothing is
            // appended to the shared error message.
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
        // A blank or slash target means the webapp is served from ROOT, the same mapping
        // setFalconRoot applies to the static root.
        if ( sTargetFalconRoot.equals("") || sTargetFalconRoot.equals("/") )
        {
            sTargetFalconRoot = "ROOT";
        }

        // Only text containing tomcat is rewritten, and replaceString changes every occurrence of
        // the current root, not just the path segment. Example: current xcm and target docs turn
        // /h/tomcat/webapps/xcm/a into /h/tomcat/webapps/docs/a.
        if ( sCommandLine.indexOf( "tomcat" ) != -1 )
        {
            logMessage("PatchEngineImpl.parseFalconRoot: parsing >"+sCommandLine+"< to replace >"+sCurrentFalconRoot+"< with >"+sTargetFalconRoot+"<");
            sCommandLine = replaceString( sCommandLine, sCurrentFalconRoot, sTargetFalconRoot );
            logMessage("PatchEngineImpl.parseFalconRoot: parsed >"+sCommandLine+"<");
        }

        return sCommandLine;
    }



    /**
     * Full expansion: variables, then the + macros, then backslash conversion.
     */
    private String expandCommandLine( String sCommandLine )
    {
        return expandCommandLine( sCommandLine, false );
    }

    /**
     * Read by each handler as it runs, so it must be set before performPatch to affect the patch.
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
        // Keys are visited in Hashtable order, which is unspecified. A null table is replaced by
        // an empty enumeration, so no variable ever matches.
        Enumeration eKeys          = (_htVariables != null) ? _htVariables.keys() : new Hashtable().keys();
        String  sKey          = null;
        String  sValue         = null;
        boolean isVariable = false;

        logMessage("PatchEngineImpl.expandCommandLine: start");
        logMessage("PatchEngineImpl.expandCommandLine: sCommandLine      = >"+sCommandLine+"<");

        while ( eKeys.hasMoreElements() )
        {
            sKey = (String) eKeys.nextElement();

            // Each key found anywhere in the text is replaced in every occurrence. A match marks
            // the whole line as a variable line, which changes the slash handling below.
            if ( sCommandLine.indexOf( sKey ) != -1 )
            {
                sValue = (String) _htVariables.get( sKey );
                sCommandLine = replaceString( sCommandLine, sKey, sValue );
                isVariable = true;
            }
        }

        logMessage("PatchEngineImpl.expandCommandLine: sCommandLine (aft expand var) = >"+sCommandLine+"<");
        // With expandVariableOnly, used for replaceLineToFile's exact mode, the + macros and the
        // slash conversion are skipped, so regex text keeps its backslashes.
        if (expandVariableOnly) return sCommandLine;
        if ( sCommandLine.indexOf( "+DSH+" ) != -1 )
        {
            // +DSH+ becomes the home directory passed to the constructor.
            sCommandLine = replaceString( sCommandLine, "+DSH+", _sFalconHome );
            logMessage("PatchEngineImpl.expandCommandLine: sCommandLine (aft expand DSH) = >"+sCommandLine+"<");
        }

        if ( sCommandLine.indexOf( "+DSR+" ) != -1 )
        {
            // +DSR+ uses the static FALCON_ROOT, not _sTargetFalconRoot, so it reflects the last
            // setFalconRoot call from any instance.
            sCommandLine = replaceString( sCommandLine, "+DSR+", FalconPatchConstants.FALCON_ROOT );
            logMessage("PatchEngineImpl.expandCommandLine: sCommandLine (aft expand DSR) = >"+sCommandLine+"<");
        }

        if ( sCommandLine.indexOf( "+DSLOCALE+" ) != -1 )
        {
            // +DSLOCALE+ becomes the JVM default locale string, for example en_US.
            sCommandLine = replaceString( sCommandLine, "+DSLOCALE+", Locale.getDefault().toString() );
            logMessage("PatchEngineImpl.expandCommandLine: sCommandLine (aft expand DSLOCALE) = >"+sCommandLine+"<");
        }

        if ( sCommandLine.indexOf( "+SSR+" ) != -1 )
        {
            // +SSR+ starts a fresh recursive search under tomcat/webapps on every expansion.
            sCommandLine = replaceString( sCommandLine, "+SSR+", getScanServicesRootFromHome(_sFalconHome) );
            logMessage("PatchEngineImpl.expandCommandLine: sCommandLine (aft expand SSR) = >"+sCommandLine+"<");
        }

        // Backslashes become forward slashes only when no variable matched: C:\a\b gives C:/a/b. A
        // line that contained a variable keeps all its backslashes, including those in expanded
        // macros.
        if (!isVariable)  //replace "\" only when the argument is not variabel.
        {
            sCommandLine = sCommandLine.replace('\\','/');
        }
        logMessage("PatchEngineImpl.expandCommandLine: sCommandLine (aft expand slash)= >"+sCommandLine+"<");
        logMessage("PatchEngineImpl.expandCommandLine: end of line");

        return sCommandLine;
    }


    /**
     * Derives the webapp root name from where avalon-elfbase.jar sits and stores it in the static
     * FALCON_ROOT and both root fields.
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
                // The jar lies in <root>/WEB-INF/lib, so three getParentFile calls reach the root:
                // webapps/xcm/WEB-INF/lib/avalon-elfbase.jar yields xcm.
                falconRoot = referenceFile.getParentFile().getParentFile().getParentFile().getName();
            } //if
            
            // setFalconRoot maps an empty or slash name to ROOT for the static value, while the
            // two fields keep the name as found.
            setFalconRoot(falconRoot);
            setCurrentFalconRoot(falconRoot);
            setTargetFalconRoot(falconRoot);      
        } //try
        catch (Exception e)
        {
            // Exceptions are only logged, and the root fields then keep the values they had before
            // this call.
            logMessage("PatchEngineImpl.setFalconRootFromHome: No file found");
        }
        
        return;
    }
    
    /**
     * Same lookup as setFalconRootFromHome, for ScanServices.jar, returning the webapp directory
     * name.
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
                // Three parents up from the jar in WEB-INF/lib names the webapp directory.
                scanServicesRoot = referenceFile.getParentFile().getParentFile().getParentFile().getName();
            } //if        
        } //try
        catch (Exception e)
        {
            // An exception leaves the empty initial value as the result, so +SSR+ then expands to
            // nothing.
            logMessage("PatchEngineImpl.setScanServicesRootFromHome: No file found");
        }
        
        return scanServicesRoot;
    }    

/**
 * Depth-first search of path for an entry whose name equals fileName, ignoring case. The path
 * itself is tested first, then its children in File.list order, which the platform does not
 * define. null means no match.
 */
public static File findFile(String path, String fileName) {
    File tomcat_webapp = new File(path);
    if (fileName.equalsIgnoreCase(tomcat_webapp.getName())) {
        return tomcat_webapp;
    } else if (tomcat_webapp.isDirectory()) {
        for (String file_child : tomcat_webapp.list()) {
            File currFile = findFile(path + File.separator + file_child, fileName);
            if (currFile != null) {
                return currFile;
            }
        }
    }
    return null;
}
        
        
/************************************************************************
* Replace one string with another in the input string
* 
* @param	sString			- String that will be modified
* @param	sCurrentString	- String to be replaced 
* @param	sReplaceString	- Replacement string
*************************************************************************/
private static String replaceString(String sString, String sCurrentString, String sReplaceString)
{
	String sReturn = sString;
	String sLeft = null;
	String sRight = null;
	
	// Example: replacing a with xa in a-b-a finds index 0 and gives xa-b-a; the search resumes at
	// 2, finds index 5, gives xa-b-xa, then finds nothing.
	int iIndex = sReturn.indexOf(sCurrentString);
	int iLength = sCurrentString.length();
	int iLengthReplaceString = sReplaceString.length();
	
	while (iIndex != -1)
	{
		sLeft = sReturn.substring(0,iIndex);
		sRight = sReturn.substring(iIndex+iLength);
		
		sReturn = sLeft + sReplaceString + sRight;
		// Each search resumes after the inserted text, so a replacement that contains the searched
		// string is not matched again.
		iIndex = sReturn.indexOf(sCurrentString,iIndex+iLengthReplaceString);
	}		

	return(sReturn);
}									

/************************************************************************
* Compare the input string to the current platform and report
* back whether or not to process the command
*************************************************************************/
private boolean verifyPlatform(String sPlatform)
{
	// Tokens are compared ignoring case, and ALL always passes.
	if(sPlatform.equalsIgnoreCase("ALL"))
	    return true;
	// The token is Window, not Windows, and it matches any Windows target. Win32Only and Win64Only
	// also test _sOSArchitecture; Win32JDK and Win64JDK test _sJDKArchitecture.
	if(sPlatform.equalsIgnoreCase("Window") && feTargetEnv.isWindows())
        return true;
	if(sPlatform.equalsIgnoreCase("Win32Only") && feTargetEnv.isWindows() && "32".equals(_sOSArchitecture))
        return true;
	if(sPlatform.equalsIgnoreCase("Win64Only") && feTargetEnv.isWindows() && "64".equals(_sOSArchitecture))
        return true;
	if(sPlatform.equalsIgnoreCase("Win32JDK") && feTargetEnv.isWindows() && "32".equals(_sJDKArchitecture))
        return true;
	if(sPlatform.equalsIgnoreCase("Win64JDK") && feTargetEnv.isWindows() && "64".equals(_sJDKArchitecture))
        return true;
	// The Linux tokens follow the same pattern with feTargetEnv.isLinux.
	if(sPlatform.equalsIgnoreCase("Linux") && feTargetEnv.isLinux())
        return true;
	if(sPlatform.equalsIgnoreCase("Linux32Only") && feTargetEnv.isLinux() && "32".equals(_sOSArchitecture))
        return true;
	if(sPlatform.equalsIgnoreCase("Linux64Only") && feTargetEnv.isLinux() && "64".equals(_sOSArchitecture))
        return true;
    if(sPlatform.equalsIgnoreCase("Linux32JDK") && feTargetEnv.isLinux() && "32".equals(_sJDKArchitecture))
        return true;
    if(sPlatform.equalsIgnoreCase("Linux64JDK") && feTargetEnv.isLinux() && "64".equals(_sJDKArchitecture))
        return true;
	// Unknown tokens never match, so a misspelt platform skips the action or marks the patch
	// invalid.
	return false;
}

/************************************************************************
* Compare the input string to the current database and report
* back whether or not to process the command
*************************************************************************/
private boolean verifyDatabase(String sDatabase) {
    logMessage("PatchEngineImpl.verifyDatabase: start");
	logMessage("PatchEngineImpl.verifyDatabase: sDatabase         = >" + sDatabase + "<");
	logMessage("PatchEngineImpl.verifyDatabase: _sCurrentDatabase = >" + feTargetEnv.getsDatabasetype() + "<");
    // ALL is case-sensitive here, unlike in verifyPlatform. Any other value must equal the
    // environment's database type exactly.
    if(sDatabase.equals("ALL"))
    {
		return true;
    }
    if(sDatabase.equals(feTargetEnv.getsDatabasetype()))
    {
		return true;
    }
	return false;  
}


/************************************************************************
* Sleep
*************************************************************************/
private static void mySleep(int iTime)
{
	try
	{
		// An interruption ends the sleep early and is discarded, and with it the thread's
		// interrupt status.
		Thread.sleep(iTime);
	}
	catch(Exception ex)
	{
	}	
}

/************************************************************************
*
* get the temp log file name
*
*************************************************************************/
public static String getPatchEngineTempLogFile()
{
	return _sPatchEngineTempLogFile;
}

/************************************************************************
*
* should the eula be shown
*
*************************************************************************/
public boolean getShowEULA()
{
	return _bShowEULA;
}

/************************************************************************
*
* get the location of the jar file
*
*************************************************************************/
public String getJarLocation()
{
	return _sPatchJar;
}

/************************************************************************
*
* get the connected display value
*
*************************************************************************/
public String getDisplay()
{
	return _sDisplay;
}


/************************************************************************
* Stop writing output to the log file
*
*************************************************************************/
private void shutdownLogfile()
{
	// Flush and close errors are ignored. The static writer is cleared, so later logMessage calls
	// from any instance go only to the logger.
	if(_bwPatchEngineLog != null)
	{
		try
		{
			_bwPatchEngineLog.flush();
			_bwPatchEngineLog.close();
		}
		catch(Exception ex)
		{
			
		}
		_bwPatchEngineLog = null;
	}
}


/***********************************************************************
* Write log messages to the logger and the log file
*
* @param    sMessage   	- Message to write to the log file
*
************************************************************************/
protected void logMessage(String sMessage)
{
    // Every message goes to the java.util.logging logger at INFO and, while the shared writer
    // exists, to the log file as one line.
    logger.log(Level.INFO, sMessage);
	if(_bwPatchEngineLog != null)
	{	
		try
		{		
			_bwPatchEngineLog.write(sMessage);
			_bwPatchEngineLog.newLine();
		}
		catch(Exception ex)
		{		
			// report errors writing to the log file and go on
			System.out.println("PatchEngineImpl.logMessage: error writing to log file. Exception:" + ex.getMessage());
            logger.log(Level.SEVERE, ex.getMessage());
		}	
	}	
}

/************************************************************************
* Check for the version in the version list
* 
* @param	sVersion	- Version string to search for
*
* @return	true	- version found
*		 	false - version not found
*************************************************************************/
public boolean worksWith(String sVersion)
{
	// Exact, case-sensitive match against the worksWith list; the list exists only after the
	// constructor found the manifest.
	boolean bResult = false;
	Enumeration e = _vWorksWith.elements();
	String sTemp = null;
	
	while(e.hasMoreElements())
	{
		sTemp = (String)e.nextElement();
		if(sTemp.equals(sVersion))
		{
			bResult = true;
			break; // bail on first found
		}
	}
		
	return(bResult);		
}									


/************************************************************************
* Read the property file in the patch jar file and perform
* the instructions
* 
* @param	sVersion	- Version being upgraded
*
* @return	true		= Patch completed
*		 	false	   	= Patch stopped on an error
*************************************************************************/
public boolean performPatch(String sVersion) throws IOException {
    worksWith(sVersion);
    StringTokenizer stEquals = null;
    StringTokenizer stColon = null;
    String sInputLine = null;
    String sCommand = null;
    String sAction = null;
    String sJarVersion = null;
    boolean bResult = false;
    logMessage("PatchEngineImpl.performPatch - start");
     
    // The manifest is reread as raw text rather than through Properties, so cmd lines keep their
    // order and repeated keys, and each dsVersion line governs the cmd lines after it.
    JarFile jfPatchJar = new JarFile(_sPatchJar);
    ZipEntry zeManifest = jfPatchJar.getEntry(_propertyFile);
    boolean bRunCommands = false;
    InputStream isManifest = null;
    // A jar without the manifest entry runs nothing and still returns true.
    if (zeManifest != null) {
        isManifest = jfPatchJar.getInputStream(zeManifest);
    }
    if (isManifest != null) {
        InputStreamReader isr = new InputStreamReader(isManifest);
        BufferedReader br = new BufferedReader(isr);

        // see if each line in the property file contains a command		
        boolean bDone = false;
        // A read error on the first line ends processing at once.
        try {
            sInputLine = br.readLine();
        } catch (IOException ioe) {
            bDone = true;
        }

        while (!bDone) {
            // Blank lines are skipped. A null line only occurs at the end of input and is handled
            // by the read at the bottom of the loop.
            if (sInputLine != null && !(sInputLine.equals(""))) {
                //Logic to process macros specified in manifest file
                MacroDefinition macrodef = null;
                String macro = null;
                // Macro definition: a line starting with $$ that is not the end marker. For
                // $$def=name(p1,p2)$$ the text between the first = and the two trailing $ signs is
                // name(p1,p2).
                if (sInputLine.startsWith("$$") && !sInputLine.contains("MACRO_END")) {
                    ArrayList<String> commandList = null;
                    String argList = null;

                    int startIndex = sInputLine.indexOf("=");
                    int endIndex = sInputLine.lastIndexOf("$");
                    macro = sInputLine.substring(startIndex+1, endIndex - 1);

                    // Empty parentheses leave argList null; name(p1,p2) gives p1,p2.
                    int indx1 = macro.indexOf("(");
                    if (!(macro.substring(indx1+1).equals(")"))) {
                        int indx2 = macro.indexOf(")");
                        argList = macro.substring(indx1+1, indx2);                        
                    }

                    // Body lines are collected as written up to the exact line $$MACRO_END$$,
                    // which is consumed here, so the main loop resumes after it. An immediate end
                    // marker leaves the command list null.
                    String nextLine = br.readLine();
                    if (!nextLine.equals("$$MACRO_END$$")) {
                    commandList = new ArrayList<String>();
                    do {
                        commandList.add(nextLine);
                        nextLine = br.readLine();
                        } while (!nextLine.equals("$$MACRO_END$$"));
                    }
                    
                    macrodef = new MacroDefinition();
                    macrodef.addArguments(argList);
                    macrodef.addCommands(commandList);
                    // The key is the name before the parenthesis, which is how useMacro looks it
                    // up.
                    String tempMacro = macro.substring(0, macro.indexOf("("));
                    macroMap.put(tempMacro, macrodef);
                } else {
                // StringTokenizer on = yields the key. For dsVersion the second token is the
                // value; cmd values are taken from the raw line instead, so they may contain =.
                stEquals = new StringTokenizer(sInputLine, "=");
                if (stEquals != null) {
                    sCommand = stEquals.nextToken();
                    if (sCommand.equals("dsVersion")) {
		                logMessage("PatchEngineImpl.performPatch - process command line - dsVersion - ");
                        sJarVersion = stEquals.nextToken();
						ArrayList<String> versionList = new ArrayList<String>();
						// Alternatives are separated by |: dsVersion=6.5|7.0 runs the following
						// cmd lines when either version is installed.
						if (sJarVersion.indexOf("|") != -1) {
							String[] sJarVersions = sJarVersion.split("\\|");
							for (int i = 0; i < sJarVersions.length; i++) {
								versionList.add(sJarVersions[i]);
							}
						} else {
							versionList.add(sJarVersion);
						}
						Iterator<String> iter = versionList.iterator();
						while (iter.hasNext()) {
                        	sJarVersion = iter.next();
							// compare the versions
							// if the version includes a market, then compare the version and market and run based on both
							int iDeliminator = sJarVersion.indexOf(_sDeliminator);
							// Without a delimiter the entry is a bare version. ALL or an exact
							// match with sVersion enables the commands and ends the search.
							if (iDeliminator == -1)
							{
    		                    logMessage("PatchEngineImpl.performPatch - version 1.6 market check - no deliminator");
								if (sJarVersion.equals("ALL") || sJarVersion.equals(sVersion)) {
									bRunCommands = true;
									break;
								} else
									bRunCommands = false;
							}
							else
							{
																	
     		                    // With a delimiter the entry is version then market, for example
     		                    // 7.0:XRX with the default colon. Both parts must pass, and the
     		                    // market passes for ALL, _sMarket or _sMarketName, compared
     		                    // case-sensitively.
     		                    logMessage("PatchEngineImpl.performPatch - version 1.6 market check - deliminator");
								// need to do market check
								String sJarVersionCheck = sJarVersion.substring(0,iDeliminator);
    		                    logMessage("PatchEngineImpl.performPatch - version 1.6 market check - version >" + sJarVersionCheck + "<");
								if (iDeliminator < sJarVersion.length()) {
									String sMarketCheck = sJarVersion.substring(iDeliminator + 1);
    			                    logMessage("PatchEngineImpl.performPatch - version 1.6 market check - market >" + sMarketCheck + "<"
														+ " sVersion=" + sVersion + " _sMarket=" + _sMarket + " _sMarketName=" + _sMarketName);
									if (sJarVersionCheck.equals("ALL") || sJarVersionCheck.equals(sVersion))
									{
										if (sMarketCheck.equals("ALL") || sMarketCheck.equals(_sMarket) || sMarketCheck.equals(_sMarketName)) {
    				                        logMessage("PatchEngineImpl.performPatch - version 1.6 market check - passed both version and market checks");
											bRunCommands = true;
											break;
										}
    			                        // A failed alternative only sets the flag to false. The
    			                        // loop goes on, so a later alternative can still enable
    			                        // the commands.
    			                        logMessage("PatchEngineImpl.performPatch - version 1.6 market check - failed market check");
										bRunCommands = false;
									}
									else {
    			                        logMessage("PatchEngineImpl.performPatch - version 1.6 market check - failed version check");
										bRunCommands = false;
									}
								} else {
	    			                logMessage("PatchEngineImpl.performPatch - version 1.6 market check - deliminator - but no string");
									bRunCommands = false;
								}
							}
						}
					} else if (sCommand.equals("cmd")) {
                        // Cmd lines before any dsVersion line, or after one that matched nothing,
                        // are skipped without a message.
                        if (bRunCommands) {
					        logMessage("PatchEngineImpl.performPatch - process command line - cmd ");

                            // create the backup directory
                            logMessage("PatchEngineImpl.performPatch: *** creating the backup directory under >" + _sFalconHome + "<");
                            // Before every enabled cmd line the home backup directory is ensured.
                            // doMkDir skips an existing directory, and a failure here aborts the
                            // whole patch with false. This call sets reportError to errorquit
                            // until the action's own handler overwrites it.
                            String createBackupDir = "mkdir" + _sDeliminator + "ALL" + _sDeliminator + "ALL" + _sDeliminator + "errorquit" + _sDeliminator + "+DSH+/backup";
                            boolean result = doMkDir(createBackupDir);
                            if (result == false) {
                                logMessage("PatchEngineImpl.performPatch: *** failed creating backup directory under >" + _sFalconHome + "<");
                                return false;
                            }

                            // The action is everything after the first =, trimmed.
                            sAction = sInputLine.substring(sInputLine.indexOf("=") + 1).trim();

                            // Macro call: useMacro:name(v1,v2). It is split on a literal colon
                            // whatever the manifest delimiter is, so argument values cannot
                            // contain a colon or a comma.
                            if (sAction.startsWith("useMacro")) {
                                 logMessage("inside useMacro check, ACTION:" + sAction);
                                 String sMacroName = null;
                                 StringTokenizer st2 = new StringTokenizer(sAction, ":");
                                 st2.nextToken();
                                 String tempMacroName = st2.nextToken();
                                 // The macro must be defined earlier in the manifest, since
                                 // definitions are recorded as they are read.
                                 sMacroName = tempMacroName.substring(0, tempMacroName.indexOf("("));
                                 MacroDefinition macrodefinition = new MacroDefinition();
                                 macrodefinition = (MacroDefinition)macroMap.get(sMacroName);
                                 ArrayList<String> arguments = macrodefinition.getArgumentList();
                                 ArrayList<String> commands = macrodefinition.getCommandList();
                                 
                                 // Example: body line copy:ALL:ALL:errorquit:p1:p2:true with the
                                 // call name(/a,/b) runs copy:ALL:ALL:errorquit:/a:/b:true.
                                 String argsValues = tempMacroName.substring(tempMacroName.indexOf("(") + 1, tempMacroName.indexOf(")"));
                                 Iterator<String> cmdItr = commands.iterator();
                                 while (cmdItr.hasNext()) {
                                     sAction = cmdItr.next().toString();
                                     logMessage("IN WHILE*****for macro: " + sAction);
                                     Iterator<String> argItr = arguments.iterator();
                                     StringTokenizer argToken = new StringTokenizer(argsValues, ",");
                                     // The argument count is checked for each body line. A
                                     // mismatch aborts the patch with false, whatever reportError
                                     // holds.
                                     if (argToken.countTokens() != arguments.size()) {
                                        logMessage("PatchEngineImpl.performPatch: Mismatch in the arguments count for macro '" + sMacroName + "', returning false.");
                                        return false;
                                     } else {
                                        while(argItr.hasNext()) {
                                             // Parameters are replaced in declaration order, each
                                             // in every occurrence, as plain text.
                                             sAction = replaceString(sAction, argItr.next().toString(), argToken.nextToken());
                                        }
                                     }
                         
                                     bResult = checkAction(sAction);
 
                                     // Each expanded body line is a full action, so its own
                                     // reportError field decides whether a failure stops the
                                     // patch.
                                     if (!bResult && reportError.equalsIgnoreCase("errorquit")) {
                                         return false;
                                     }
                                 }                                                      
                              } else if (_sInstallType.equals("ServerInstall")) {                         
                                  logMessage("ACTION: " + sAction);
                                  bResult = checkAction(sAction);
 
                                  // Under errorcontinue a failure shows only in the log and in any
                                  // message the handler appended, and the patch goes on.
                                  if (!bResult && reportError.equalsIgnoreCase("errorquit"))
                                  {
                                      return false;
                                  }
                              }
                          }
                       }
                    }
                }
            } 
            try {
                // Next line; a null result or a read error ends the loop.
                sInputLine = br.readLine();
                if (sInputLine == null) {
                    bDone = true;
                }
            } catch (IOException ioe) {
                bDone = true;
            }
        }

        // close the property file
        try {
            isManifest.close();
        } catch (Exception ex) {
            // ignore errors closing the property file
        }
    }

    // close the log file
    shutdownLogfile();
    // The log file was closed just before, so this message reaches only the logger.
    logMessage("PatchEngineImpl.performPatch - end of line");
    
    // Returns true unless an errorquit action failed, a macro call was malformed or the backup
    // directory could not be made.
    return true;
}

/**
 * Pass the command to the handler for its kind.
 * 
 * @param sAction
 *            Command string.
 * @return true or false based on command execution status.
 */
private boolean checkAction(String sAction) {
    logMessage("PatchEngineImpl.checkAction: *** processing >" + sAction + "<");
    // Dispatches on the first matching prefix in the order below, using startsWith, so any action
    // beginning with run goes to doRun. An action that matches no prefix keeps true and counts as
    // success.
    boolean bResult = true;
    // Start the commands processing
    if (sAction.startsWith("copy")) {
        bResult = doCopy(sAction);
    } else if (sAction.startsWith("delete")) {
        bResult = doDelete(sAction);
    } else if (sAction.startsWith("extract")) {
        bResult = doExtract(sAction);
    } else if (sAction.startsWith("move")) {
        bResult = doMove(sAction);
    } else if (sAction.startsWith("run")) {
        bResult = doRun(sAction);
    } else if (sAction.startsWith("backup")) {
        bResult = doBackup(sAction);
    } else if (sAction.startsWith("mkdir")) {

        logMessage("PatchEngineImpl.checkAction: about to call doMkDir");
        bResult = doMkDir(sAction);
        logMessage("PatchEngineImpl.checkAction: back from doMkDir result = >" + Boolean.toString(bResult) + "<");

    } else if (sAction.startsWith("editPropertyFile")) {
        bResult = doEditPropertyFile(sAction);
    } else if (sAction.startsWith("updatePropertyFile")) {
        bResult = doUpdatePropertyFile(sAction);
    } else if (sAction.startsWith("restorePropertyFile")) {
        bResult = doRestorePropertyFile(sAction);
    } else if (sAction.startsWith("addLineToFile")) {
        bResult = doAddLineToFile(sAction);
    } else if (sAction.startsWith("applyXSLT")) {
        bResult = doApplyXSLT(sAction);
    } else if (sAction.startsWith("replaceLineToFile")) {
        bResult = doReplaceLineToFile(sAction);
    } else if (sAction.startsWith("removeLineFromFile")) {
        bResult = doRemoveLineFromFile(sAction);
    } else if (sAction.startsWith("post")) {
        // post sends an XML document to the server; get always fails.
        bResult = doPost(sAction);
    } else if (sAction.startsWith("get")) {
        bResult = doGet(sAction);
    } else if (sAction.startsWith("start")) { 
         bResult = startService(sAction);
    } else if (sAction.startsWith("stop")) { 
         bResult = stopService(sAction);
    } 
 
       logMessage("PatchEngineImpl.checkAction: *** processed >" + sAction
            + "< with bResult=" + bResult);
    return bResult;
}

/**
 * stop solr or falcon.
 * 
 * @param sAction sCommand string.
 * @return stop action result.
 */
private boolean stopService(String sAction) {
	
    // Fields: stop, platform, database, reportError, service token solr or falcon. The service's
    // port from config.properties decides the outcome: in use runs the Ant stop target, free
    // returns false with a console note.
    logMessage("PatchEngineImpl.doStopService: " + sAction);
    String sCommand = null;
    String sPlatform = null;
    String sService = null;
    String sDatabase = null;
    String sAntTarget = null;
    boolean bResult = true;
    boolean isPortInUse = true;

    try {

        // config.properties under the home directory supplies the search and tomcat ports checked
        // on localhost.
        PropertyFileWrapper pfw = new PropertyFileWrapper();
        pfw.load(_sFalconHome+ File.separator + "config.properties");

		// Ant targets come from build.xml in the home directory.
		AntFalconBuilder ant = new AntFalconBuilder(new File(_sFalconHome + File.separator + "build.xml"));
        FalconStringTokenizer st = new FalconStringTokenizer(sAction, _sDeliminator);
        if (st != null) 
        {
           sCommand = st.nextToken();
           sPlatform = st.nextToken();
           sDatabase = st.nextToken();
           try
           {
               reportError = st.nextToken();
               if (reportError.equals(""))
                   reportError = "errorcontinue";
           }
           catch (Exception e)
           {
               reportError = "errorcontinue";
           }
           sService = st.nextToken();

           logMessage("PatchEngineImpl.doStopService sCommand  = >" + sCommand + "<");
           logMessage("PatchEngineImpl.doStopService sPlatform = >" + sPlatform + "<");
           logMessage("PatchEngineImpl.doStopService sDatabase = >" + sDatabase + "<");
           logMessage("PatchEngineImpl.doStopService reportError = >" + reportError + "<");
           logMessage("PatchEngineImpl.doStopService sService = >" + sService + "<");

           // check if the platform matches the target platform 
           if (verifyPlatform(sPlatform)) 
           {
	          logMessage("PatchEngineImpl.doStopService passed platform check");
	          // A platform or database mismatch skips the stop and returns true.
	          boolean bDatabaseCheck = true;
    	      bDatabaseCheck = verifyDatabase(sDatabase);
	  
	          if (bDatabaseCheck) {
		         logMessage("PatchEngineImpl.doStopService passed database check");

	                 if (sService.equalsIgnoreCase("solr")) {
		                isPortInUse = patchUtil.isPortInUse("localhost", pfw.getValue("com.cymelia.docushare.config.idol.searchPort"));
						sAntTarget = "stop_solr";
                     } else if (sService.equalsIgnoreCase("falcon")) {
                            isPortInUse = patchUtil.isPortInUse("localhost", pfw.getValue("com.cymelia.docushare.config.tomcat.port"));
							sAntTarget = "stopFalcon";
                        }
		   
                    // A service that is not running counts as a failed action, so under errorquit
                    // it stops the patch.
                    if (isPortInUse) {
						ant.runTarget(sAntTarget);
                    } else {
                       System.out.println(sService + " is not running.");
                       bResult = false;
                    } 
                }
	
            }
        }
    } catch (Exception ex) {
        // Errors are logged and appended to the shared error message, and the action fails.
        logMessage("PatchEngineImpl.doStopService: caught Exception");
        logMessage("PatchEngineImpl.doStopService: " + ex.getMessage());
        appendPatchErrorMsg("PatchEngineImpl.doStopService: [" + sAction + "] caught Exception = >" + ex.getMessage() + "<");
        bResult = false;
    }

    return(bResult);
}


/**
 * start solr or falcon.
 * 
 * @param sAction sCommand string.
 * @return start action result.
 */
private boolean startService(String sAction) {
	
    // Mirror of stopService: it starts the service only when its port is free, then blocks for two
    // minutes (2*60*1000 ms). A port already in use returns false.
    logMessage("PatchEngineImpl.doStartService: " + sAction);
    String sCommand = null;
    String sPlatform = null;
    String sService = null;
    String sDatabase = null;
    String sAntTarget = null;
    boolean bResult = true;
    boolean isPortInUse = true;

    try {
		
        PropertyFileWrapper pfw = new PropertyFileWrapper();
        pfw.load(_sFalconHome+ File.separator + "config.properties");

		AntFalconBuilder ant = new AntFalconBuilder(new File(_sFalconHome + File.separator + "build.xml"));
        FalconStringTokenizer st = new FalconStringTokenizer(sAction, _sDeliminator);
        if (st != null) 
        {
           sCommand = st.nextToken();
           sPlatform = st.nextToken();
           sDatabase = st.nextToken();
           try
           {
               reportError = st.nextToken();
               if (reportError.equals(""))
                   reportError = "errorcontinue";
           }
           catch (Exception e)
           {
               reportError = "errorcontinue";
           }
           sService = st.nextToken();

           logMessage("PatchEngineImpl.doStartService sCommand  = >" + sCommand + "<");
           logMessage("PatchEngineImpl.doStartService sPlatform = >" + sPlatform + "<");
           logMessage("PatchEngineImpl.doStartService sDatabase = >" + sDatabase + "<");
           logMessage("PatchEngineImpl.doStartService reportError = >" + reportError + "<");
           logMessage("PatchEngineImpl.doStartService sService = >" + sService + "<");

           // check if the platform matches the target platform 
           if (verifyPlatform(sPlatform)) 
           {
	          logMessage("PatchEngineImpl.doStartService passed platform check");
	          boolean bDatabaseCheck = true;
    	      bDatabaseCheck = verifyDatabase(sDatabase);
	  
	          if (bDatabaseCheck) {
		         logMessage("PatchEngineImpl.doStartService passed database check");

                 if (sService.equalsIgnoreCase("solr")) {
		                isPortInUse = patchUtil.isPortInUse("localhost", pfw.getValue("com.cymelia.docushare.config.idol.searchPort"));
						sAntTarget = "start_solr";
                     } else if (sService.equalsIgnoreCase("falcon")) {
                            isPortInUse = patchUtil.isPortInUse("localhost", pfw.getValue("com.cymelia.docushare.config.tomcat.port"));
							sAntTarget = "startFalcon";
                        }
				
                   // A port in use means the service is already up, which counts as a failure of
                   // this action.
                   if (!isPortInUse) {
						ant.runTarget(sAntTarget);
                        System.out.println(sService.toUpperCase() + " is starting up. Please wait for 2 minutes.");
                        // Fixed wait; the method does not check afterwards that the service
                        // actually started.
                        Thread.sleep(2*60*1000L);
                    } else {
                        logger.log(Level.INFO, sService + " is already running.");
                        bResult = false;
                     }
                 }
	
            }
        }
    } catch (Exception ex) {
        logMessage("PatchEngineImpl.doStartService: caught Exception");
        logMessage("PatchEngineImpl.doStartService: " + ex.getMessage());
        appendPatchErrorMsg("PatchEngineImpl.doStopService: [" + sAction + "] caught Exception = >" + ex.getMessage() + "<");
        bResult = false;
    }

    return(bResult);
}

	private boolean doGet(String sAction)
	{
		// Always returns false, so a get action stops the patch under errorquit and is otherwise
		// only logged as a failure.
		return false;
	}

	private boolean doPost(String sAction)
	{
		// Fields: post, platform, database, reportError, resource path, XML document. Scheme,
		// host, default locale, root and port come from config/amber.xml. The document is posted
		// with preemptive basic authentication, and status codes 200 to 204 count as success.
		logMessage("PatchEngineImpl.doPost: " + sAction);
		String sCommand = null;
		String sPlatform = null;
		String sDatabase = null;
		String sShadowRes = null;
		String sUrl = null;
		String sDoc = null;
		boolean bResult = true;
		String sShceme = null;
		String sHost = null;
		String locale = "en"; // default locale.
		FalconStringTokenizer st;
		String sRoot = "";
		String sPort = "";

		try
		{
			// Get servlet/jsp scheme, host, locale, root and port.
			File propertyFile =
				new File(
					_sFalconHome
						+ File.separator
						+ "config"
						+ File.separator
						+ "amber.xml");
			// Only direct children of the root element are read. A missing child leaves scheme or
			// host null and root or port empty, and a missing defaultLocale keeps en.
			Document doc = JDOMUtil.jdomParse(propertyFile);
			Element root = doc.getRootElement();
			for (Element menuNode : JDOMUtil.getElementChildren(root))
			{
				if (menuNode.getName().equals("scheme"))
				{
					sShceme = menuNode.getText();
				}
				if (menuNode.getName().equals("host"))
				{
					sHost = menuNode.getText();
				}
				if (menuNode
						.getName()
						.equals("defaultLocale"))
				{
					locale = menuNode.getText();
				}
				if (menuNode.getName().equals("root"))
				{
					sRoot = menuNode.getText();
				}
				if (menuNode.getName().equals("port"))
				{
					sPort = menuNode.getText();
				}
			}


			st =
				new FalconStringTokenizer(
					sAction,
					_sDeliminator);
			if (st != null)
			{
				sCommand = st.nextToken();
				sPlatform = st.nextToken();
				sDatabase = st.nextToken();
				try
				{
					reportError = st.nextToken();
					if( reportError.equals(""))
					{
						reportError = "errorcontinue";
					}
				}
				catch( Exception e )
				{
					reportError = "errorcontinue";
				}

				sShadowRes = st.nextToken();
				sDoc = st.nextToken();
               

				logMessage("PatchEngineImpl.doPost sCommand  = >"
					+ sCommand
					+ "<");
				logMessage("PatchEngineImpl.doPost sPlatform = >"
					+ sPlatform
					+ "<");
				logMessage("PatchEngineImpl.doPost sDatabase = >"
					+ sDatabase
					+ "<");
				logMessage("PatchEngineImpl.doPost reportError = >"
					+ reportError
					+ "<");
				logMessage("PatchEngineImpl.doPost sUrl = >"
					+ sShadowRes
					+ "<");
				logMessage("PatchEngineImpl.doPost sDoc = >"
					+ sDoc
					+ "<");
				
				if (sShadowRes.startsWith("/"))
				{
					sUrl =
						sShceme + "://" + sHost + ":" + sPort + "/" + sRoot + sShadowRes;
				}
				else
				{
					sUrl =
						sShceme
							+ "://"
							+ sHost
							+ ":"
							+ sPort
							+ "/"
							+ sRoot
							+ "/"
							+ sShadowRes;
				}
				logMessage("PatchEngineImpl.doPost sUrl = >"
					+ sUrl
					+ "<");

				URL url = new URL(sUrl);

				// The auth-cache key is built from the parsed URL, so the cached scheme matches
				// the host the request goes to.
				HttpHost webServerHttpHost =
					new HttpHost(url.getHost(), url.getPort(), url.getProtocol());

				// Create AuthCache instance
				AuthCache authCache = new BasicAuthCache();
				// Generate BASIC scheme object and add it to the local
				// auth cache
				BasicScheme basicAuth = new BasicScheme();
				// Caching a BasicScheme for the host makes HttpClient send credentials with the
				// first request instead of waiting for a challenge.
				authCache.put(webServerHttpHost, basicAuth);

				HttpPost httpPost = new HttpPost(sUrl);

				// The document token is sent as application/xml, with the site default locale as
				// Accept-Language.
				HttpEntity httpEntity = new StringEntity(sDoc, ContentType.APPLICATION_XML);
				
				httpPost.setEntity(httpEntity);
				httpPost.setHeader("Accept-Language",locale);
				
				// Socket and connect timeouts are both 300000 ms, five minutes.
				RequestConfig reqConfig =
                            RequestConfig.custom()
                                    .setSocketTimeout(
                                            300000)
                                    .setConnectTimeout(
                                            300000)
                                    .build();

				HttpClientContext context = HttpClientContext.create();
				// Credentials come from credentialsProvider, which stays empty unless
				// setCredentialsProvider was called.
				context.setCredentialsProvider(getCredentialsProvider());
				context.setAuthCache(authCache);

				// Send the request to the Falcon server through the HttpClient
				logger.log(Level.INFO, "############# Posting..........");
				try
				{
					HttpClientBuilder clientBuilder = HttpClients.custom();
					clientBuilder.setDefaultRequestConfig(reqConfig);
					CloseableHttpClient httpClient = clientBuilder.build();
					CloseableHttpResponse response =
						httpClient.execute(httpPost, context);

					// Examining the response..................
					int statusCode = response.getStatusLine().getStatusCode();
					logger.log(Level.INFO, "Response Status Code: " + statusCode);
					HttpEntity responseEntity = response.getEntity();
					// A 204 response has no body to log; any other body is read into the log.
					if( statusCode != HttpStatus.SC_NO_CONTENT )
					{
						bResult = true;
						logger.log(Level.INFO, "############# Response: \n" + EntityUtils.toString(responseEntity) );
					}else{
						System.out.println("############## Response body is empty");
					}	
					// Consuming the entity releases the connection's content stream.
					EntityUtils.consume(responseEntity);
               
					// Only 200 through 204 count as success. bResult starts true, so a 204 is a
					// success as well.
					if(( statusCode < 200 ) || ( statusCode > 204 ))
					{
						bResult = false;
						logger.log(Level.INFO,"############# Exception occured");
					}
				}
				catch (Exception e)
				{
					bResult = false;
					logger.log(Level.SEVERE,"Exception retrieving resource: "+sUrl, e);
					// Rethrown so the outer catch logs it, appends it to the shared error message
					// and returns false.
					throw new Exception("Unable to get resource: "+sUrl);
				}
			}
		}
		catch (Exception e)
		{
			logMessage("PatchEngineImpl.doPost: caught Exception");
			logMessage("PatchEngineImpl.doPost: " + e.getMessage());
			appendPatchErrorMsg(
				"PatchEngineImpl.doPost: ["
					+ sAction
					+ "] caught Exception = >"
					+ e.getMessage()
					+ "<");
			bResult = false;
		}

		return bResult;
	}


	private boolean doReplaceLineToFile(String sAction)
	{
		// Fields after the fixed four (replaceLineToFile, platform, database, reportError): file,
		// test string, regex to replace, replacement. Optional fields follow by position:
		// contains, placement before/after, frequency all, first-only (anything but all), exact,
		// extra regex, expected regex result false, runIfDefaultLocale. A later optional field is
		// read only if every earlier one is present.
		logMessage("PatchEngineImpl.doReplaceLineToFile: >"
			+ sAction
			+ "<");

		String sCommand = null;
		String sPlatform = null;
		String sDatabase = null;
		String sFile = null;
		String sTestString = null;
		String sReplaceFrom = null;
		String sLine = null;
		boolean bExactMatch = true;
		boolean bOnlyReplaceFirst = false; 
		boolean bOnce = true; 
		boolean bResult = true;
		boolean bKeepExactly = false;
		int iRelativePosition = 0;
		boolean bExpectedResult = true;
		String sExtraRegex = null;
		String sRunIfDefaultLocale = "false";

		try
		{
			FalconStringTokenizer st =
				new FalconStringTokenizer(sAction, _sDeliminator);
			if (st != null)
			{
				sCommand = st.nextToken();
				sPlatform = st.nextToken();
				sDatabase = st.nextToken();
				try
				{
					reportError = st.nextToken();
					if( reportError.equals(""))
					{
						reportError = "errorcontinue";
					}
				}
				catch( Exception e )
				{
					reportError = "errorcontinue";
				}
				sFile = st.nextToken();
				sTestString = st.nextToken();
				sReplaceFrom = st.nextToken();
				sLine = st.nextToken();
				//The token after line is not mandatory, but if it is provided, the value should be always "contains"
				try
				{
					String sMatch = st.nextToken();
					// Any value other than "contains" keeps exact matching.
					if (sMatch != null && sMatch.equalsIgnoreCase("contains"))
					{
						// Any other value keeps exact line comparison.
						bExactMatch = false;
					}
				}
				catch (Exception e)
				{
				}

				try
				{
					String sPlacement = st.nextToken();
					if (sPlacement != null)
					{
						if (sPlacement.equalsIgnoreCase("before"))
						{
							// before and after both make replaceLineToFile keep the matched line
							// and rewrite the one after it; any other value rewrites the matched
							// line itself.
							iRelativePosition = -1;
						}
						else if (sPlacement.equalsIgnoreCase("after"))
						{
							iRelativePosition = 1;
						}
						else
						{
							iRelativePosition = 0;
						}
					}
				}
				catch (Exception e)
				{
				}
				try
				{
					String sFrequency = st.nextToken();
					if (sFrequency != null)
					{
						if (sFrequency.equalsIgnoreCase("all"))
						{
							// all rewrites every matching line; otherwise only the first matching
							// line is changed.
							bOnce = false;//replace every occurrence of the target line with the new line
						}
					}
				}
				catch (Exception e)
				{
				}

				try
				{
					String sPlacement = st.nextToken();
					if (sPlacement != null)
					{
						// Only the literal all keeps replaceAll within the line; any other value
						// in this position switches to replaceFirst.
						if ( !sPlacement.equalsIgnoreCase("all"))
						{
							bOnlyReplaceFirst = true;
						}
					}
				}
				catch (Exception e)
				{
				}
				
				try
				{
					String sKeepExactly = st.nextToken();
					if( sKeepExactly != null )
					{
						if( sKeepExactly.equalsIgnoreCase("exact"))
						{
							// exact limits expansion of the test string, regex, replacement and
							// extra regex to variables, so backslashes and + sequences stay as
							// written. The file path is always fully expanded.
							bKeepExactly = true;
						}
					}
				}
				catch( Exception e ){}
				try
				{
					// The extra regex is tested against the line about to be rewritten; an empty
					// value means no extra test.
					sExtraRegex = st.nextToken();
					if( sExtraRegex.equals(""))
					{
						sExtraRegex = null;
					}
				}
				catch( Exception e ){ sExtraRegex = null;}
				try
				{
					String sExpectedResult = st.nextToken();
					if( sExpectedResult != null )
					{
						if( sExpectedResult.equalsIgnoreCase("false"))
						{
							// false inverts the extra test, so the line is rewritten only when the
							// regex is not found in it.
							bExpectedResult = false;
						}
					}
				}
				catch( Exception e ){}
				try
				{
					sRunIfDefaultLocale = st.nextToken();
					if( sRunIfDefaultLocale.equals(""))
					{
						sRunIfDefaultLocale = "false";
					}
				}
				catch( Exception e ){ sRunIfDefaultLocale = "false";}

				logMessage("PatchEngineImpl.doReplaceLineToFile: sCommand            = >"
					+ sCommand
					+ "<");
				logMessage("PatchEngineImpl.doReplaceLineToFile: sPlatform           = >"
					+ sPlatform
					+ "<");
				logMessage("PatchEngineImpl.doReplaceLineToFile: sDatabase           = >"
					+ sDatabase
					+ "<");
				logMessage("PatchEngineImpl.doReplaceLineToFile: reportError         = >"
					+ reportError
					+ "<");
				logMessage("PatchEngineImpl.doReplaceLineToFile: sFile               = >"
					+ sFile
					+ "<");
				logMessage("PatchEngineImpl.doReplaceLineToFile: sTestString         = >"
					+ sTestString
					+ "<");
				logMessage("PatchEngineImpl.doReplaceLineToFile: sReplaceFrom        = >"
					+ sReplaceFrom
					+ "<");
				logMessage("PatchEngineImpl.doReplaceLineToFile: sLine(replace dest) = >"
					+ sLine
					+ "<");
				logMessage("PatchEngineImpl.doReplaceLineToFile: bExactMatch         = >"
					+ Boolean.toString(bExactMatch)
					+ "<");
				logMessage("PatchEngineImpl.doReplaceLineToFile: bOnlyReplaceFirst   = >"
					+ Boolean.toString(bOnlyReplaceFirst)
					+ "<");
				logMessage("PatchEngineImpl.doReplaceLineToFile: bOnce               = >"
					+ Boolean.toString(bOnce)
					+ "<");
				logMessage("PatchEngineImpl.doReplaceLineToFile: bKeepExactly        = >"
					+ Boolean.toString(bKeepExactly)
					+ "<");
				logMessage("PatchEngineImpl.doReplaceLineToFile: sExtraRegex         = >"
					+ (sExtraRegex == null?"No Extra Regex Checking":sExtraRegex)
					+ "<");
				logMessage("PatchEngineImpl.doReplaceLineToFile: bExpectedResult     = >"
					+ Boolean.toString(bExpectedResult)
					+ "<");
				logMessage("PatchEngineImpl.doReplaceLineToFile: sRunIfDefaultLocale = >"
					+ sRunIfDefaultLocale
					+ "<");

				String sExpandedFile = expandCommandLine(sFile);
				// Expansion happens before the platform check, so the log shows the final values
				// even for actions that are then skipped.
				String sExpandedTestString =expandCommandLine(sTestString, bKeepExactly);
				String sExpandedReplaceFrom =expandCommandLine(sReplaceFrom, bKeepExactly);
				String sExpandedLine = expandCommandLine(sLine, bKeepExactly);
				String sExpandedExtraRegex = (sExtraRegex == null) ? null : expandCommandLine(sExtraRegex, bKeepExactly);
				logMessage("PatchEngineImpl.doReplaceLineToFile: sExpandedFile       = >"
					+ sExpandedFile
					+ "<");
				logMessage("PatchEngineImpl.doReplaceLineToFile: sExpandedTestString = >"
					+ sExpandedTestString
					+ "<");
				logMessage("PatchEngineImpl.doReplaceLineToFile: sExpandedReplaceFrom= >"
					+ sExpandedReplaceFrom
					+ "<");
				logMessage("PatchEngineImpl.doReplaceLineToFile: sExpandedLine       = >"
					+ sExpandedLine
					+ "<");
				logMessage("PatchEngineImpl.doReplaceLineToFile: sExpandedExtraRegex = >"
					+ sExpandedExtraRegex
					+ "<");

				// A platform or database mismatch skips the edit and returns true.
				if (verifyPlatform(sPlatform))
				{
					logMessage("PatchEngineImpl.doReplaceLineToFile: passed platform check");
					if (verifyDatabase(sDatabase))
					{
						logMessage("PatchEngineImpl.doReplaceLineToFile: passed database check");
						if(( sRunIfDefaultLocale != null )&&( sRunIfDefaultLocale.equalsIgnoreCase( "true" )))
						{
							logMessage("PatchEngineImpl.doReplaceLineToFile: RunIfDefaultLocale is true");
							if(( _sLanguageTag != null )&&( _sLanguageTag.length() > 0 ))
							{
								logMessage("PatchEngineImpl.doReplaceLineToFile: _sLanguageTag is " + _sLanguageTag );
								String sStieDefaultLocale = "en";
							    try
								{
									String myVerifyPropertiesFile
										= _sFalconHome
											+ File.separator
											+ "config"
											+ File.separator
											+ "amber.properties";
									PropertyFileWrapper myfw = new PropertyFileWrapper();
									myfw.load( myVerifyPropertiesFile );

									sStieDefaultLocale = myfw.getValue( "locale_default");
								}
								catch( Exception styleEx )
								{
									sStieDefaultLocale = "en";
									logMessage("PatchEngineImpl.doEditPropertyFile: get sStieDefaultLocale met exception:"+styleEx.getMessage()+". Assume sStieDefaultLocale="+sStieDefaultLocale);
								}
								if(( sStieDefaultLocale == null )||( sStieDefaultLocale.length() <= 0))
								{
									sStieDefaultLocale = "en";
								}
								// Example: locale_default en and langTag fr skip the edit and
								// return true; an empty locale_default counts as en.
								if( sStieDefaultLocale.equalsIgnoreCase( _sLanguageTag ) == false )
								{
									logMessage("PatchEngineImpl.doEditPropertyFile: sStieDefaultLocale="+sStieDefaultLocale+" _sLanguageTag="+_sLanguageTag+" NOT match, skip run the doEditPropertyFile command." );
									bResult = true;
									return bResult;
								}
							}
						}

						// Pauses of 250 ms surround the rewrite and its delete-and-rename.
						mySleep(250);
						logMessage("PatchEngineImpl.doReplaceLineToFile: start call replaceLineToFile with: bExactMatch="+bExactMatch+" bOnlyReplaceFirst="+bOnlyReplaceFirst+" bOnce="+bOnce);
						if (replaceLineToFile(
							sExpandedFile,
							sExpandedTestString,
							sExpandedReplaceFrom,
							sExpandedLine,
							bExactMatch,
							bOnlyReplaceFirst,
							bOnce,
							iRelativePosition,
							sExpandedExtraRegex,
							bExpectedResult))
						{
							logMessage("PatchEngineImpl.doReplaceLineToFile: line added");
							bResult = true;
						}
						else
						{
							logMessage("PatchEngineImpl.doReplaceLineToFile: line add failed");
							bResult = false;
							// A false result, for example when the original could not be replaced
							// after five rounds, is appended to the shared error message.
							appendPatchErrorMsg(
								"PatchEngineImpl.doReplaceLineToFile: ["
									+ sAction
									+ "] on file:"
									+ sExpandedFile
									+ " failed<");
						}
						mySleep(250);
					}
				}
			}
			else
			{
				bResult = false;
			}
		}
		catch (Exception e)
		{
			logMessage("PatchEngineImpl.doReplaceLineToFile: caught Exception");
			logMessage("PatchEngineImpl.doReplaceLineToFile: " + e.getMessage());
			appendPatchErrorMsg(
				"PatchEngineImpl.doReplaceLineToFile: ["
					+ sAction
					+ "] caught Exception = >"
					+ e.getMessage()
					+ "<");
			bResult = false;
		}

		return bResult;
	}

	private boolean doApplyXSLT(String sAction)
	{
		// Fields: applyXSLT, platform, database, reportError, XML file on disk, XSL entry name
		// inside the patch jar. The stylesheet is applied from the jar, the output goes to
		// <xml>.hld, and that file then replaces the original.
		logMessage("PatchEngineImpl.doApplyXSLT: " + sAction);
		FalconStringTokenizer st;
		String sCommand = null;
		String sPlatform = null;
		String sXML = null;
		String sXSL = null;
		String sDatabase = null;
		boolean bResult = true;

		JarFile jfPatchJar = null;
		ZipEntry zeJarFile = null;
		InputStream isJarFile = null;

		long lDate = -1;
		try
		{
			st = new FalconStringTokenizer(sAction, _sDeliminator);
			if (st == null)
			{
				return false;
			}
			sCommand = st.nextToken();
			sPlatform = st.nextToken();
			sDatabase = st.nextToken();
			try
			{
				reportError = st.nextToken();
				if( reportError.equals(""))
				{
					reportError = "errorcontinue";
				}
			}
			catch( Exception e )
			{
				reportError = "errorcontinue";
			}
			sXML = st.nextToken();
			sXSL = st.nextToken();

			logMessage("PatchEngineImpl.doApplyXSLT sCommand  = >"
				+ sCommand
				+ "<");
			logMessage("PatchEngineImpl.doApplyXSLT sPlatform = >"
				+ sPlatform
				+ "<");
			logMessage("PatchEngineImpl.doApplyXSLT sDatabase = >"
				+ sDatabase
				+ "<");
			logMessage("PatchEngineImpl.doApplyXSLT reportError = >"
				+ reportError
				+ "<");
			logMessage("PatchEngineImpl.doApplyXSLT sXML      = >"
				+ sXML
				+ "<");
			logMessage("PatchEngineImpl.doApplyXSLT sXSL      = >"
				+ sXSL
				+ "<");

			if (verifyPlatform(sPlatform))
			{
				logMessage("PatchEngineImpl.doApplyXSLT: passed platform check");
				if (verifyDatabase(sDatabase))
				{
					logMessage("PatchEngineImpl.doApplyXSLT passed Database check");
					// Both names are expanded, but only the disk path gets the root switch, since
					// the XSL name is a jar entry.
					sXML = expandCommandLine(sXML);
					sXSL = expandCommandLine(sXSL);
					logMessage("after expandCmdLine");
					logMessage(sXML);
					logMessage(sXSL);
					// Switch the Falcon root in the XML path when requested
					if( _bSwitchFalconRoot == true )
					{
						sXML = parseFalconRoot( sXML, _sCurrentFalconRoot, _sTargetFalconRoot );
					}
					logMessage("after _bSwitchFalconRoot");
					logMessage(sXML);
					logMessage("PatchEngineImpl.doApplyXSLT after SwitchDocuShareRoot sXML     = >"
						+ sXML
						+ "<");

					try
					{
						File xmlFile = new File(sXML);
						// A missing XML file fails before the jar is opened.
						if (xmlFile.exists() == false)
						{
							logMessage("PatchEngineImpl.doApplyXSLT sXML     = >"
								+ sXML
								+ " doesn't exists<");
							return false;
						}
						jfPatchJar = new JarFile(_sPatchJar);

						zeJarFile = jfPatchJar.getEntry(sXSL);
						// The XSL entry name must match the jar path exactly.
						if (zeJarFile == null)
						{
							logMessage("PatchEngineImpl.doApplyXSLT sXSL = >"
								+ sXSL
								+ " doesn't exists in jar file<");
							bResult = false;
						}
						else
						{
							lDate = zeJarFile.getTime();
							isJarFile = jfPatchJar.getInputStream(zeJarFile);

							String sOutputFileName = sXML + ".hld";

							logMessage("PatchEngineImpl.doApplyXSLT find XSL file in jar file = >"
								+ sXSL
								+ "<");
							File outXmlFile = new File(sOutputFileName);

							Source xmlSource = new StreamSource(xmlFile);
							Source xsltSource = new StreamSource(isJarFile);
							TransformerFactory transFact =
								TransformerFactory.newInstance();
							Transformer trans = transFact.newTransformer(xsltSource);
							// The transform reads the original and writes the hold file, so the
							// original is untouched until the transform has completed.
							trans.transform(xmlSource, new StreamResult(outXmlFile));
							
							xmlSource = null;
							xsltSource = null;
							trans = null;
							transFact = null;
							// Before the original is deleted, the transformer references are
							// dropped, a collection is requested and the thread pauses; further
							// pauses follow the delete and the rename.
							System.gc();
							mySleep(250);

							// The delete result is not checked; the rename result decides the
							// outcome.
							xmlFile.delete();

							mySleep(250);
							boolean renameResult = outXmlFile.renameTo(new File(sXML));
							mySleep(250);
							
							// A failed rename leaves the transformed output in the .hld file and
							// fails the action. After a successful rename the result is that of
							// updateUserGroupForFile, which is true when ownership updating is
							// off.
							if( renameResult == false )
							{
								logMessage("PatchEngineImpl.doApplyXSLT:  "+sOutputFileName+" to "+sXML+" file failed.");
								appendPatchErrorMsg(
										"PatchEngineImpl.doApplyXSLT: ["
												+ sAction
												+ "] failed on rename "+sOutputFileName+" to "+sXML+" <");
								bResult = false;
							}
							else
							{
								//set last modified date
								if(outXmlFile != null){
									outXmlFile.setLastModified(lDate);
									logMessage("PatchEngineImpl.doApplyXSLT: set last modifiled date");
								}
								
								//update user:group of the transformed file
								bResult = updateUserGroupForFile(sXML);
				                
								logMessage("PatchEngineImpl.doApplyXSLT: finish apply XSLT");
							}
						}
					}
					catch (Exception te)
					{
						logMessage("PatchEngineImpl.doApplyXSLT: "+te.getMessage());
						appendPatchErrorMsg(
								"PatchEngineImpl.doApplyXSLT: 1 [" + sAction + "] caught Exception = >" + te.getMessage() + "<");
						bResult = false;
					}
					finally
					{
						if( isJarFile != null )
						{
							isJarFile.close();
						}
						if( jfPatchJar != null )
						{
							jfPatchJar.close();
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			logMessage("PatchEngineImpl.doApplyXSLT: caught exception " + e.getMessage());
			appendPatchErrorMsg("PatchEngineImpl.doApplyXSLT: 2 [" + sAction + "] caught Exception = >" + e.getMessage()
			+ "<");
			bResult = false;
		}
		return bResult;
	}

	//----------------------------------------------------------------
	//
	// Method:
	// doRemoveLineFromFile
	//
	//----------------------------------------------------------------	
	private boolean doRemoveLineFromFile( String sAction )
	{
		// Fields: removeLineFromFile, platform, database, reportError, file, line, then optional
		// contains and all. removeLineFromFile ignores case in both matching modes.
		logMessage ( "PatchEngineImpl.doRemoveLineFromFile: >" + sAction + "<" );
		
		String sCommand					= null;
		String	sPlatform				= null;
		String	sDatabase				= null;
		String	sFile					= null;
		String	sLine					= null;
		boolean bExactMatch				= true;
		boolean bOnce					= true;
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
				sFile = st.nextToken();
				sLine = st.nextToken();
	
				// exact match by default, the optional token "contains"
				// switches to a contains match
				try
				{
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
				// File and line are both fully expanded, so backslashes in the line become slashes
				// unless a variable matched.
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
							// A platform or database mismatch skips this and returns true. A
							// missing file returns false without appending an error message.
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
							return false;
						}						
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
		// Copies sFileName line by line into sFileName.hld using String.replaceFirst or
		// replaceAll, so sReplaceFrom is a regex and sReplaceTo may use $ groups, then deletes the
		// original and renames the hold file over it. A missing input throws
		// FileNotFoundException; a hold file that cannot be opened returns false before any
		// change.
		FileOutputStream fos			= null;
		FileInputStream ios			= null;
		InputStreamReader isr		= null;
		OutputStreamWriter osw  	= null;	
		BufferedReader br 			= null;
		BufferedWriter bw	 			= null;
		String sOutputFileName 	= sFileName + ".hld";
		boolean bDone					= false;
		String sInputLine				= null;
		boolean bWritten				= false;
		boolean bIoFailed				= false;
		
		boolean passRegexChecking	= true;
		
		// Number of rounds for the final delete-and-rename.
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
			sInputLine = br.readLine();
			// An empty input skips the loop, and the empty hold file still replaces the original.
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
			// Exact mode is case-sensitive equality; contains mode is a case-sensitive substring
			// test.
			if ( bExactMatch == true )
			{
				if ( sInputLine.equals( sCheckString )  == true)
				{
					bReplaceLine = true;
					logMessage( "PatchEngineImpl.replaceLineToFile: Exact Match checkStr=" + sCheckString + " in line=" + sInputLine );
				}
			}
			else
			{
				if( sInputLine.indexOf( sCheckString ) != -1 )
				{
					bReplaceLine = true;
					logMessage( "PatchEngineImpl.replaceLineToFile: Contains Match checkStr=" + sCheckString + " in line=" + sInputLine );
				}
			}
			
			// does this line meet the check criteria
			if( bReplaceLine == true )
			{					
				// Placement 1, and -1 below, which behaves the same: the matched line is written
				// unchanged and the line after it is the one rewritten, subject to the extra
				// regex. Example: a match followed by value=1, with 1 replaced by 2, gives value=2
				// under the unchanged match.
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
						
						// Once bOnce has rewritten one line, later matches are copied unchanged
						// and the line after them goes through the normal loop.
						try
						{
							sInputLine = br.readLine();
							// If the match is the last line, nothing is rewritten and the loop
							// ends.
							if( sInputLine == null )
							{
								bDone = true;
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
								Pattern pattern = Pattern.compile( sExtraRegex );
								Matcher matcher = pattern.matcher( sInputLine );

								// Example: extra regex ^# with expected result false rewrites only
								// lines that do not start with #; with true, only lines that do.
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
							// first-only replaces the first regex match in the line; otherwise
							// every match in the line is replaced.
							if( bLineReplaceFirst )
							{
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
						// The rewritten line was read here and is never tested against the check
						// string itself.
						if (bOnce == true)
							bWritten = true;
					}
				}
				else if ( iRelativePosition == -1)
				{
					// Same steps as the branch above: the matched line is kept and the next line
					// rewritten.
					String oldInputLine = sInputLine;
					try
					{
						bw.write( oldInputLine );
						bw.newLine();
					}
					catch ( IOException e )
					{
						bDone = true; // error writing new line, exit loop
					}	
					
						
					// Reuse code when trying to check after line
					if( bWritten == false )
					{
					
					try
					{
						sInputLine = br.readLine();
						if( sInputLine == null )
						{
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
				}
				else
				{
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
							logMessage( "PatchEngineImpl.replaceLineToFile: SELF LINE Met Exception=" + regE.getMessage() + " sExtraRegex=" + sExtraRegex + " bExpectedResult=" + bExpectedResult + " sInputLine=" + sInputLine );
							// a failing pattern does not block the replace
							passRegexChecking = true;			
						}											
					}
					else
					{
						passRegexChecking = true;
					}				

					// The unmodified line is kept so that, after bOnce has used its one rewrite,
					// further matches are written unchanged.
					String oldInputLine = sInputLine;

					// Placement 0 rewrites the matched line itself. Example: contains test port=,
					// regex 8080, replacement 9090 turn port=8080 into port=9090.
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
				// Non-matching lines are copied as they are; a write failure here marks the copy
				// as failed so the original is kept.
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
				// A read error also marks the copy as failed.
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
			ios.close();
			bw.flush();
			bw.close();
		}
		catch ( Exception e )
		{
			bIoFailed = true;
		}
		// On a failed copy the original stays and the hold file is left behind.
		if ( bIoFailed )
			return false;

		// pause before replacing the original file
		mySleep( 250 );
		
		
		//----------------------------------------------------------------
		//		delete original and rename temp to original
		//----------------------------------------------------------------				
		File fInputFileName = new File( sFileName );
		File fOutputFileName = new File( sOutputFileName );
		System.gc();
		
		boolean bWorked = true;

		// Up to five rounds of delete, pause, rename, pause. A failed delete is logged and the
		// rename is still tried, so a platform whose rename replaces existing files can still
		// succeed. The first successful rename returns true; five failures return false.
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
	// removeLineFromFile
	//
	//----------------------------------------------------------------	
	private boolean removeLineFromFile( String sFileName, String sCheckLine, boolean bExactMatch, boolean bOnce )
		throws FileNotFoundException
	{
		// Copies the file to sFileName.hld without the matching lines, then replaces the original
		// with the same five-round delete-and-rename as replaceLineToFile.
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
				// Contains mode lowercases both sides: check Port removes port=1 and PORT=2 when
				// all is given.
				String sTestCheckLine	= sCheckLine.toLowerCase();
				if( sTestInputLine.indexOf( sTestCheckLine ) != -1 )
				{
					bRemoveLine = true;
				}
			}
			
			// does this line meet the check criteria
			if( bRemoveLine == true )
			{					
				// With bOnce only the first match is dropped and later duplicates are kept.
				// Example: exact once on lines A, a and b with check a drops A and keeps a and b.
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
				bDone = true;
			}
		}
		
		//----------------------------------------------------------------
		//		close files
		//----------------------------------------------------------------				
		try
		{
			// Close errors are ignored here, unlike in replaceLineToFile.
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
		// Only a failed write of a non-matching line prevents the replace.
		if ( bIoFailed )
			return false;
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
		// Fields: restorePropertyFile, platform, database, reportError, label, target file. Undoes
		// an earlier updatePropertyFile with the same label; a missing target counts as success.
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
			
			// Only the target path is expanded; the label is used literally. A platform or
			// database mismatch returns true without touching the file.
			if( verifyPlatform( sPlatform ) )
			{
				logMessage( methodHeader + " passed platform check" );
				if( verifyDatabase( sDatabase ) )
				{
					logMessage( methodHeader + " passed database check" );
					
					logMessage( methodHeader + " Update target property file" );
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
		// Fields: updatePropertyFile, platform, database, reportError, label, target, source,
		// optional overwrite file. Keys from the source that the target lacks are added; keys
		// listed in the overwrite file get the source value. Each change is tagged with the label
		// so restorePropertyFile can undo it.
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
				sSrcFile = st.nextToken();
				try
				{
					sOverWrite = st.nextToken();
					if ( sOverWrite == null )
						sOverWrite = "";
				}
				catch ( Exception e )
				{
					// With no overwrite file the path is empty, its load fails, and so no values
					// are overwritten; only missing keys are added.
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
			String sExpandedSrcFile = expandCommandLine( sSrcFile );
			String sExpandedOverWrite = expandCommandLine( sOverWrite );
			
			
			logMessage( methodHeader + " sExpandedTargetFile = >" + sExpandedTargetFile	+ "<" );				
			logMessage( methodHeader + " sExpandedSrcFile    = >" + sExpandedSrcFile			+ "<" );	
			logMessage( methodHeader + " sExpandedOverWrite  = >" + sExpandedOverWrite		+ "<" );
			
			// A platform or database mismatch returns true without touching the file.
			if( verifyPlatform( sPlatform ) )
			{
				logMessage( methodHeader + " passed platform check" );
				if( verifyDatabase( sDatabase ) )
				{
					logMessage( methodHeader + " passed database check" );
					
					logMessage( methodHeader + " Update target property file" );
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
			
			return false;
		}
		
		return bResult;
	}	

    /**
     * Update property file; insert properties if needed; overwrite current value
     *    if specified by the property file used to locate the signature.
     * @ return boolean
     * @param sLabel, String, Label Substitution to use in comment
     * @param sTargetFile, String, Fully qualified file name of the file to be updated
     * @param sSrcFile, String, Fully qualified file name of the signature for the targetFile version being updated
     * @param sOverWrite, String, Fully qualified file name of the file containing properties to overwrite
     *
     */
    private boolean updatePropertyFile(String sLabel, String sTargetFile, 
    	String sSrcFile, String sOverWrite)  throws FileNotFoundException {
        // A file that fails to load becomes a null wrapper, and the generators then return empty
        // sets. A missing target still throws FileNotFoundException from the rewrite step, which
        // doUpdatePropertyFile turns into false.
        PropertyFileWrapper tProperties = new PropertyFileWrapper();
    	PropertyFileWrapper uProperties = new PropertyFileWrapper();
    	PropertyFileWrapper oProperties = new PropertyFileWrapper();
    	
		try { tProperties.load(sTargetFile); } catch (Exception e) {
			tProperties = null;
		}
		try { uProperties.load(sSrcFile); } catch (Exception e) {
			uProperties = null;
		}
		try { oProperties.load(sOverWrite); } catch (Exception e) {
			oProperties = null;
		}
		
		Properties appendProperties = genAppendProperties(tProperties, uProperties);
		Properties updateProperties = genOverWriteValProperties(tProperties, uProperties, oProperties);
		
		return updatePropertyFile(sLabel, sTargetFile, tProperties, updateProperties, appendProperties);
    }
    
    /**
     * Generate a list of properties to be appended.
     * @return appendProperties, Properties, a set of properties to be appended
     * @param target, PropertyFileWrapper, PropFileWrapper of target file
     * @param update, PropertyFileWrapper, PropFileWrapper of the update file - a list of properties we want to have
     *
     */
    private Properties genAppendProperties(PropertyFileWrapper target, PropertyFileWrapper update) {
    	// Keys that the source has and the target lacks, with the source values. Example: target
    	// a=1 and source a=2, b=3 give b=3. Either wrapper null gives an empty set.
    	Properties append = new Properties();
    	if ((target != null) && (update != null)) {
    		Enumeration eEnum = update.propertyNames();
    		String uKey = null;
    		String tVal = null;
    		while (eEnum.hasMoreElements()) {
    			uKey = (String)eEnum.nextElement();
    			tVal = target.getValue(uKey);
    			if (tVal == null) {
    				append.setProperty(uKey, update.getValue(uKey));
    			}
    		}
    	}
		return append;
    }

    /**
     * Generate a list of overwrite values properties in formatted to be updated
     * @return updateProperties, Properties, a set of properties whose values are to be overwritten
     * @param target, PropertyFileWrapper, PropFileWrapper of target file
     * @param update, PropertyFileWrapper, PropFileWrapper of the update file - a list of properties we want to have
     * @param overWrite, PropertyFileWrapper, PropFileWrapper of the file containing the list of properties to be overwritten
     *
     */
    private Properties genOverWriteValProperties(PropertyFileWrapper target, PropertyFileWrapper update, PropertyFileWrapper overWrite) {
    	// Keys in the source that also exist in the target and appear in the overwrite file, whose
    	// values are ignored, get the source value. Example: target a=1, source a=2 and b=3,
    	// overwrite a=x give a=2; b is left out because the target lacks it.
    	Properties overWriteVal = new Properties();
    	if ((target != null) && (update != null) && (overWrite != null)) {
    		Enumeration eEnum = update.propertyNames();
    		String uKey = null;
    		String tVal = null;
    		String oVal = null;
    		while (eEnum.hasMoreElements()) {
    			uKey = (String)eEnum.nextElement();
    			tVal = target.getValue(uKey);
    			oVal = overWrite.getValue(uKey);
    			if ((tVal != null) && (oVal != null)) {
    				overWriteVal.setProperty(uKey, update.getValue(uKey));
    			}
    		}
    	}
		return overWriteVal;
    }

    /**
     * Update property file; insert properties if needed; overwrite current value
     *    if specified by the property file used to locate the signature.
     * @return boolean value of true if the updated file replaced the target file, false otherwise
     * @param sLabel, String, Label Substitution to use in comment
     * @param sTargetFile, String, Fully qualified file name of the file to be updated
     * @param targetProperties, PropertyFileWrapper, properties wrapper for the target file
     * @param updateProperties, Properties, properties of the properties that need to be updated
     * @param appendProperties, Properties, properties of the propertes that need to be appended to the target property file
     *
     */
    private boolean updatePropertyFile (String sLabel, String sTargetFile, PropertyFileWrapper targetProperties, Properties updateProperties, Properties appendProperties)  throws FileNotFoundException {
	    // Tags of the comment lines that record each change; restorePropertyFile looks for
	    // #<label>MODIFY and #<label>INSERT.
	    final String MODIFY_TAG = "MODIFY";
	    final String INSERT_TAG = "INSERT";
	    
	    FileOutputStream fos = null;
	    FileInputStream ios = null;
	    InputStreamReader isr = null;
	    OutputStreamWriter osw = null;
	    BufferedReader br = null;
	    BufferedWriter bw = null;
	    // The rewritten copy goes to a .hld file, and the target is replaced only after a complete
	    // copy.
	    String sOutputFileName = sTargetFile + ".hld";
	    boolean bDone = false;
	    String sInputLine = null;
	    
	    // Number of attempts to replace the target file
        int iMaxTries = 5;

	    // Assume that everything is fine
	    boolean bWorked = true;
	    try {
	        ios = new FileInputStream(sTargetFile);
	        isr = new InputStreamReader(ios);
	        br = new BufferedReader(isr);
	    } catch (FileNotFoundException fnfe) {
	        throw(fnfe);
	    }
	    try {
	        fos = new FileOutputStream(sOutputFileName);
	        osw = new OutputStreamWriter(fos);
	        bw = new BufferedWriter(osw);
		} catch (Exception e) {
	        return false;
	    }
		// Get the first line
        try {
            sInputLine = br.readLine();  // read from the file one line at a time
            if (sInputLine == null) bDone = true;;
        } catch (IOException e) {
            bDone = true;
        }
        String keyStr = "";
        String curVal = "";
        String newVal = "";
        while (!bDone && (updateProperties!=null)) {
        	// The key is the text before the first =, trimmed; lines using : or a space as
        	// separator are never matched.
        	keyStr = getKeyStr(sInputLine);
			curVal = targetProperties.getValue(keyStr);
			newVal = updateProperties.getProperty(keyStr);
			// Only a different value is rewritten. Example: label P1 and new value 2 for a=1 write
			// #P1MODIFY a=1 followed by a=2, so the original line survives inside the comment for
			// restore. A line whose value already equals the new one is copied unchanged.
			if ((newVal != null) && (!curVal.equals(newVal))) {
        	    // Update all the required Parameters. Keep the old line as
        	    // a NOTE.
        	    try {
        	        bw.write("#" + sLabel + MODIFY_TAG + " " + sInputLine);
        	        bw.newLine();
        	    } catch (IOException e) {
        	        bDone = true;
        	        bWorked = false;
        	    }
				// The new value is escaped by unicodeConvert, the key is written as parsed, and
				// every line with that key is rewritten.
				sInputLine = keyStr + "=" + unicodeConvert(newVal);
			}
			// Write the line to the new file
    	    try {
    	        bw.write(sInputLine);
    	        bw.newLine();
    	    } catch (IOException e) {
    	        bDone = true;
    	        bWorked = false;
    	    }
            // Get the next line
            try {
                sInputLine = br.readLine();  // read from the file one line at a time
                if (sInputLine == null) bDone = true;
            } catch (IOException e) {
                bDone = true;
                bWorked = false;
            }
        } 
    	// Missing keys are appended at the end, each after a #<label>INSERT line, in Properties
    	// enumeration order, which is unspecified.
    	if (!(appendProperties == null)) {
    		Enumeration eEnum = appendProperties.propertyNames();
    		String sKey = null;
    		while (eEnum.hasMoreElements()) {
    			sKey = (String)eEnum.nextElement();
    			sInputLine = sKey + "=" + unicodeConvert(appendProperties.getProperty(sKey));
        	    try {
        	        bw.write("#" + sLabel + INSERT_TAG);
        	        bw.newLine();
    	    		bw.write(sInputLine);
    	    		bw.newLine();
        	    } catch (IOException e) {
        	        bDone = true;
        	        bWorked = false;
        	    }
    		} 

    	}
 	    try {
	        ios.close();
	        bw.flush();
	        bw.close();
	    } catch (Exception e) { bWorked = false; }
        // Any read, write or close error keeps the original and leaves the .hld file.
        if (!bWorked) return false;
        mySleep(250);
        
        // Same five rounds of delete, pause and rename as replaceLineToFile, returning on the
        // first successful rename.
        File fInputFileName = new File(sTargetFile);
        File fOutputFileName = new File(sOutputFileName);
        System.gc();
        
        // retry the delete and rename before giving up
        for(int i=0; i < iMaxTries; i++) {
	        bWorked = fInputFileName.delete();
            mySleep(250);
            if (!bWorked) {
	            logMessage("PatchEngineImpl.delete: file failed "+i+" times. File="+fInputFileName.getAbsolutePath());
	            System.gc();
	        	bWorked = true;
	        }
	        bWorked &= fOutputFileName.renameTo(fInputFileName);
	        mySleep(250);
	        if (bWorked) return bWorked;
	        logMessage("PatchEngineImpl.renameTo: file failed "+i+" times. File="+fInputFileName.getAbsolutePath());
	        System.gc();
    	}
	    return bWorked;
	}
    
    private String getKeyStr(String val) {
    	// StringTokenizer skips leading delimiters: a = b gives a, an empty line gives an empty
    	// key, and =x gives x.
    	StringTokenizer st = new StringTokenizer (val, "=");
    	String key = "";
    	
    	try { 
    		key = st.nextToken(); 
    		key = key.trim();
    	} catch (NoSuchElementException e) {
    		key = "";
    	}
    	
    	return key;
    }
    
    /**
     * Escapes a backslash as a double backslash and every character
     * outside the printable ASCII range (' ' to '~') as a \\uXXXX sequence.
     *
     * @param str java.lang.String (String to scan)
     * @return the escaped string
     */
    private String unicodeConvert(String str) {
		StringBuffer ostr = new StringBuffer();

	    for (int i=0; i<str.length(); i++) {
    		char ch = (char)str.charAt(i);
	        // Example: é, code 00E9, is written as a backslash, a u and 00E9, and a tab as u0009
	        // after the backslash. Characters from space to tilde, including = and :, pass through
	        // unescaped.
	        if (ch == '\\')
	        	ostr.append("\\\\");
	        else if ((ch >= ' ') && (ch <= '~'))
	        	ostr.append(ch);
	        else {
			    ostr.append("\\u");
			    String hex = Integer.toHexString(str.charAt(i) & 0xFFFF);
			    // Hex digits are left-padded with zeros to four: e9 becomes 00E9.
			    for (int j = 0; j < 4 - hex.length(); j++)
					ostr.append("0");
				ostr.append(hex.toUpperCase());
			}
		}
	    return new String(ostr);
	}
	    
    /**
     * boolean doEditPropertyFile( String )
     * used to edit the property file 
     * this will take an action string of deliminated tokens:
     *   command, platform, database, report_error, property_file_name,
     *   property_name, property_value and an optional run_if_default_locale
     *   1) report_error defaults to errorcontinue when missing or empty
     *   2) property_name is the name of the property to be edited
     *   3) property_value is the new value of the property
     *   4) run_if_default_locale set to true runs the edit only when the
     *      site default locale matches the current language tag
     */
    
    private boolean doEditPropertyFile(String sAction)
    {
    	logMessage("PatchEngineImpl.doEditPropertyFile: >" + sAction + "<");
        String sCommand = null;
        String sPlatform = null;
        String sDatabase = null;
        
        String sPropertyFile = null;
        String sProperty = null;
        String sPropertyValue = null;
        String sRunIfDefaultLocale = "false";
        
        boolean bResult = true;
        
        int maxTries = 5;
        try {
        	FalconStringTokenizer st = new FalconStringTokenizer (sAction, _sDeliminator);
        	if (st == null) return(false);
        
        	sCommand = st.nextToken();
        	sPlatform = st.nextToken();
        	sDatabase = st.nextToken();
        	try
        	{ 
        		reportError = st.nextToken(); 
        		if (reportError.equals("")) reportError = "errorcontinue";
        	}
        	catch (Exception e)
        	{
        		reportError = "errorcontinue"; 
        	}
        	sPropertyFile = st.nextToken();
        	sProperty = st.nextToken();
        	sPropertyValue = st.nextToken();
        	try
        	{ 
        		sRunIfDefaultLocale = st.nextToken(); 
        		if (sRunIfDefaultLocale.equals("")) sRunIfDefaultLocale = "false";
        	}
        	catch (Exception e)
        	{
        		sRunIfDefaultLocale = "false";
        	}
        	
        	logMessage("PatchEngineImpl.doEditPropertyFile sCommand = >" + sCommand + "<");
        	logMessage("PatchEngineImpl.doEditPropertyFile sPlatform = >" + sPlatform + "<");
        	logMessage("PatchEngineImpl.doEditPropertyFile sDatabase = >" + sDatabase + "<");
        	logMessage("PatchEngineImpl.doEditPropertyFile reportError = >" + reportError + "<");
        	logMessage("PatchEngineImpl.doEditPropertyFile sPropertyFile = >" + sPropertyFile + "<");
        	logMessage("PatchEngineImpl.doEditPropertyFile sProperty = >" + sProperty + "<");
        	logMessage("PatchEngineImpl.doEditPropertyFile sPropertyValue = >" + sPropertyValue + "<");
        	logMessage("PatchEngineImpl.doEditPropertyFile sRunIfDefaultLocale = >" + sRunIfDefaultLocale + "<");
        	
        	// A platform or database mismatch skips the edit with true.
        	if (!verifyPlatform(sPlatform)) 
        	{
        		//default is true
        		return(bResult);
        	}
        	logMessage("PatchEngineImpl.doEditPropertyFile passed platform check");
        	if (!verifyDatabase(sDatabase)) 
        	{
        		//default return is true
        		return bResult;
        	}
        	logMessage("PatchEngineImpl.doEditPropertyFile passed database check");
        	
    	    // Only the file path is expanded; the property name and value are written literally.
    	    sPropertyFile = expandCommandLine(sPropertyFile);

		    //"true" indicates a check against the site default locale.
		    //If the site default locale is null or empty, take it as "en".
		    //If they match, continue with the edit. Otherwise skip it and return true directly.
	        if ((sRunIfDefaultLocale!=null) && (sRunIfDefaultLocale.equalsIgnoreCase("true")) && (!(_sLanguageTag == null)) && (_sLanguageTag.length() > 0))
	        {
		      	// Example: an empty locale_default counts as en, so langTag en runs the edit and
		      	// fr skips it with true.
		      	String sStieDefaultLocale = "en";
		    	try
		    	{
			        String myVerifyPropertiesFile = _sFalconHome + File.separator + "config" + File.separator + "amber.properties";
				    PropertyFileWrapper myfw = new PropertyFileWrapper();
				    myfw.load( myVerifyPropertiesFile );
				    sStieDefaultLocale = myfw.getValue( "locale_default" );
		    	}
		    	catch(Exception styleEx)
		    	{
		    		sStieDefaultLocale = "en"; //keep going, but use default en to compare
		    		logMessage("PatchEngineImpl.doEditPropertyFile: get sStieDefaultLocale met exception:" + styleEx.getMessage() +". Assume sStieDefaultLocale=" + sStieDefaultLocale);
		    	}
	        	
		    	if ((sStieDefaultLocale==null) || sStieDefaultLocale.length() <=0) sStieDefaultLocale = "en";
		    	if (!(sStieDefaultLocale.equalsIgnoreCase(_sLanguageTag)))
		    	{
		    		logMessage("PatchEngineImpl.doEditPropertyFile: sStieDefaultLocale=" + sStieDefaultLocale + " _sLanguageTag=" + _sLanguageTag + " NOT match, skip run the doEditPropertyFile command.");
		    		return true;
		    	}
	        }

        	logMessage("PatchEngineImpl.doEditPropertyFile sPropertyFile = >" + sPropertyFile + "<");
	    
       	    PropertyFileWrapper pfw = new PropertyFileWrapper();
       	    
       	    int k=0;
    	    boolean editSuccess = false;
       	    // Up to five load/set/store attempts, stopping at the first that completes; failures
       	    // are only logged. k ends equal to the number of attempts made.
       	    for (k = 0; k < maxTries && !editSuccess; k++) {
    	    	try {
        	    	pfw.load(sPropertyFile);
        	    	pfw.setValue(sProperty, sPropertyValue);
        	    	pfw.store(sPropertyFile);
                    mySleep(250);
                    editSuccess = true;
    	    	} 
    	    	catch (Exception ee) {
        	    	logMessage("PatchEngineImpl.doEditPropertyFile sPropertyFile = >" + sPropertyFile + "< Tries k=[" +k + "] met exception:" + ee.getMessage()); 	    		
    	    	}
    	    }
       	    // After five failures a sixth attempt runs outside the inner catch. Its exception
       	    // reaches the outer catch, is appended to the error message and fails the action.
       	    if (k == maxTries && !editSuccess) {
       	    	//finally try again and this time let the exception move up
	    		pfw.load(sPropertyFile);
	    		pfw.setValue(sProperty, sPropertyValue);
	    		pfw.store(sPropertyFile);
       	    }
        } 
        catch (Exception e) 
        {
            logMessage("PatchEngineImpl.doEditPropertyFile: caught Exception");
            logMessage("PatchEngineImpl.doEditPropertyFile: " + e.getMessage());
            appendPatchErrorMsg("PatchEngineImpl.doEditPropertyFile: [" +
            		sAction + "] caught Exception = >" + e.getMessage() + "<");
            bResult = false;
        }
        return(bResult);
	}

    //doMkDir: this method will make the given directory. this action takes 
    //			the standard 5 deliminated tokens with the 5th token being the dir
    //			to make. Missing parent directories are created as well
    private boolean doMkDir(String sAction)
    {
        logMessage("PatchEngineImpl.doMkDir: " + sAction);
        String sCommand = null;
        String sPlatform = null;
        String sLocation = null;
        String sDatabase = null;
        boolean bResult = true;
        File fLocation = null;
        try 
        {
	        	FalconStringTokenizer st = new FalconStringTokenizer (sAction, _sDeliminator);
	        	if (st != null)
	        	{
	        	sCommand = st.nextToken();
	        	sPlatform = st.nextToken();
	        	sDatabase = st.nextToken();
	        	try
	        	{ 
	        		reportError = st.nextToken(); 
	        		if (reportError.equals("")) reportError = "errorcontinue";
	        	}
	        	catch (Exception e)
	        	{
	        		reportError = "errorcontinue"; 
	        	}
	        	sLocation = st.nextToken();
	    
	        	logMessage("PatchEngineImpl.doMkDir sCommand  = >" + sCommand + "<");
	        	logMessage("PatchEngineImpl.doMkDir sPlatform = >" + sPlatform + "<");
	        	logMessage("PatchEngineImpl.doMkDir sDatabase = >" + sDatabase + "<");
	        	logMessage("PatchEngineImpl.doMkDir reportError = >" + reportError + "<");
	        	logMessage("PatchEngineImpl.doMkDir sLocation = >" + sLocation + "<");
	        	if (verifyPlatform(sPlatform)) 
	        	{
		        logMessage("PatchEngineImpl.doMkDir passed platform check");
	        	
				boolean bDatabaseCheck = true;
	        	bDatabaseCheck = verifyDatabase(sDatabase);
		        if(bDatabaseCheck)
		        {
			        logMessage("PatchEngineImpl.doMkDir passed database check");
		        }
		
		        // A platform mismatch returns true, but a database mismatch returns false here,
		        // unlike most other handlers.
		        if (!bDatabaseCheck) return false;
		
	            sLocation = expandCommandLine(sLocation);
 	            // The path is expanded and root-switched before the existence test.
 	            if(_bSwitchFalconRoot) //expand and convert FALCON_ROOT
	 	        {
	       	        sLocation = parseFalconRoot(sLocation,_sCurrentFalconRoot,_sTargetFalconRoot);
	 	        }

	            logMessage("PatchEngineImpl.doMkDir sLocation     = >" + sLocation + "<");
		        fLocation = new File(sLocation);
		
	            //if the location already exist skip this command since there is
		        //no way to tell any of the real attributes of the destination dir
		
		        if (fLocation.exists())
		        {
		            logMessage("PatchEngineImpl.doMkDir >" + sLocation + "<  exists - skipping");
	            }
		        else
		        {
		            File fParent = null;
		            File tmpLocation = fLocation;
		            String sParent = "";
		            String sPreParent = ""; 
		            logMessage("PatchEngineImpl.doMkDir about to create the directory");

		        	//walk up the tree to the nearest parent that is
		        	//a writable directory
		        	do
		        	{
		        		// Walks up until an ancestor is a writable directory, keeping the child
		        		// below it. Example: with /opt/h writable and /opt/h/backup missing,
		        		// target /opt/h/backup/x stops at /opt/h with sPreParent /opt/h/backup.
		        		// Some ancestor must qualify; otherwise getParent yields null, the File
		        		// constructor throws, and the catch returns false.
		        		sPreParent = tmpLocation.getAbsolutePath();
		        		sParent = tmpLocation.getParent();  
		        		logMessage("PatchEngineImpl.doMkDir current parent is >" + sParent + "<");
		        		fParent = new File(sParent);
		        		tmpLocation = fParent;
		        	}
		        	while ((fParent == null) || (!fParent.isDirectory()) || (!fParent.canWrite()));
		
		        	if (fParent != null)
		        	{
		        	    logMessage("PatchEngineImpl.dkMkDir fParent != null");
		        		if ((fParent.isDirectory()) && (fParent.canWrite()))
		        		{
				            logMessage("PatchEngineImpl.doMkDir fParent is directory and can write, we will create full path fLocation="+fLocation.getAbsolutePath());
		        	    	// mkdirs creates every missing level. Ownership is then set on the
		        	    	// topmost new directory only, since that path has no trailing * that
		        	    	// would make the change recursive.
		        	    	bResult = fLocation.mkdirs();
		        	    	logMessage("PatchEngineImpl.doMkDir result >" + Boolean.toString(bResult) + "<");
		        	    	boolean bUserGroup = updateUserGroupForFile(sPreParent);
		        	    	logMessage("PatchEngineImpl.doMkDir user/group result >" + Boolean.toString(bUserGroup) + "<");
		        		}
		        	}
		        }
	        	}
	        	}
	        logMessage("PatchEngineImpl.doMkDir returning with result = >" + Boolean.toString(bResult) + "<");
	        return(bResult);
		} 
        //send any security exceptions to the error log
        //the security manager only gets involved if there is one set
        catch (SecurityException se)
        {
            logMessage("PatchEngineImpl.doMkDir caught a security exception >" + se.getMessage() + "<");
	        return(false);
	    }
        catch (Exception e)
        {
            logMessage("PatchEngineImpl.doMkDir caught an exception >" + e.getMessage() + "<");
	        return(false);
	    }
	}
        
    private boolean doBackup( String sAction )
    {
        // Fields: backup, platform, database, reportError, source, force. A directory is zipped
        // into <source>.jar and a file is copied to <source>.bak. A platform or database mismatch
        // returns true; a missing source returns false.
        logMessage("PatchEngineImpl.doBackup: " + sAction);

        String sCommand = null;
        String sPlatform = null;
        String sFrom = null;
        String sTarget = null;
        String sForce = null;
        String sDatabase = null;
        boolean bForce = false;
        boolean bResult = true;
        
        File fFrom = null;
        File fTarget = null;
        File fBackup = null;
        
        try
        {
	        FalconStringTokenizer st = new FalconStringTokenizer (sAction, _sDeliminator);
	        if (st == null)
	            return(false);
	        
	        sCommand = st.nextToken();
	        sPlatform = st.nextToken();
	        sDatabase = st.nextToken();
        	try
        	{ 
        		reportError = st.nextToken(); 
        		if (reportError.equals("")) reportError = "errorcontinue";
        	}
        	catch (Exception e)
        	{
        		reportError = "errorcontinue"; 
        	}
	        sFrom = st.nextToken();
	        sForce = st.nextToken();
	
	        logMessage("PatchEngineImpl.doBackup sCommand  = >" + sCommand + "<");
	        logMessage("PatchEngineImpl.doBackup sPlatform = >" + sPlatform + "<");
	        logMessage("PatchEngineImpl.doBackup sDatabase = >" + sDatabase + "<");
        	logMessage("PatchEngineImpl.doBackup reportError = >" + reportError + "<");
	        logMessage("PatchEngineImpl.doBackup sFrom     = >" + sFrom + "<");
	        logMessage("PatchEngineImpl.doBackup sTarget   = >" + sTarget + "<");
	        logMessage("PatchEngineImpl.doBackup sForce    = >" + sForce + "<");
	
	        // force is true only for the text true, in any case.
	        bForce = new Boolean(sForce).booleanValue();
	        logMessage("PatchEngineImpl.doBackup bForce    = >" + Boolean.toString(bForce) + "<");
	
	        if (!verifyPlatform(sPlatform)) 
	            return bResult;
            logMessage("PatchEngineImpl.doBackup passed platform check");
			
			boolean bDatabaseCheck = true;
			bDatabaseCheck = verifyDatabase(sDatabase);
			if(bDatabaseCheck)
			{
	            logMessage("PatchEngineImpl.doBackup passed database check");
			}

			if (!bDatabaseCheck) return bResult;
			
	        sFrom = expandCommandLine(sFrom);
	        if(_bSwitchFalconRoot) //expand and convert FALCON_ROOT
	        {
	            sFrom = parseFalconRoot(sFrom,_sCurrentFalconRoot,_sTargetFalconRoot);
	        }
	        
	        logMessage("PatchEngineImpl.doBackup sFrom     = >" + sFrom + "<");
	        
	        fFrom = new File(sFrom);
	        if (!fFrom.exists())
	        {
	            // a missing source fails silently
	            return false;
	        }
	        
	        if (fFrom.isDirectory())
	        {
		        // For a directory the target is <source>.jar. An existing one fails without force;
		        // with force a numbered name is chosen, for example /h/lib0.jar when /h/lib.jar
		        // exists.
		        sTarget = sFrom + ".jar";
	            logMessage("PatchEngineImpl.doBackup sTarget  = >" + sTarget + "<");
	            fTarget = new File(sTarget);
	    		if (fTarget.exists() && !bForce) 
	    		    return false;
	    		if (fTarget.exists() && bForce) 
	    		    sTarget = getBackupName(sFrom, "jar");
		        
	            logMessage("PatchEngineImpl.doBackup about to call backupDir");
	            bResult = backupDir(sFrom, sTarget);
	            logMessage("PatchEngineImpl.doBackup back from backupDir");
	            mySleep(250);    
	        }
	        else
	        {
		        // For a file, an existing .bak fails without force; with force backupFileByCopy
		        // picks the next free numbered name itself. Copy errors are only logged, so this
		        // branch returns true.
		        sTarget = sFrom + ".bak";
	            logMessage("PatchEngineImpl.doBackup sTarget  = >" + sTarget + "<");
	            fTarget = new File(sTarget);
	    		if (fTarget.exists() && !bForce) 
	    		    return false;
	    		
		        backupFileByCopy(sFrom);
	        }
        }
        catch( Exception e )
        {
            logMessage("PatchEngineImpl.doBackup: caught exception " + e.getMessage());
            return false;
        }
        
        return(bResult);
	}

    private boolean backupDir(String sLocation, String sBackupJar) {
        // Zips every regular file under sLocation into sBackupJar. Entries are named relative to
        // sLocation's parent so the directory name is kept: /h/lib/a/b.txt becomes lib/a/b.txt.
        logMessage("PatchEngineImpl.backupDir: sLocation = >" + sLocation
                + "<");
        logMessage("PatchEngineImpl.backupDir: sBackupJar = >" + sBackupJar
                + "<");
        //
        //  Build a vector of the files that we are interested in backing up
        //
        logMessage("PatchEngineImpl.backupDir: first find the backup files");
        Vector vFiles = new Vector();
        File fLocation = new File(sLocation);
        String sLocationParent = fLocation.getParent();
        // Length of the parent path; entry names start one character past it, skipping the
        // separator.
        int iLocationParent = sLocationParent.length();
        logMessage("PatchEngineImpl.backupDir: sLocationParent = >"
                + sLocationParent + "<");
        if (!fLocation.isDirectory()) {
            logMessage("PatchEngineImpl.backupDir: sLocation is not a directory - returning false");
            return false;
        }
        vFiles = findFiles(fLocation, vFiles);
        if (vFiles == null) {
            logMessage("PatchEngineImpl.backupDir: file vector == null - returning false");
            return false;
        }
        // An empty tree succeeds without creating a jar.
        if (vFiles.isEmpty()) {
            logMessage("PatchEngineImpl.backupDir: file list empty - returning true");
            return true;
        }
        //
        //  We have a list of files so now lets create the new jar file
        //
        logMessage("PatchEngineImpl.backupDir: now create the backup jar");
        logMessage("PatchEngineImpl.backupDir: now create the backup jar "
                + sBackupJar);
        File fBackupJar = new File(sBackupJar);
        // An existing jar is deleted first, and if that delete fails the backup fails.
        if (fBackupJar.exists()) {
            logMessage("PatchEngineImpl.backupDir: backup jar exists - deleting");
            System.gc();
            if (!fBackupJar.delete()) {
                logMessage("PatchEngineImpl.backupDir: backup jar delete failed - returning false");
                return false;
            }
            mySleep(250);
        }
        //
        //  Vars used to copy the files into the jar.
        //  Need to strip off dirs to get where they go
        //
        File fFile = null;
        String sFile = null;
        String sFilePath = null;
        JarFile jfJar = null;
        ZipEntry zeFile = null;
        FileInputStream fisFile = null;
        Enumeration eEnum = vFiles.elements();
        JarOutputStream josBackupJar = null;
        //
        //  Lets make the jar - but handle the fact that the directory
        //  might be enpty
        //
        logMessage("PatchEngineImpl.backupDir: lets make the jar");
        try {
            josBackupJar = new JarOutputStream(new FileOutputStream(sBackupJar));
            byte[] bBuffer = new byte[18024];
            while (eEnum.hasMoreElements()) {
                fFile = (File) eEnum.nextElement();
                sFile = fFile.getAbsolutePath();
                // Entry names keep the platform separator, as produced by getAbsolutePath.
                sFilePath = sFile.substring(iLocationParent + 1);
                logMessage("PatchEngineImpl.backupDir: lets add >" + sFile
                        + "<");
                logMessage("PatchEngineImpl.backupDir:      as  >" + sFilePath
                        + "<");
                zeFile = new ZipEntry(sFilePath);
                josBackupJar.putNextEntry(zeFile);
                //
                //  Now read into the jar.
                //
                fisFile = new FileInputStream(fFile);
                int iFileLength = (int) fFile.length();
                // An empty file produces an entry with no data.
                if (iFileLength == 0) {
                    logMessage("PatchEngineImpl.backupDir: >" + sFile
                            + "< zero length - closing");
                } else {
                    int iRead = 0;
                    while ((iRead = fisFile.read(bBuffer)) > 0) {
                        josBackupJar.write(bBuffer, 0, iRead);
                    }
                }
                fisFile.close();
                josBackupJar.closeEntry();
            }
            logMessage("PatchEngineImpl.backupDir: done so flush the stream");
            josBackupJar.flush();
            josBackupJar.flush();
            josBackupJar.close();
            mySleep(250);
            //
            // Set the configured user/group on the backup jar if
            // _bUpdateUserGroup is true.
            //
            boolean bUpdateUserGroupFile = updateUserGroupForFile(sBackupJar);
            // The ownership result is only logged; the backup still returns true.
            logMessage("PatchEngineImpl.backupDir: the update of user/group for >"
                    + sBackupJar
                    + "< returned >"
                    + Boolean.toString(bUpdateUserGroupFile) + "<");
        } catch (IOException ioe) {
            // Any exception fails the backup.
            logMessage("PatchEngineImpl.backupDir: caught IOException - returning false");
            logMessage("PatchEngineImpl.backupDir: " + ioe.getMessage());
            return false;
        } catch (Exception e) {
            logMessage("PatchEngineImpl.backupDir: caught Exception - returning false");
            logMessage("PatchEngineImpl.backupDir: " + e.getMessage());
            return false;
        }
        logMessage("PatchEngineImpl.backupDir: end of line");
        return true;
    }
    
    /**
     * Helper method for backupDir used to recursively walk the directory tree
     * and retrieve all files.
     * 
     * @param dir
     *        The directory we start from.
     * @param vFiles
     *        The vector used to store the files.
     * 
     * @return A vector with all the files in the directory tree.
     */
    private Vector findFiles(File dir, Vector vFiles) {
        // Depth-first: directories recurse over their listing, regular files are added, and
        // anything else is skipped. The same vector is passed down and returned.
        if (vFiles == null) {
            return null;
        } else if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                vFiles = findFiles(new File(dir, children[i]), vFiles);
            }
        } else if (dir.isFile()) {
            vFiles.add(dir);
        }
        return vFiles;
    }
    
    private boolean doExtract(String sAction) {
        // Fields: extract, platform, database, reportError, jar entry, disk path, optional
        // overwrite token, optional replaceOnly. A jar entry ending in * extracts every entry that
        // matches the text before it. The method returns true unless an exception escapes, so
        // per-file results only reach the log.
        logMessage("PatchEngineImpl.doExtract: >" + sAction + "<");
        logMessage("PatchEngineImpl.doExtract: _sEffectiveEngine");
        String sCommand = null;
        String sPlatform = null;
        String sJarFile = null;
        String sDiskFile = null;
        String sOverWrite = null;
        String sReplace = null;
        String sDatabase = null;
        boolean bResult = true;
        boolean bReplaceOnly = false;
        //
        //  Parse the action
        //
        try {
            FalconStringTokenizer st = new FalconStringTokenizer(sAction,
                    _sDeliminator);
            if (st == null) {
                return false;
            }
            sCommand = st.nextToken();
            sPlatform = st.nextToken();
            sDatabase = st.nextToken();
            try {
                reportError = st.nextToken();
                if (reportError.equals(""))
                    reportError = "errorcontinue";
            } catch (Exception e) {
                reportError = "errorcontinue";
            }
            sJarFile = st.nextToken();
            sDiskFile = st.nextToken();
            try {
                sOverWrite = st.nextToken();
                if (sOverWrite.equals(""))
                    sOverWrite = null;
            } catch (Exception nsee) {
                sOverWrite = null;
            }
            try {
                sReplace = st.nextToken();
                if (sReplace.equals(""))
                    sReplace = null;
            } catch (Exception e) {
                sReplace = null;
            }
            logMessage("PatchEngineImpl.doExtract sCommand = >" + sCommand
                    + "<");
            logMessage("PatchEngineImpl.doExtract sPlatform = >" + sPlatform
                    + "<");
            logMessage("PatchEngineImpl.doExtract sDatabase = >" + sDatabase
                    + "<");
            logMessage("PatchEngineImpl.doExtract reportError = >"
                    + reportError + "<");
            logMessage("PatchEngineImpl.doExtract sJarFile = >" + sJarFile
                    + "<");
            logMessage("PatchEngineImpl.doExtract sDiskFile = >" + sDiskFile
                    + "<");
            logMessage("PatchEngineImpl.doExtract sOverWrite = >" + sOverWrite
                    + "<");
            logMessage("PatchEngineImpl.doExtract sReplace = >" + sReplace
                    + "<");
            // replaceOnly extracts only files that already exist on disk.
            if (sReplace != null && sReplace.equals("replaceOnly")) {
                bReplaceOnly = true;
            }
            //
            //  Make all the verification checks
            //
            if (verifyPlatform(sPlatform)) {
                logMessage("PatchEngineImpl.doExtract passed platform check");
                boolean bDatabaseCheck = true;
                bDatabaseCheck = verifyDatabase(sDatabase);
                if (bDatabaseCheck) {
                    logMessage("PatchEngineImpl.doExtract passed database check");
                }
                if (bDatabaseCheck) {
                    // Both names are expanded; only the disk path gets the root switch.
                    sJarFile = expandCommandLine(sJarFile);
                    sDiskFile = expandCommandLine(sDiskFile);
                    //
                    // Switch _sCurrentFalconRoot for _sTargetFalconRoot
                    //
                    if (_bSwitchFalconRoot) {
                        sDiskFile = parseFalconRoot(sDiskFile,
                                _sCurrentFalconRoot,
                                _sTargetFalconRoot);
                    }
                    logMessage("PatchEngineImpl.doExtract sJarFile = >"
                            + sJarFile + "<");
                    logMessage("PatchEngineImpl.doExtract sDiskFile = >"
                            + sDiskFile + "<");
                    //
                    //  Are we extract a directory
                    //
                    if (sJarFile.endsWith("*")) {
                        logMessage("PatchEngineImpl.doExtract sJarFile ends with a *");
                        //
                        //  Build the search string and disk path
                        //
                        String sSearchPath = sJarFile.substring(0,
                                sJarFile.length() - 1);
                        logMessage("PatchEngineImpl.doExtract sSearchPath >"
                                + sSearchPath + "<");
                        String sDiskPath = sDiskFile.substring(0,
                                sDiskFile.length() - 1);
                        logMessage("PatchEngineImpl.doExtract sDiskPath >"
                                + sDiskPath + "<");
                        //
                        //  Get the entries of the patch jar
                        //
                        Enumeration eJarIndex = getJarIndex(_sPatchJar);
                        JarEntry je = null;
                        String sJarPath = null;
                        String sCopyTo = null;
                        File fCopyTo = null;
                        //
                        //  Cycle through the contents of the jar
                        //
                        while (eJarIndex.hasMoreElements()) {
                            je = (JarEntry) eJarIndex.nextElement();
                            sJarPath = je.getName();
                            logMessage("PatchEngineImpl.doExtract: sJarPath = >"
                                    + sJarPath + "<");
                            // Entries are selected when their name contains the search prefix
                            // anywhere; the disk path is built from the name after the prefix's
                            // length.
                            if (sJarPath.indexOf(sSearchPath) != -1) {
                                if (je.isDirectory()) {
                                    logMessage("PatchEngineImpl.doExtract: sJarPath is a directory");
                                    //
                                    //  Its a directory. Merely create a
                                    //  following path. Check to see if they
                                    //  started with only a *. If so then
                                    //  just append the rest of the jar path
                                    //
                                    if (sJarFile.length() < sJarPath.length()) {
                                        // Example: entry config/a/b.xml gives the remainder
                                        // a/b.xml and target <home>/config/a/b.xml. An entry not
                                        // longer than the pattern maps to the disk prefix plus a
                                        // slash.
                                        String sRest = sJarPath.substring(sSearchPath.length());
                                        sCopyTo = sDiskPath + sRest;
                                        // Names that resolve outside the disk prefix, for example
                                        // through .., are skipped.
                                        if (!isWithinDirectory(sDiskPath, sCopyTo)) {
                                            logMessage("PatchEngineImpl.doExtract: skipping >"
                                                    + sJarPath + "< - outside of >" + sDiskPath + "<");
                                            continue;
                                        }
                                    } else {
                                        sCopyTo = sDiskPath + "/";
                                    }
                                    //
                                    // Switch _sCurrentFalconRoot for
                                    // _sTargetFalconRoot
                                    //
                                    if (_bSwitchFalconRoot) {
                                        sCopyTo = parseFalconRoot(sCopyTo,
                                                _sCurrentFalconRoot,
                                                _sTargetFalconRoot);
                                    }
                                    logMessage("PatchEngineImpl.doExtract: verify directory extract >"
                                            + sCopyTo + "<");
                                    // Directory entries only make sure the directory exists; a
                                    // plain file at that path gives false.
                                    bResult = verifyDirectory(sCopyTo);
                                    logMessage("PatchEngineImpl.doExtract: verify result = "
                                            + new Boolean(bResult).toString());
                                } else {
                                    //
                                    //  Check to see if they
                                    //  started with only a *. If so then
                                    //  just append the rest of the jar path
                                    //
                                    if (sJarFile.length() < sJarPath.length()) {
                                        String sRest = sJarPath.substring(sSearchPath.length());
                                        sCopyTo = sDiskPath + sRest;
                                        if (!isWithinDirectory(sDiskPath, sCopyTo)) {
                                            logMessage("PatchEngineImpl.doExtract: skipping >"
                                                    + sJarPath + "< - outside of >" + sDiskPath + "<");
                                            continue;
                                        }
                                    } else {
                                        sCopyTo = sDiskPath + "/";
                                    }
                                    //
                                    // Switch _sCurrentFalconRoot for
                                    // _sTargetFalconRoot
                                    //
                                    if (_bSwitchFalconRoot) {
                                        sCopyTo = parseFalconRoot(sCopyTo,
                                                _sCurrentFalconRoot,
                                                _sTargetFalconRoot);
                                    }
                                    logMessage("PatchEngineImpl.doExtract: extract >"
                                            + sJarPath + "< to >" + sCopyTo
                                            + "<");
                                    fCopyTo = new File(sCopyTo);
                                    // With _bOverWrite off, existing files are kept. With _bBackUp
                                    // on, an existing file is first renamed to .bak by backupFile.
                                    if (fCopyTo.exists() && !_bOverWrite) {
                                        logMessage("PatchEngineImpl.doExtract: "
                                                + sCopyTo
                                                + " exists and _bOverWrite is false");
                                        continue;
                                    }
                                    if (fCopyTo.exists() && _bBackUp) {
                                        logMessage("PatchEngineImpl.doExtract: "
                                                + sCopyTo
                                                + " exists and _bBackup is true");
                                        backupFile(sCopyTo);
                                    }
                                    if (bReplaceOnly) {
                                        logMessage("PatchEngineImpl.doExtract: replace only - check to see if the file exists");
                                        if (fCopyTo.exists()) {
                                            logMessage("PatchEngineImpl.doExtract: replace only - file exists - replace");
                                            bResult = extractFile(sJarPath, sCopyTo);
                                        } else {
                                            logMessage("PatchEngineImpl.doExtract: replace only - files does not exist");
                                        }
                                    } else {
                                        bResult = extractFile(sJarPath, sCopyTo);
                                    }
                                    logMessage("PatchEngineImpl.doExtract: extract result = "
                                            + new Boolean(bResult).toString());
                                    logMessage("PatchEngineImpl.doExtract: extract result = "
                                            + new Boolean(bResult).toString());
                                }
                            }
                        }
                        // Ownership is applied recursively to the directory named by the disk
                        // path, since it ends in *.
                        bResult = updateUserGroupForFile(sDiskFile);
                    } else {
                        //
                        //  No it is not a directory. Extract the file
                        //
                        if (bReplaceOnly) {
                            // Single entry: replaceOnly skips a file that is missing on disk;
                            // otherwise the entry is written and ownership set.
                            File fCopyTo = new File(sDiskFile);
                            if (fCopyTo.exists()) {
                                bResult = extractFile(sJarFile, sDiskFile);
                                bResult = updateUserGroupForFile(sDiskFile);
                            }
                        } else {
                            bResult = extractFile(sJarFile, sDiskFile);
                            bResult = updateUserGroupForFile(sDiskFile);
                        }
                    }
                }
            }
        } catch (Exception e) {
            //
            //  Generic failure
            //
            logMessage("PatchEngineImpl.doExtract: caught exception "
                    + e.getMessage());
            return false;
        }
        return true;
    }
    
    //
    // Sets the configured Unix user and group on the file or directory
    // if _bUpdateUserGroup is true.
    //
    private boolean updateUserGroupForFile(String sDiskFile) {
        // Changes owner and group with two run actions through doRun, so the commands run only
        // when the target is Linux. Elsewhere the platform field is the text null and doRun
        // returns false. The result is that of the chgrp command, or true when _bUpdateUserGroup
        // is off.
        boolean bResult = true;
        logMessage("PatchEngineImpl.updateUserGroupForFile: start");
        try {
            if (_bUpdateUserGroup) {
                if (sDiskFile.endsWith("*")) {
                    logMessage("PatchEngineImpl.updateUserGroupForFile: location is >"
                            + sDiskFile + "<");
                    //
                    // Snip off the '/*' at the end.
                    //
                    String sPath = sDiskFile.substring(0,
                            sDiskFile.length() - 2);
                    logMessage("PatchEngineImpl.updateUserGroupForFile: sPath is >"
                            + sPath + "<");
                    //
                    // Compute the parent directory
                    //
                    File fPath = new File(sPath);
                    String sParent = fPath.getParent();
                    logMessage("PatchEngineImpl.updateUserGroupForFile: sParent is >"
                            + sParent + "<");
                    //
                    // Snip the parent path from sPath so we
                    // we can set the user and group without
                    // having to use absolute path names.
                    //
                    String sDir = sPath.substring(sParent.length() + 1);
                    logMessage("PatchEngineImpl.updateUserGroupForFile: sDir is >"
                            + sDir + "<");
                    //
                    // First update Unix user. Command: chown -R <user> <dir>
                    //
                    String sCommand = "run";
                    String sPlatform = null;
                    if (feTargetEnv.isLinux()) {
                        sPlatform = "Linux";
                    }
                    String sRun = "/bin/chown -R " + _sUnixUser + " " + sDir;
                    String sWorkingDir = sParent;
                    String sOutputDir = sParent;
                    String sAction = null;
                    // The action reuses the current reportError and the manifest delimiter; ALL
                    // passes the database check.
                    sAction = sCommand + _sDeliminator + sPlatform + _sDeliminator + "ALL" + _sDeliminator + reportError + _sDeliminator
                            + sRun + _sDeliminator + sWorkingDir + _sDeliminator + sOutputDir;
                    logMessage("PatchEngineImpl.updateUserGroupForFile: sCommand      = >"
                            + sCommand + "<");
                    logMessage("PatchEngineImpl.updateUserGroupForFile: sPlatform     = >"
                            + sPlatform + "<");
                    logMessage("PatchEngineImpl.updateUserGroupForFile: sRun          = >"
                            + sRun + "<");
                    logMessage("PatchEngineImpl.updateUserGroupForFile: sWorkingDir   = >"
                            + sWorkingDir + "<");
                    logMessage("PatchEngineImpl.updateUserGroupForFile: sOutputDir    = >"
                            + sOutputDir + "<");
                    bResult = doRun(sAction);
                    logMessage("PatchEngineImpl.updateUserGroupForFile: back from doRun - bUpdateResult = >"
                            + Boolean.toString(bResult) + "<");
                    //
                    // Update Unix group. Command: chgrp -R <group> <dir>
                    //
                    sRun = "/bin/chgrp -R " + _sUnixGroup + " " + sDir;
                    sAction = sCommand + _sDeliminator + sPlatform + _sDeliminator + "ALL" + _sDeliminator + reportError + _sDeliminator
                            + sRun + _sDeliminator + sWorkingDir + _sDeliminator + sOutputDir;
                    logMessage("PatchEngineImpl.updateUserGroupForFile: sCommand      = >"
                            + sCommand + "<");
                    logMessage("PatchEngineImpl.updateUserGroupForFile: sPlatform     = >"
                            + sPlatform + "<");
                    logMessage("PatchEngineImpl.updateUserGroupForFile: sRun          = >"
                            + sRun + "<");
                    logMessage("PatchEngineImpl.updateUserGroupForFile: sWorkingDir   = >"
                            + sWorkingDir + "<");
                    logMessage("PatchEngineImpl.updateUserGroupForFile: sOutputDir    = >"
                            + sOutputDir + "<");
                    bResult = doRun(sAction);
                    logMessage("PatchEngineImpl.updateUserGroupForFile: back from doRun - bUpdateResult = >"
                            + Boolean.toString(bResult) + "<");
                } else {
                    logMessage("PatchEngineImpl.updateUserGroupForFile: single file is >"
                            + sDiskFile + "<");
                    //
                    // First update Unix user. Command: chown <user> <file>
                    //
                    String sCommand = "run";
                    String sPlatform = null;
                    if (feTargetEnv.isLinux()) {
                        sPlatform = "Linux";
                    }
                    String sRun = "/bin/chown " + _sUnixUser + " " + sDiskFile;
                    // Single file: the commands run in <home>/bin once doRun expands +DSH+, with
                    // the file path passed as given.
                    String sWorkingDir = "+DSH+/bin";
                    String sOutputDir = "+DSH+/bin";
                    String sAction = null;
                    sAction = sCommand + _sDeliminator + sPlatform + _sDeliminator + "ALL" + _sDeliminator + reportError + _sDeliminator
                            + sRun + _sDeliminator + sWorkingDir + _sDeliminator + sOutputDir;
                    logMessage("PatchEngineImpl.updateUserGroupForFile: sCommand      = >"
                            + sCommand + "<");
                    logMessage("PatchEngineImpl.updateUserGroupForFile: sPlatform     = >"
                            + sPlatform + "<");
                    logMessage("PatchEngineImpl.updateUserGroupForFile: sRun          = >"
                            + sRun + "<");
                    logMessage("PatchEngineImpl.updateUserGroupForFile: sWorkingDir   = >"
                            + sWorkingDir + "<");
                    logMessage("PatchEngineImpl.updateUserGroupForFile: sOutputDir    = >"
                            + sOutputDir + "<");
                    bResult = doRun(sAction);
                    logMessage("PatchEngineImpl.updateUserGroupForFile: back from doRun - bUpdateResult = >"
                            + Boolean.toString(bResult) + "<");
                    //
                    // Update Unix group. Command: chgrp <group> <file>
                    //
                    sRun = "/bin/chgrp " + _sUnixGroup + " " + sDiskFile;
                    sAction = sCommand + _sDeliminator + sPlatform + _sDeliminator + "ALL" + _sDeliminator + reportError + _sDeliminator
                            + sRun + _sDeliminator + sWorkingDir + _sDeliminator + sOutputDir;
                    logMessage("PatchEngineImpl.updateUserGroupForFile: sCommand      = >"
                            + sCommand + "<");
                    logMessage("PatchEngineImpl.updateUserGroupForFile: sPlatform     = >"
                            + sPlatform + "<");
                    logMessage("PatchEngineImpl.updateUserGroupForFile: sRun          = >"
                            + sRun + "<");
                    logMessage("PatchEngineImpl.updateUserGroupForFile: sWorkingDir   = >"
                            + sWorkingDir + "<");
                    logMessage("PatchEngineImpl.updateUserGroupForFile: sOutputDir    = >"
                            + sOutputDir + "<");
                    bResult = doRun(sAction);
                    logMessage("PatchEngineImpl.updateUserGroupForFile: back from doRun - bUpdateResult = >"
                            + Boolean.toString(bResult) + "<");
                }
            } else {
                logMessage("PatchEngineImpl.updateUserGroupForFile: do not need to update");
            }
        } catch (Exception e) {
            logMessage("PatchEngineImpl.updateUserGroupForFile: caught Exception = >"
                    + e.getMessage() + "<");
            bResult = false;
        }
        return bResult;
    }
    
    private void backupFile(String sFile) {
        // Renames rather than copies, so the original disappears under its .bak name. When a .bak
        // already exists, nothing happens and the file stays in place. A failed rename is not
        // reported.
        String sBackupFile = sFile + ".bak";
        File fFile = new File(sFile);
        File fBackupFile = new File(sBackupFile);
        if (fBackupFile.exists()) {
            return;
        }
        fFile.renameTo(fBackupFile);
        //
        // Set the configured user/group on the backup file if
        // _bUpdateUserGroup is true.
        //
        boolean bUpdateUserGroupFile = updateUserGroupForFile(sBackupFile);
        logMessage("PatchEngineImpl.backupDir: the update of user/group for >"
                + sBackupFile
                + "< returned >"
                + Boolean.toString(bUpdateUserGroupFile) + "<");
        mySleep(250);
    }
    
    public String getUnixUser() {
        return _sUnixUser;
    }
    
    public void setUnixUser(String sUnixUser) {
        // Used only when _bUpdateUserGroup is on.
        _sUnixUser = sUnixUser;
    }
    
    public String getUnixGroup() {
        return _sUnixGroup;
    }
    
    public void setUnixGroup(String sUnixGroup) {
        _sUnixGroup = sUnixGroup;
    }
    
    private boolean extractFile(String sJarFile, String sDiskFile) {
        // Copies one jar entry to a disk file in 512-byte chunks, then sets the file's
        // modification time to the entry's. A missing entry fails without creating the file; IO
        // errors are logged, appended to the error message and fail.
        JarFile jfPatchJar = null;
        ZipEntry zeJarFile = null;
        InputStream isJarFile = null;
        BufferedInputStream bisJarFile = null;
        boolean bResult = true;
        int iBufferSize = 512;
        int iBytesRead = -1;
        byte[] bBuffer = new byte[iBufferSize];
        FileOutputStream fosDiskFile = null;
        BufferedOutputStream bosDiskFile = null;
        long lDate = -1;
        try {
            try {
                // The jar is opened on each call and closed in the finally block.
                jfPatchJar = new JarFile(_sPatchJar);
                zeJarFile = jfPatchJar.getEntry(sJarFile);
                if (zeJarFile == null) {
                    bResult = false;
                } else {
                    lDate = zeJarFile.getTime();
                    isJarFile = jfPatchJar.getInputStream(zeJarFile);
                    bisJarFile = new BufferedInputStream(isJarFile);
                    fosDiskFile = new FileOutputStream(sDiskFile);
                    bosDiskFile = new BufferedOutputStream(fosDiskFile);
                    while ((iBytesRead = bisJarFile.read(bBuffer, 0, iBufferSize)) != -1) {
                        bosDiskFile.write(bBuffer, 0, iBytesRead);
                        bosDiskFile.flush();
                    }
                }
            } catch (IOException ioe) {
                logMessage("PatchEngineImpl.extractFile: caught IOException = >"
                        + ioe.getMessage() + "<");
                appendPatchErrorMsg("PatchEngineImpl.extractFile: caught IOException = >"
                        + ioe.getMessage() + "<");
                bResult = false;
            } catch (Exception e) {
                logMessage("PatchEngineImpl.extractFile: caught Exception = >"
                        + e.getMessage() + "<");
                appendPatchErrorMsg("PatchEngineImpl.extractFile: caught Exception = >"
                        + e.getMessage() + "<");
                bResult = false;
            } finally {
                if (isJarFile != null) {
                    isJarFile.close();
                }
                if (bisJarFile != null) {
                    bisJarFile.close();
                }
                if (fosDiskFile != null) {
                    fosDiskFile.close();
                }
                if (bosDiskFile != null) {
                    bosDiskFile.close();
                }
                if (jfPatchJar != null) {
                    jfPatchJar.close();
                }
            }
        } catch (IOException e) {
            bResult = false;
        }
        // getTime returns -1 when the entry records no time, and the disk file then keeps its
        // write time.
        if (zeJarFile != null && lDate != -1) {
            File fFile = new File(sDiskFile);
            if (fFile != null) {
                fFile.setLastModified(lDate);
                logMessage("PatchEngineImpl.extractFile: set last modifiled date");
            }
        }
        return bResult;
    }
    
    private boolean isWithinDirectory(String sDir, String sPath) throws IOException {
        // Compares canonical paths, so .. and links are resolved; an empty string stands for the
        // current directory.
        String sBase = new File(sDir.length() == 0 ? "." : sDir).getCanonicalPath();
        String sTarget = new File(sPath.length() == 0 ? "." : sPath).getCanonicalPath();
        // The trailing separator keeps a sibling with a longer name out: base /h/config accepts
        // /h/config/a but not /h/configX/a.
        String sPrefix = sBase.endsWith(File.separator) ? sBase : sBase + File.separator;
        return sTarget.equals(sBase) || sTarget.startsWith(sPrefix);
    }
    
    /**
     * Lists the entries of the patch jar named by _sPatchJar, opening the jar afresh on each call.
     */
    public Enumeration getJarIndex(String sPatchJar) throws IOException {
        //
        //  First open a jar file that represents the patch jar
        //
        JarFile jfPatchJar = new JarFile(_sPatchJar);
        //
        //  Retrieve all the JarEntries in the jar
        //
        Enumeration eEnum = jfPatchJar.entries();
        return eEnum;
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    //   P r i v a t e   M e t h o d s   R u n   A c t i o n s
    //
    ///////////////////////////////////////////////////////////////////////////

    /** do the copy for SUCCESS=... FAIL=... OR EXECUTE=...
     * @param sAction is the data string for the action
     * @return true or false based on the success or failure of the action
     */
    private boolean doCopy (String sAction)
    {
        logMessage ("PatchEngineImpl.doCopy: " + sAction);
        // The delimiter is ":"
        // ACTION : PLATFORM : DATABASES : REPORTERROR : FROM : TO : FORCE

        String   sCommand  = null;
        String   sPlatform = null;
        String   sFrom     = null;
        String   sTo       = null;
        String   sForce    = null;
        String   sDatabase = null;
        boolean  bForce    = false;
        boolean  bResult   = true;
        File     fFrom     = null;
        File     fTo       = null;
        File     fBackup   = null;

        // parse the files
        try
        {
            // a missing or empty error level token defaults to errorcontinue
            FalconStringTokenizer st = new FalconStringTokenizer (sAction, _sDeliminator);
            if (st == null)
                return true;
            sCommand  = st.nextToken();
            sPlatform = st.nextToken();
            sDatabase = st.nextToken();
            try
            {
               reportError = st.nextToken();
               if (reportError.equals(""))
               {
                   reportError = "errorcontinue";
               }
            }catch (Exception e)
            {
              reportError = "errorcontinue";
            }
            sFrom     = st.nextToken();
            sTo       = st.nextToken();
            sForce    = st.nextToken();

            logMessage ("PatchEngineImpl.doCopy sCommand  = >" + sCommand  + "<");
            logMessage ("PatchEngineImpl.doCopy sPlatform = >" + sPlatform + "<");
            logMessage ("PatchEngineImpl.doCopy sDatabase = >" + sDatabase + "<");
            logMessage ("PatchEngineImpl.doCopy reportError = >" + reportError + "<");
            logMessage ("PatchEngineImpl.doCopy sFrom     = >" + sFrom     + "<");
            logMessage ("PatchEngineImpl.doCopy sTo       = >" + sTo       + "<");
            logMessage ("PatchEngineImpl.doCopy sForce    = >" + sForce    + "<");

            // force is true only for the text true, in any case.
            bForce = new Boolean(sForce).booleanValue();
            logMessage ("PatchEngineImpl.doCopy bForce    = >" + Boolean.toString (bForce) + "<");

            // first make sure we run with this platform
            if (!verifyPlatform (sPlatform))
            {
                // this is normal
                return true;
            }
            logMessage ("PatchEngineImpl.doCopy passed platform check");

            // first make sure we run with this database
            boolean bDatabaseCheck = true;
            // A platform mismatch returns true, but a database mismatch returns false.
            bDatabaseCheck = verifyDatabase (sDatabase);
            if (bDatabaseCheck)
            {
                logMessage ("PatchEngineImpl.doCopy passed database check");
            }
            if (!bDatabaseCheck)
            {
                return false;
            }

            // expand/ replace environment variables
            sFrom       = expandCommandLine (sFrom);
            sTo         = expandCommandLine (sTo);

            if (_bSwitchFalconRoot)
            {
                // switch the falcon root for the source
                sFrom = parseFalconRoot (sFrom, _sCurrentFalconRoot, _sTargetFalconRoot);
            }
            if (_bSwitchFalconRoot)
            {
                // switch the falcon root for the destination
                sTo = parseFalconRoot (sTo, _sCurrentFalconRoot, _sTargetFalconRoot);
            }
            logMessage ("PatchEngineImpl.doCopy sFrom     = >" + sFrom     + "<");
            logMessage ("PatchEngineImpl.doCopy sTo       = >" + sTo       + "<");

            fFrom       = new File (sFrom);
            fTo         = new File (sTo);

            // first make sure we have the from file and that it is not a directory
            if (!fFrom.exists())
            {
                return false;
            }
            if (fFrom.isDirectory())
            {
                return false;
            }

            // if we have the to file, back it up if allowed
            if (fTo.exists() && _bBackUp)
            {
                // With _bBackUp on, an existing target is copied to a free .bak name even when the
                // copy is then skipped for lack of force.
                backupFileByCopy (sTo);
            }

            // now check the overwrite logic
            if ((fTo.exists()) && (!bForce))
            {
                // skip copy as we don't want to overwrite an existing file
                return false;
            }
            // With force the target is deleted before the copy; the delete result is not checked.
            if (fTo.exists() && bForce)
            {
                // delete the existing destination first
                System.gc();
                fTo.delete();
                mySleep (250);
            }

            FileOutputStream  fw   = null;
            FileInputStream   fr   = null;
            BufferedInputStream     br = null;
            BufferedOutputStream    bw = null;
            int len;

            fr = new FileInputStream(fFrom);
            fw = new FileOutputStream(fTo);
            br = new BufferedInputStream (fr);
            bw = new BufferedOutputStream (fw);
            byte[] buf = new byte[1024];      // read from input stream into this byte array
            // Byte copy through a 1 KB buffer; the target gets the time of writing, not the
            // source's time.
            while ((len=br.read(buf)) > 0)
            {
                bw.write(buf,0,len);
            }
            br.close();
            bw.close();

            return true;
        }
        catch (Exception e)
        {
            // Exceptions are appended to the shared error message but not logged.
            appendPatchErrorMsg ("PatchEngineImpl.doCopy: [" + sAction + "] caught Exception = >" + e.getMessage() + "<");
            return false;
        }

    }  // end of private doCopy

    public static void appendPatchErrorMsg(String errMsg)
    {
        // Example: Start installing X is appended as is, while copy failed becomes
        // FalconUpdateError: copy failed. Each entry ends with the platform line separator.
        if(errMsg.indexOf("Start installing") >= 0)
            _sPatchErrorMsg += errMsg + NEWLINE;
        else
            _sPatchErrorMsg += "FalconUpdateError: " + errMsg + NEWLINE;
    }

    /** used to check the existance of a directory, creating it if it is missing
     * @param sDiskDirectory is the directory that contains the file
     * @return true if the directory exists
     */
    private boolean verifyDirectory (String sDiskDirectory)
    {
        boolean bResult = true;
        File fDiskDirectory = new File (sDiskDirectory);

        // An existing non-directory fails, and a missing path is created together with all its
        // parents.
        if (fDiskDirectory.exists())
        {
            if (fDiskDirectory.isDirectory())
            {
                bResult = true;
            }
            else
            {
                bResult = false;
            }
        }
        else
        {
            bResult = fDiskDirectory.mkdirs();
        }

        return bResult;
    }  // end of verifyDirectory

    public boolean getUpdateUserGroup()
    {
        return _bUpdateUserGroup;
    }

    public void setUpdateUserGroup (boolean bUpdateUserGroup)
    {
        _bUpdateUserGroup = bUpdateUserGroup;
    }

    /** used to backup the file sFile via a copy, */
    private void backupFileByCopy (String sFile)
    {
        // move existing file to a backup

        try
        {
            File fFile = new File (sFile);

            String sBackupFile = getBackupName (sFile, "bak");

            File fBackupFile = new File (sBackupFile);

            FileOutputStream fos = new FileOutputStream (fBackupFile);
            FileInputStream  fis = new FileInputStream (fFile);

            // read the existing contents of fFile and dump to fBackupFile
            int iFileLength = (int) fFile.length();
            // The whole file is read into one buffer sized to its length. An empty file reads zero
            // bytes and leaves an empty backup.
            byte [] bBuffer = new byte [iFileLength];
            int iRead = 0;

            while ((iRead = fis.read (bBuffer, 0, iFileLength)) > 0)
            {
                fos.write (bBuffer, 0, iRead);
            }

            // release back to the system
            fos.flush();
            fos.close();
            fis.close();

            // sleep a bit so UNIX can catch up
            mySleep (1000);

            // the backup file may be owned by the wrong user/group, so update it
            boolean bUserGroup = updateUserGroupForFile (sBackupFile);
            logMessage ("PatchEngineImpl.backupFileByCopy user/group result >" + Boolean.toString (bUserGroup) + "<");
        }
        catch (FileNotFoundException fnfe)
        {
            // Errors are only logged, so callers cannot tell that a backup failed.
            logMessage ("PatchEngineImpl.backupFileByCopy: caught FileNotFoundException " + fnfe.getMessage());
        }
        catch (IOException ioe)
        {
            logMessage ("PatchEngineImpl.backupFileByCopy: caught IOException " + ioe.getMessage());
        }

        return;
    }  // end of backupFileByCopy

    /**
     *  Returns the first name of the form <name>.<ext> or <name><n>.<ext>
     *  that does not exist yet, the number going right before the extension.
     */
    public String getBackupName(String sBackupName, String sBackupExtension)
    {
        File fBackupName = new File(sBackupName + "." + sBackupExtension);
        String sResult = sBackupName + "." + sBackupExtension;

        if (fBackupName.exists())
        {
            // loop until we find a file that doesn't exist
            boolean bLoop = true;
            // Numbering starts at 0 and goes before the extension: with f.bak taken, f0.bak is
            // tried, then f1.bak, and so on until a free name is found.
            for(int iCount = 0; bLoop; iCount++)
            {
                // test for file name
                sResult = sBackupName + Integer.toString(iCount) + "." + sBackupExtension;
                File fResult = new File(sResult);
                if (!fResult.exists())
                    bLoop = false;
            }
        }

        return sResult;
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // do the delete for SUCCESS=... FAIL=... OR EXECUTE=...
    //
    ///////////////////////////////////////////////////////////////////////////
    private boolean doDelete (String sAction)
    {
        // Fields: delete, platform, database, reportError, location. A platform or database
        // mismatch returns true; a missing location returns false.
        logMessage ("PatchEngineImpl.doDelete: " + sAction);

        // The delimiter is ":"
        // ACTION : PLATFORM : DATABASES : REPORTERROR : LOCATION

        String   sCommand  = null;
        String   sPlatform = null;
        String   sLocation = null;
        String   sDatabase = null;
        boolean  bResult   = true;
        File     fLocation = null;

        // parse the files
        try
        {
            // a missing or empty error level token defaults to errorcontinue
            FalconStringTokenizer st = new FalconStringTokenizer (sAction, _sDeliminator);
            if (st == null)
                return bResult;
            logMessage ("PatchEngineImpl.doDelete: parse command line");
            sCommand  = st.nextToken();
            sPlatform = st.nextToken();
            sDatabase = st.nextToken();
            try
            {
               reportError = st.nextToken();
               if (reportError.equals(""))
               {
                 reportError = "errorcontinue";
               }
            }catch (Exception e)
            {
              reportError = "errorcontinue";
            }
            sLocation = st.nextToken();

            logMessage ("PatchEngineImpl.doDelete sCommand  = >" + sCommand  + "<");
            logMessage ("PatchEngineImpl.doDelete sPlatform = >" + sPlatform + "<");
            logMessage ("PatchEngineImpl.doDelete sDatabase = >" + sDatabase + "<");
            logMessage ("PatchEngineImpl.doDelete reportError = >" + reportError + "<");
            logMessage ("PatchEngineImpl.doDelete sLocation = >" + sLocation + "<");

            // first make sure we run with this platform
            if (!verifyPlatform (sPlatform))
            {
                // this is normal
                return bResult;
            }
            logMessage ("PatchEngineImpl.doDelete passed platform check");

            // first make sure we run with this database
            boolean bDatabaseCheck = true;
            bDatabaseCheck = verifyDatabase (sDatabase);
            if (bDatabaseCheck)
            {
                logMessage ("PatchEngineImpl.doDelete passed database check");
            }
            if (!bDatabaseCheck)
            {
                return bResult;
            }

            // expand/ replace environment variables
            sLocation = expandCommandLine (sLocation);

            if (_bSwitchFalconRoot)
            {
                // switch the falcon root for the location
                sLocation = parseFalconRoot (sLocation, _sCurrentFalconRoot, _sTargetFalconRoot);
            }
            logMessage ("PatchEngineImpl.doDelete sLocation     = >" + sLocation     + "<");

            fLocation = new File (sLocation);

            // only delete if the location exists
            if (fLocation.exists())
            {
                // a directory has to be deleted recursively
                if (fLocation.isDirectory())
                {
                    logMessage ("PatchEngineImpl.doDelete call deleteDir for >" + sLocation + "<");
                    // Directories are deleted bottom-up by deleteDir.
                    bResult = deleteDir (fLocation);
                    logMessage ("PatchEngineImpl.doDelete back from deleteDir and bResult = >" + Boolean.toString (bResult) + "<");
                }
                else
                {
                    logMessage ("PatchEngineImpl.doDelete single file - delete >" + sLocation + "<");
                    // A collection is requested before a single-file delete, and the delete result
                    // is the action's result.
                    System.gc();
                    bResult = fLocation.delete();
                    logMessage ("PatchEngineImpl.doDelete delete bResult = >" + Boolean.toString (bResult) + "<");
                }

            }
            else
            {
                logMessage ("PatchEngineImpl.doDelete >" + sLocation + "< does not exist");
                bResult = false;
            }

            return bResult;
        }
        catch (Exception e)
        {
            logMessage ("PatchEngineImpl.doDelete caught exception " + e.getMessage());
            return false;
        }

    }  // end of private doDelete

    /** set the default backup flag
     *
     * @param  bBackUp is the true or false flag to turn on or off backup
     */
    public void setBackUp (boolean bBackUp)
    {
        _bBackUp = bBackUp;
    } /* end of setBackUp (bool) */

    /** get the default backup flag
     *
     * @return the state of _bBackUp
     */
    public boolean getBackUp ()
    {
        return _bBackUp;
    } /* end of getBackUp */

    private boolean deleteDir (File dir)
    {
        // Deletes children first, stopping at the first failure, then the entry itself; a plain
        // file skips the child loop.
        logMessage ("PatchEngineImpl.deleteDir: start");
        logMessage ("PatchEngineImpl.deleteDir: dir = >" + dir.getAbsolutePath() + "<");

        // assume that this call will fail
        boolean bResult = false;

    if (dir.isDirectory())
    {
       logMessage ("PatchEngineImpl.deleteDir: dir >" + dir.getAbsolutePath() + "< - is a directory");
           String[] children = dir.list();

           logMessage ("PatchEngineImpl.deleteDir: dir >" + dir.getAbsolutePath() + "< - found children");
           for (int i=0; i<children.length; i++)
           {
                // recursion
                logMessage ("PatchEngineImpl.deleteDir: for dir >" + dir.getAbsolutePath() + "< - delete >" + children[i] + "<");
                boolean success = deleteDir (new File(dir, children[i]));
                logMessage ("PatchEngineImpl.deleteDir: for dir >" + dir.getAbsolutePath() + "< - delete >" + children[i] + "< result >" + Boolean.toString (success) + "<");

                if (!success)
                {
                    // didn't delete so bail out
                    return false;
                }
           }

    }

    // now we're ready to delete
    // sometimes folders are slow to delete, so retry the delete a few times
    boolean bLoop = true;
    int iLoop = 0;

    logMessage ("PatchEngineImpl.deleteDir: dir >" + dir.getAbsolutePath() + "< - file so now delete");
    System.gc();
    // iLoop++ <= 5 allows six delete attempts, with no pause between them.
    while (bLoop && iLoop++ <= 5)
    {
       // The directory is now empty so delete it
       bResult = dir.delete();
       if (bResult)
       {
           // done so get out
           bLoop = false;
       }
       else
       {
           // we will loop again
           logMessage ("PatchEngineImpl.deleteDir: retry delete on >" + dir.getAbsolutePath() + "<");
       }
    }

        logMessage ("PatchEngineImpl.deleteDir: delete dir result = >" + Boolean.toString (bResult) + "<");

        return bResult;
    }  // end of deleteDir

    ///////////////////////////////////////////////////////////////////////////
    //
    // do the move for SUCCESS=... FAIL=... OR EXECUTE=...
    //
    ///////////////////////////////////////////////////////////////////////////
    private boolean doMove (String sAction)
    {
        logMessage ("PatchEngineImpl.doMove: " + sAction);

        // The delimiter is ":"
        // ACTION : PLATFORM : DATABASES : REPORTERROR : FROM : TO : FORCE

        String   sCommand  = null;
        String   sPlatform = null;
        String   sFrom     = null;
        String   sTo       = null;
        String   sDatabase = null;
        String   sForce    = null;
        boolean  bForce    = false;
        boolean  bResult   = true;
        File     fFrom     = null;
        File     fTo       = null;
        File     fBackup   = null;

        // parse the files
        try
        {
            // a missing or empty error level token defaults to errorcontinue
            FalconStringTokenizer st = new FalconStringTokenizer (sAction, _sDeliminator);
            if (st == null)
                return false;
            sCommand  = st.nextToken();
            sPlatform = st.nextToken();
            sDatabase = st.nextToken();
            try
            {
               reportError = st.nextToken();
               if (reportError.equals(""))
               {
                   reportError = "errorcontinue";
               }
            }catch (Exception e)
            {
              reportError = "errorcontinue";
            }
            sFrom     = st.nextToken();
            sTo       = st.nextToken();
            sForce    = st.nextToken();

            logMessage ("PatchEngineImpl.doMove sCommand  = >" + sCommand  + "<");
            logMessage ("PatchEngineImpl.doMove sPlatform = >" + sPlatform + "<");
            logMessage ("PatchEngineImpl.doMove sDatabase = >" + sDatabase + "<");
            logMessage ("PatchEngineImpl.doMove reportError = >" + reportError + "<");
            logMessage ("PatchEngineImpl.doMove sFrom     = >" + sFrom     + "<");
            logMessage ("PatchEngineImpl.doMove sTo       = >" + sTo       + "<");
            logMessage ("PatchEngineImpl.doMove sForce    = >" + sForce    + "<");

            bForce = new Boolean(sForce).booleanValue();
            logMessage ("PatchEngineImpl.doMove bForce    = >" + Boolean.toString (bForce) + "<");

            // first make sure we run with this platform
            if (!verifyPlatform (sPlatform))
            {
                // this is normal
                return true;
            }
            logMessage ("PatchEngineImpl.doMove passed platform check");

            // first make sure we run with this database
            boolean bDatabaseCheck = true;
            // Platform and database mismatches both return true here.
            bDatabaseCheck = verifyDatabase (sDatabase);
            if (bDatabaseCheck)
            {
                logMessage ("PatchEngineImpl.doMove passed database check");
            }
            if (!bDatabaseCheck)
            {
                return true;
            }

            // expand/ replace environment variables
            sFrom       = expandCommandLine (sFrom);
            sTo         = expandCommandLine (sTo);

            if (_bSwitchFalconRoot)
            {
                // switch the falcon root for the source
                sFrom = parseFalconRoot (sFrom, _sCurrentFalconRoot, _sTargetFalconRoot);
            }
            if (_bSwitchFalconRoot)
            {
                // switch the falcon root for the destination
                sTo = parseFalconRoot (sTo, _sCurrentFalconRoot, _sTargetFalconRoot);
            }
            logMessage ("PatchEngineImpl.doMove sFrom     = >" + sFrom     + "<");
            logMessage ("PatchEngineImpl.doMove sTo       = >" + sTo       + "<");

            fFrom       = new File (sFrom);
            fTo         = new File (sTo);

            // first make sure we have the from file
            if (!fFrom.exists())
            {
                // A missing source fails. An existing target without force also fails, and the
                // source is left in place.
                return false;
            }

            // now check the overwrite logic
            if ((!fTo.exists()) || (bForce))
            {
                // try a rename first and fall back to a copy
                if (!fFrom.renameTo(fTo))
                {
                    // When the rename fails, for example across file systems, the source is copied
                    // over any existing target and then deleted. For a directory, Files.copy
                    // copies only the directory itself and Files.delete fails on a non-empty
                    // source, which the catch turns into false.
                    Files.copy(fFrom.toPath(), fTo.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    Files.delete(fFrom.toPath());
                }
                mySleep (250);

            }
            else
            {
                // skip move as we don't want to overwrite an existing file
                return false;
            }

            return true;
        }
        catch (Exception e)
        {
            logMessage ("PatchEngineImpl.doMove: caught exception " + e.getMessage());
            return false;
        }
    }  // end of private doMove

    /** set the default overwrite flag
     *
     * @param  bOverWrite is the true or false flag to turn on or off overwrite of old file
     */
    public void setOverWrite (boolean bOverWrite)
    {
        _bOverWrite = bOverWrite;
    }

    /** get the default overwrite flag
     *
     * @return _bOverWrite is the true or false flag to turn on or off overwrite of old file
     */
    public boolean getOverWrite ()
    {
        return _bOverWrite;
    }

    /** The goal of restorePropertyFile -- copy defined lines to the original file
     *  to restore the custom properties.
     * @param sLabel is the label that is used to turn off, the symbols "#<sLabel>" are assumed to be in the line
     * @param sFileName is the file name that we are going to replace lines in.  A file with this name followed by ".hld" is created.
     * @return true if the file was restored or there was nothing to restore
     */
    private boolean restorePropertyFile(String sLabel, String sFileName)
    {
        // define variables
        FileOutputStream  fos = null;
        FileInputStream   ios = null;
        InputStreamReader isr = null;
        OutputStreamWriter osw = null;
        BufferedReader br = null;
        BufferedWriter bw = null;
        String sOutputFileName = sFileName + ".hld";
        boolean bDone = false;
        boolean bError = false;
        String sInputLine = null;
        int iMaxTries = 5;
        String MODIFY_TAG = "MODIFY";
        String INSERT_TAG = "INSERT";

        // first build the buffered reads and writes for the file
        try
        {
            ios = new FileInputStream(sFileName);
            isr = new InputStreamReader(ios);
            br = new BufferedReader(isr);
        }
        catch (FileNotFoundException fnfe)
        {
            // Don't return false here since it is normal to NOT have a restore file;
            return true;
        }
        try
        {
            fos = new FileOutputStream(sOutputFileName);
            osw = new OutputStreamWriter(fos);
            bw = new BufferedWriter(osw);
        }
        catch (Exception e)
        {
            // bad news
            return false;
        }

        // now loop until the file is misshandled or end of file
        // get the first line
        try
        {
            sInputLine = br.readLine();
            if (sInputLine == null) bDone = true;
        }
        catch (IOException ioe)
        {
            bDone = true;
            bError = true;
        }

        // Example with label P1: #P1MODIFY a=1 is written back as a=1 and the following a=2 is
        // dropped; #P1INSERT and the b=3 after it are both dropped.
        String modifyTag = "#" + sLabel + MODIFY_TAG + " ";
        String insertTag = "#" + sLabel + INSERT_TAG;
        boolean readNextLine = false;

        while (!bDone)
        {
            // read the buffer line by line
            readNextLine = false;
            // first check is the case where the modify line starts with #sLabelMODIFY
            // Note that with this scheme, sLabel that is both a prefix and complete
            // for example 'gob' and 'gob2' will both work assuming that the MODIFY and
            // INSERT label is terminating the label part
            if (sInputLine.startsWith(modifyTag))
            {
             try
             {
            // write the rest of the line after the tag, the next line is skipped
            bw.write(sInputLine.substring(modifyTag.length()));
           bw.newLine();
               readNextLine = true;
             }
             catch (IOException ioe)
             {
            // punt this one
            bDone = true;
            bError = true;
             }
            }
            else
            {
           // An INSERT tag line and the line after it are both dropped.
           if (sInputLine.startsWith(insertTag))
           {
             // this is sLabelINSERT so drop it and the next line
              readNextLine = true;
          }
            else
          {
             // write the line and a newline
             try
             {
            bw.write(sInputLine);
            bw.newLine();
             }
             catch (IOException ioe)
             {
            // punt this one
            bDone = true;
            bError = true;
             }
          }
            }

            // read the for the next loop through
            try
            {
           // When a tag matched, one extra line is read and discarded. At the end of the file both
           // reads return null and the loop ends.
           if (readNextLine)
           {
          // skip the line following the tag
          sInputLine = br.readLine();
           }
               sInputLine = br.readLine();
               if (sInputLine == null)
              bDone = true;
            }
            catch (IOException ioe)
            {
           bDone = true;
           bError = true;
            }
        } // done while !bDone

        // close input and output files
        try
        {
           ios.close();
           bw.flush();
           bw.close();
        }
        catch (Exception e)
        {
        }

        // keep the original file if the hold file is incomplete
        if (bError)
        {
           // On a read or write error the hold file is deleted and the original kept.
           new File(sOutputFileName).delete();
           return false;
        }

        // wait a bit and then delete the original and then rename the "hld" to the original file name
        mySleep(250);

        File fInputFileName = new File(sFileName);
        File fOutputFileName = new File(sOutputFileName);
        System.gc();
        boolean bWorked = true;

        // special loop to handle delete / rename problem
        for (int i=0; i < iMaxTries; i++)
        {
           // delete the file
           bWorked = fInputFileName.delete();
           mySleep(250);
           // in theory, if the delete works, then the rename will work.  But until
           // you prove otherwise, better program defensively
           if (!bWorked)
           {
              logMessage("PatchEngineImpl.delete: file failed " + i + " times. File=" + fInputFileName.getAbsolutePath());
           System.gc();
              bWorked = true;   // still try the rename below
           }

           // regardless of the return value, try to rename it.  if renaming hits a snag,
           // then it will spin in a loop
           bWorked = bWorked & fOutputFileName.renameTo(fInputFileName);
           mySleep(250);

           if (bWorked)
           {
              return bWorked;  // force the return out of the loop.
           }
           else
           {
              logMessage("PatchEngineImpl.renameTo: file failed " + i + " times. File=" + fInputFileName.getAbsolutePath());
           System.gc();
           }
        } // done looping through for this bit until bWorked

        return bWorked;
    }

   private boolean doAddLineToFile( String sAction )
   {
     // Fields: addLineToFile, platform, database, reportError, file, test string, new line, then
     // optional contains, before and all. The line goes after, or before, matching lines unless an
     // equal line, ignoring case, already exists. A platform or database mismatch returns true.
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
         sCommand = st.nextToken();
         sPlatform = st.nextToken();
         sDatabase = st.nextToken();
         try
         {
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
              // The existing-line check compares whole lines ignoring case, while addLineToFile
              // matches the test string case-sensitively.
              if ( isLineInFile( sExpandedFile, sExpandedLine ))
              {
                logMessage( "PatchEngineImpl.doAddLineToFile: line all ready there - skip");
                return( true );
              }
            }
            catch( java.io.FileNotFoundException fnfe )
            {
              logMessage( "PatchEngineImpl.doAddLineToFile: file not found during check - exit method");
              // A missing file fails without appending an error message.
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
              appendPatchErrorMsg("PatchEngineImpl.doAddLineToFile: ["+sAction+"] on file:"+sExpandedFile+" failed<");
            }

            mySleep( 250 );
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

    return( bResult );
  }
  
  private boolean isLineInFile( String sFileName, String sCheckLine )
    throws FileNotFoundException
  {
    // Scans until a line equals sCheckLine, ignoring case; a read error ends the scan as not
    // found.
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
      ios.close();
    }
    catch( Exception e )
    {
    }
    
    return( bLineInFile );
  }


  private boolean addLineToFile( String  sFileName,
                                 String  sCheckString,
                                 String  sNewLine,
                                 boolean bExactMatch,
                                 boolean bAfter,
                                 boolean bOnce )
    throws FileNotFoundException
  {
    // Copies the file to .hld, inserting sNewLine after or before each matching line, then
    // replaces the original with the usual five-round delete-and-rename. With bOnce only the first
    // match gets the new line. A file with no match is rewritten unchanged.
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
      boolean bAddLine = false;
      // Exact mode is a case-sensitive equality test; otherwise a case-sensitive substring test.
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
        // Example: lines a and b with test a give a, NEW, b when after; before gives NEW, a, b.
        if ( bAfter )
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
        }
        else
        {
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
        fos.close();
      }
      catch( Exception e2 )
      {
      }
    }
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
    // Overrides the market read from DSCommon.properties; later dsVersion and requirement checks
    // use the new value.
    _sMarket = sMarket;
  }

  public void setInstallType( String sInstallType )
  {
    // Only ServerInstall runs plain cmd actions in performPatch.
    _sInstallType = sInstallType;
  }

  public String getInstallType( )
  {
    return( _sInstallType );
  }

  public void setTargetFalconRoot( String sTargetFalconRoot )
  {
  	// Replacement root for parseFalconRoot while the root switch is on.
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

  public void setFalconRoot( String sFalconRoot )
  {
    // Empty or slash maps to ROOT, the same rule parseFalconRoot applies to the target root. The
    // value is static, so it affects every instance and all +DSR+ expansion.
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
    return( _vRequirements );
  }

  public boolean hasRequirements()
  {
    return( _bHasRequirements );
  }

	public boolean requirementsMet()
  	{
		// Builds a list of what is installed and tests each requires entry against it with
		// charMatch. Call it only when hasRequirements is true: without requirements the list is
		// null and the catch returns false. It also recreates _vUnmetRequirements for
		// meetsUnmetRequirements.
		boolean bResult = true;
		logMessage( "PatchEngineImpl.requirementsMet: start");
		try
		{
			// let's load up a vector of the patches installed on the falcon target
			Vector<String> vPatches = new Vector<>();
			_vUnmetRequirements = new Vector<>();

			// get the patch list
			PropertyFileWrapper pfw = new PropertyFileWrapper();
			// Installed patches: the comma-separated patchesInstalled value from
			// DSCommon.properties.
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
			// Installed languages: comma-separated installed_languages from amber.properties,
			// added to the same list.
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
			// Installed version: amber_version for language packs, version otherwise.
			// VersionWrapper shortens it to _iCheckingVerBitLength before it joins the list.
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
					// OR entry: each alternative may start with MARKET:, split on a literal colon.
					// Alternatives for other markets are skipped, and andFound is cleared only if
					// some alternative applied and none matched. Example: XRX:p1|p2 on market XRX
					// passes when p1 or p2 is installed.
					logMessage( "PatchEngineImpl.requirementsMet: sRequirement >" + sRequirement + "< is an OR");

					StringTokenizer stRequirements = new StringTokenizer( sRequirement, "|" );
					bFound = false;
					boolean bORMarketChecked = false;
					while ( stRequirements.hasMoreElements() )
					{
						String sORReqirement = (String)stRequirements.nextElement();

						logMessage( "PatchEngineImpl.requirementsMet: sORReqirement >" + sORReqirement + "<");
						String sORRequireMarket = "ALL";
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
					if ( !bFound && bORMarketChecked )
					{
						andFound = false;
					}
				}
				else
				{
					// Single entry: a MARKET: prefix for another market counts as met; otherwise
					// some installed item must match.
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
						if(!sSingleRequireMarket.equalsIgnoreCase(_sMarket) && !sSingleRequireMarket.equalsIgnoreCase(_sMarketName)){
							bFound=true;
						}

					}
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
			// After the loop, bFound and sRequirement describe only the last entry. If that entry
			// found nothing, including an OR entry whose alternatives all named other markets, the
			// result is false. The last entry's text is what gets recorded as unmet.
			if ( !bFound )
			{
				bResult = false;
				if ( !marketNeverChecking )
				{
					_vUnmetRequirements.add( sRequirement );				
				}				
			}
			// When no entry applied to this market, the result is true.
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
			// Any exception, including unreadable property files, reports the requirements as
			// unmet.
			bResult = false;
		}
		return( bResult );
	}
	//need use char to match the version if the string is "+"
	public boolean charMatch(String installed,String require){
		// Without + in the requirement: case-insensitive equality after trimming the installed
		// value. With +: the requirement means this version or a later one.
		installed = installed.trim();
		if(require.indexOf("+")!=-1){
			
			// All + signs are removed; equal strings match at once.
			require = require.replace("+","");
			require = require.trim();
			if(installed.equalsIgnoreCase(require)){
				return true;
			}
			char[] installedChars = installed.toCharArray();
			char[] requireChars = require.toCharArray();
			
			int index =0;
			// Characters are compared up to the shorter length. The first difference sets the
			// anchor only when both characters are digits (48 to 57 are 0 to 9).
			if(installedChars.length >=requireChars.length){
				index =requireChars.length;
			}else{
				index = installedChars.length;
			}
			int anchor = 0;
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
			// Example: installed 6.5.12, required 6.5.9+: the first difference is at index 4 (1
			// against 9), 12 is compared with 9, and it matches because it is greater. A
			// difference at index 0 leaves the anchor at 0 and falls to the prefix test, so 7.0
			// does not satisfy 6.0+.
			if(anchor>0){
				try{
					numberOfInstalled = Integer.parseInt(installed.substring(anchor,installed.length()));
				}catch(Exception e1){
					//for spcial case under this , such as 6.2.0.93A111020, target to match 6.2.0.93A
					//perhaps is not that closed,such as one is the last position of int , 
					//other is the first position int.
					try{
						// If the tail is not a number, for example 93A111020, two characters and
						// then one are parsed instead.
						numberOfInstalled = Integer.parseInt(installed.substring(anchor,anchor+2));
					}catch(Exception e2){
						numberOfInstalled = Integer.parseInt(installed.substring(anchor,anchor+1));
					}
				}
				try{
					numberOfRequire = Integer.parseInt(require.substring(anchor,require.length()));
					// An equal number does not match here; an exactly equal string was already
					// accepted above.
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

    public boolean meetsUnmetRequirements(Vector vNew) {
        // Checks whether the items in vNew satisfy what requirementsMet recorded as unmet, so
        // requirementsMet must run first. A null vNew returns false.
        logMessage("PatchEngineImpl.meetsUnmetRequirements: start");
        if (vNew == null) {
            return false;
        }
        // Both vectors are sorted in place, which changes the caller's vector order; the AND path
        // below relies on the sorted order.
        Collections.sort(vNew);
        Collections.sort(_vUnmetRequirements);
        logMessage("PatchEngineImpl.meetsUnmetRequirements: This has >" +
                   new Integer(_vUnmetRequirements.size()).toString() +
                   "< unmet requirements");
        logMessage("vNew is " + vNew + " and eRequirements is " + _vUnmetRequirements);
        try {
            Enumeration eRequirements = _vUnmetRequirements.elements();
            Enumeration eNew = null;
            String sRequirement = null;
            String sNew = null;
            boolean bFound = false;
            boolean marketNeverChecking = true;
            outerloop:
            while (eRequirements.hasMoreElements()) {
                sRequirement = (String)eRequirements.nextElement();
                logMessage("PatchEngineImpl.meetsUnmetRequirements: requirements >" +
                           sRequirement + "<");
                // OR entry: alternatives for other markets are skipped. If none applied, the entry
                // is met; if some applied and no new item matched, the scan stops and the result
                // is false.
                if (sRequirement.indexOf("|") != -1) {
                    StringTokenizer stRequirements = new StringTokenizer(sRequirement, "|");
                    bFound = false;
                    boolean bORMarketMatched = false;
                    while (stRequirements.hasMoreElements()) {
                        String sORReqirement = (String)stRequirements.nextElement();
                        logMessage("PatchEngineImpl.meetsUnmetRequirements: or requirement >" +
                                   sORReqirement + "<");
                        String sORRequireMarket = "ALL";
                        if (sORReqirement.indexOf(":") != -1) {
                            int orIdx1 = sORReqirement.indexOf(":");
                            sORRequireMarket = sORReqirement.substring(0, orIdx1);
                            sORReqirement = sORReqirement.substring(orIdx1 + 1);
                        }
                        logMessage("PatchEngineImpl.requirementsMet: sORReqirement >" +
                                   sORReqirement + "< sORRequireMarket =" +
                                   sORRequireMarket);

                        // skip requirements meant for another market
                        if (!(sORRequireMarket.equalsIgnoreCase("ALL") ||
                              sORRequireMarket.equalsIgnoreCase(_sMarket) ||
                              sORRequireMarket.equalsIgnoreCase(_sMarketName))) {
                            continue;
                        }

                        // a matching market was found
                        marketNeverChecking = false;
                        bORMarketMatched = true;
                        eNew = vNew.elements();
                        while (eNew.hasMoreElements()) {
                            sNew = (String)eNew.nextElement();
                            logMessage("PatchEngineImpl.meetsUnmetRequirements: or requirement >" +
                                       sORReqirement + "< == >" + sNew + "< ?");
                            if (charMatch(sNew, sORReqirement)) {
                                logMessage("PatchEngineImpl.meetsUnmetRequirements: or requirement >" +
                                        sORReqirement + "< == >" + sNew + "< yes");
                                bFound = true;
                                logMessage("Found the   match for " + sNew +
                                           " and " + sORReqirement);
                                break;
                            }
                        }
                        if (bFound) {
                            break;
                        }
                    }
                    if (!bORMarketMatched) {
                        bFound = true;
                    } else if (!bFound) {
                        break;
                    }
                } else {
                    // Single entry: a requirement for another market counts as met and is skipped.
                    eNew = vNew.elements();
                    bFound = false;
                    String sSingleRequirement = new String(sRequirement);
                    logMessage("PatchEngineImpl.meetsUnmetRequirements: init sSingleRequirement=" +
                               sSingleRequirement);
                    String sSingleRequireMarket = "ALL";
                    if (sSingleRequirement.indexOf(":") != -1) {
                        int orIdx1 = sSingleRequirement.indexOf(":");
                        sSingleRequireMarket = sSingleRequirement.substring(0,
                                orIdx1);
                        sSingleRequirement = sSingleRequirement.substring(orIdx1 +
                                1);
                    }
                    logMessage("PatchEngineImpl.meetsUnmetRequirements: sSingleRequireMarket=" +
                               sSingleRequireMarket + " sSingleRequirement=" +
                               sSingleRequirement);

                    //if marketType doesn't match our market, skip check
                    if (!(sSingleRequireMarket.equalsIgnoreCase("ALL") ||
                          sSingleRequireMarket.equalsIgnoreCase(_sMarket) ||
                          sSingleRequireMarket.equalsIgnoreCase(_sMarketName))) {
                        bFound = true;
                        continue;
                    }

                    // a matching market was found
                    marketNeverChecking = false;
                    // With more than one unmet entry, the sorted lists are walked in step: each
                    // new item must match the requirement at the same position, an OR requirement
                    // by any alternative. A mismatch or a leftover requirement gives false, and
                    // the scan ends here. Example: unmet a, b and new b, a both sort to a, b and
                    // pass.
                    if (_vUnmetRequirements.size() > 1) {
                        eRequirements = _vUnmetRequirements.elements();
                        String sTempSingleRequirement = null;
                        while ((eNew.hasMoreElements()) &&
                               (eRequirements.hasMoreElements())) {
                            sNew = (String)eNew.nextElement();
                            sTempSingleRequirement = (String)eRequirements.
                                    nextElement();
                            logMessage(
                                    "PatchEngineImpl.meetsUnmetRequirements:Comparing AND requirements " +
                                    sNew + " and " +
                                    sTempSingleRequirement);
                            //Requirements Vector may contain an OR requirement that needs to be handled
                            if ((sTempSingleRequirement.indexOf("|") != -1)) {
                                StringTokenizer stRequirements = new StringTokenizer(
                                        sTempSingleRequirement, "|");
                                bFound = false;
                                while (stRequirements.hasMoreElements()) {
                                    String sORReqirement = (String)stRequirements.
                                            nextElement();
                                    logMessage(
                                            "PatchEngineImpl.meetsUnmetRequirements:Comparing AND OR requirements " +
                                            sNew + " and " + sORReqirement);

                                    if (charMatch(sNew, sORReqirement)) {
                                        logMessage("PatchEngineImpl.meetsUnmetRequirements: Found match for AND OR requirement >" +
                                                sNew + "< == >" + sORReqirement +
                                                "< yes");
                                        bFound = true;
                                        break;
                                    }
                                }
                                if (!bFound) {
                                    break outerloop;
                                }
                            } else if (!charMatch(sNew, sTempSingleRequirement)) {
                                //Need to fail because if we get here, we have an AND requirement that does not meet our current requirements.
                                bFound = false;
                                break outerloop;
                            } else {
                                bFound = true;
                                logMessage(
                                        "PatchEngineImpl.meetsUnmetRequirements: Found the AND Requirement match for " +
                                        sNew + " and " +
                                        sTempSingleRequirement + " size of unmet is" +
                                        _vUnmetRequirements.size());
                            }
                        }
                        if (eRequirements.hasMoreElements()) {
                            bFound = false;
                        }
                        break outerloop;
                    } else {
                        // With one unmet entry, any new item that matches it is enough.
                        while ((eNew.hasMoreElements())) {
                            sNew = (String)eNew.nextElement();
                            logMessage(
                                    "PatchEngineImpl.meetsUnmetRequirements:Comparing requirements " +
                                    sNew + " and " + sSingleRequirement);
                            if (charMatch(sNew, sSingleRequirement)) {
                                bFound = true;
                                break;
                            }
                        }
                    }
                }
            }
            logMessage("meetsUnmetRequirements is returning  bfound -->" + bFound);
            // True when the last check found a match, or when no entry applied to this market.
            if (bFound) {
                return true;
            }
            if (marketNeverChecking) {
                return true;
            }
            return false;
        } catch (Exception e) {
            logMessage(
                    "PatchEngineImpl.meetsUnmetRequirements: meetsUnmetRequirements caught an exception is returning -->false");
            return false;
        }

    }

    public Vector getUnmetRequrements() {
        return _vUnmetRequirements;
    }

    public boolean containsSQLCommands(String sVersion) throws IOException {

        // Only versions listed in worksWith are considered; any other version returns false at
        // once.
        boolean bCheckVersion = worksWith(sVersion);
        boolean bHasSQL = false;

        StringTokenizer stEquals = null;
        String sCommand = null;
        String sAction = null;
        String sJarVersion = null;

        if (!bCheckVersion) {
            return false;
        }

        JarFile jfPatchJar = new JarFile(_sPatchJar);

        ZipEntry zeManifest = jfPatchJar.getEntry(_propertyFile);
        boolean bRunCommands = false;

        if (zeManifest != null) {
            InputStream isManifest = jfPatchJar.getInputStream(zeManifest);
            if (isManifest != null) {
                InputStreamReader isr = new InputStreamReader(isManifest);
                BufferedReader br = new BufferedReader(isr);
                String sInputLine = null;
                boolean bDone = false;
                try {
                    sInputLine = br.readLine();
                    if (sInputLine == null) {
                        bDone = true;
                    }
                } catch (IOException e) {
                    bDone = true;
                }
                boolean bResult = false;
                while (!bDone) {
                    logMessage(sInputLine);
                    if (!sInputLine.equals("")) {
                        stEquals = new StringTokenizer(sInputLine, "=");
                        if (stEquals != null) {
                            sCommand = stEquals.nextToken();
                            // dsVersion here accepts only ALL or an exact match, without the |
                            // alternatives or the market part that performPatch understands.
                            if (sCommand.equals("dsVersion")) {
                                sJarVersion = stEquals.nextToken();
                                if (sJarVersion.equals("ALL") ||
                                    sJarVersion.equals(sVersion)) {
                                    bRunCommands = true;
                                } else {
                                    bRunCommands = false;
                                }

                            } else if (sCommand.equals("cmd") && bRunCommands) {
                                sAction = stEquals.nextToken();
                                boolean bDoCheck = false;
                                // Only actions with the prefixes sql, upgradeDB and updateLabels
                                // count. Their database is guessed by searching the action text
                                // for a fixed list of names in order, ALL first, so an action
                                // containing ALL anywhere counts as ALL. Two spellings of one name
                                // map to the same value.
                                if (sAction.startsWith("sql") ||
                                    sAction.startsWith("upgradeDB") ||
                                    sAction.startsWith("updateLabels")) {
                                    bDoCheck = true;
                                }
                                if (bDoCheck) {
                                    String sPlatform = null;
                                    if (sAction.indexOf("ALL") != -1) {
                                        sPlatform = "ALL";
                                    } else if (sAction.indexOf("Oracle") != -1) {
                                        sPlatform = "Oracle";
                                    } else if (sAction.indexOf("SQLServer") != -1) {
                                        sPlatform = "SQLServer";
                                    } else if (sAction.indexOf("PostgreSQL") !=
                                               -1) {
                                        sPlatform = "PostgreSQL";
                                    } else if (sAction.indexOf("Postgres") !=
                                               -1) {
                                        sPlatform = "PostgreSQL";
                                    } else if (sAction.indexOf("MSDE") != -1) {
                                        sPlatform = "MSDE";
                                    } else if (sAction.indexOf("DB2") != -1) {
                                        sPlatform = "DB2";
                                    }
                                    if (sPlatform != null) {
                                        // True once any such action targets this environment's
                                        // database or ALL.
                                        bHasSQL = bHasSQL ||
                                                verifyDatabase(sPlatform);
                                    }
                                }
                            }
                        }
                    }

                    try {
                        sInputLine = br.readLine();
                        if (sInputLine == null) {
                            bDone = true;
                        }
                    } catch (IOException e) {
                        bDone = true;
                    }
                }
                try {
                    isManifest.close();
                } catch (Exception e) {
                }

            }
        }
        return bHasSQL;
    }

    public boolean updateConfigFiles() {
        // Records the install in the property files. The FC common file always gets market XC and
        // the current marketName, and errors there are only printed. Language packs and fc_patch
        // then update their own keys; other types change nothing more.
        boolean bResult = true;

        _pfwFCCommon = new PropertyFileWrapper();
        File fcCommon = new File(_sFCCommonFile);
        if (!fcCommon.exists()) {
            try {
               fcCommon.createNewFile();
            }
            catch (IOException e) {
                System.out.println("Error creating FCCommon.properties file.");
            }
        }
        try {
            _pfwFCCommon.load(_sFCCommonFile);
            _pfwFCCommon.setValue("market", "XC");
            _pfwFCCommon.setValue("marketName", _sMarketName);
            _pfwFCCommon.store(_sFCCommonFile);
        }
        catch (Exception e) {
            System.out.println("Error updating FCCommon.properties file.");
        }
        //Only do this if the type is a language pack!
        if (_sType.equals("falcon_lang_pack"))

        {
            try {

                PropertyFileWrapper pfw = new PropertyFileWrapper();
                pfw.load(_sVerifyPropertiesFile);
                //update the version string
                String sLangKey = "version_" + _sLanguageTag;
                // Example for langTag de: version_de becomes the manifest version, messages_de the
                // display name, and de is added to installed_languages, so en,fr becomes en,fr,de,
                // unless already listed.
                pfw.setValue(sLangKey, _sManifestVersion);

                //Add the display string
                sLangKey = "messages_" + _sLanguageTag;
                pfw.setValue(sLangKey, _sDisplay);
                String sInstalledLanguages = pfw.getValue(
                        "installed_languages");
                boolean bFound = false;
                StringTokenizer st = new StringTokenizer(sInstalledLanguages,
                        ",");
                String sTemp = null;
                while (st.hasMoreElements()) {
                    sTemp = st.nextToken();
                    if (sTemp.equals(_sLanguageTag)) {
                        bFound = true;
                        break;
                    }
                }
                if (!bFound) {
                    sInstalledLanguages = sInstalledLanguages + "," +
                                          _sLanguageTag;
                    pfw.setValue("installed_languages",
                                 sInstalledLanguages);
                }

                pfw.store(_sVerifyPropertiesFile);

            } catch (Exception e) {
                bResult = false;
                appendPatchErrorMsg(
                        "PatchEngineImpl.updateConfigFiles: caught Exception = >" +
                        e.getMessage() + "< _sType=" + _sType);
            }

        } else if (_sType.equals("fc_patch")) {
            try {
                // Without patchVersionString the patch tag is added to patchesInstalled once; with
                // it, the version keys are rewritten instead.
                if ((_sPatchVersionString == null) ||
                    (_sPatchVersionString.equals(""))) {
                    PropertyFileWrapper pfw = new PropertyFileWrapper();
                    pfw.load(_sVerifyPropertiesFile);
                    String sPatchKey = "patchesInstalled";
                    String sCurrentPatches = pfw.getValue(sPatchKey);
                    StringTokenizer stCurrentPatches = new StringTokenizer(
                            (sCurrentPatches == null) ? "" : sCurrentPatches, ",");
                    String sTemp = null;
                    boolean bFound = false;
                    while (stCurrentPatches.hasMoreElements()) {
                        sTemp = stCurrentPatches.nextToken();
                        if (sTemp.equals(_sPatchTag)) {
                            bFound = true;
                            break;
                        }
                    }
                    if (!bFound) {
                        // Handles the special case when the patchesInstalled is null
                        if (sCurrentPatches == null ||
                            sCurrentPatches.equals("")) {
                            sCurrentPatches = _sPatchTag;
                        } else {
                            sCurrentPatches += "," + _sPatchTag;
                        }

                        //Delete the blank/empty patch string in the patch list.
                        StringTokenizer stNewCurrentPatches = new
                                StringTokenizer(sCurrentPatches, ",");
                        // The rebuilt list drops blank entries and the text null: a list holding a
                        // blank, p1 and null, plus tag p2, becomes p1,p2.
                        String sNewTemp = null;
                        String formatedPatchesStr = "";
                        boolean isFirst = true;
                        while (stNewCurrentPatches.hasMoreElements()) {
                            sNewTemp = stNewCurrentPatches.nextToken();
                            if (sNewTemp != null && sNewTemp.length() >= 1) {
                                String strimedTemp = sNewTemp.trim();
                                if (strimedTemp == null ||
                                    strimedTemp.length() <= 0 ||
                                    strimedTemp.equalsIgnoreCase("null")) {
                                   continue;
                                }
                                if (isFirst) {
                                    formatedPatchesStr = strimedTemp;
                                    isFirst = false;
                                } else {
                                    formatedPatchesStr +=
                                            ("," + strimedTemp);
                                }
                            }
                        }

                        pfw.setValue(sPatchKey, formatedPatchesStr);

                        // The same list is written to the verify file and to the FC common file.
                        pfw.store(_sVerifyPropertiesFile);
                        _pfwFCCommon.load(_sFCCommonFile);
                        _pfwFCCommon.setValue("patchesInstalled", formatedPatchesStr);
                        _pfwFCCommon.store(_sFCCommonFile);
                    }
                } else {
                    String sAmberProperties = _sFalconHome + File.separator +
                                              "config" + File.separator +
                                              "amber.properties";
                    String sDSCommonProperties = _sFalconHome +
                            File.separator + "config" + File.separator +
                                                 "DSCommon.properties";
                    //DSCommon.properties
                    PropertyFileWrapper pfw = new PropertyFileWrapper();
                    pfw.load(sDSCommonProperties);
                    // DSCommon.properties gets the new version and the build key for the target
                    // OS, and amber.properties gets amber_version.
                    pfw.setValue("version", _sPatchVersionString);
                    if (feTargetEnv.isWindows()) {
                        pfw.setValue("buildWin32", _sPatchVersionString);
                    }
                    if (feTargetEnv.isLinux()) {
                        pfw.setValue("buildLinux", _sPatchVersionString);
                    }
                    pfw.store(sDSCommonProperties);
                    //amber.properties
                    pfw = new PropertyFileWrapper();
                    pfw.load(sAmberProperties);
                    pfw.setValue("amber_version", _sPatchVersionString);
                    pfw.store(sAmberProperties);
                }
                // clear the installed patch list when requested
                if (_bClearPatchList) {
                    // Runs after the tag was added, so patchesInstalled ends empty in the verify
                    // file while the FC common copy keeps the list.
                    PropertyFileWrapper pfw = new PropertyFileWrapper();
                    pfw.load(_sVerifyPropertiesFile);
                    pfw.setValue("patchesInstalled", "");
                    pfw.store(_sVerifyPropertiesFile);
                }
            } catch (Exception e) {
                bResult = false;
                appendPatchErrorMsg(
                        "PatchEngineImpl.updateConfigFiles: caught Exception = >" +
                        e.getMessage() + "< _sType=" + _sType);
            }
        }
        return bResult;
    }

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
        // Example: type ds_upgrade with version 12345678 gives update-12345678. Language packs and
        // fc_patch return their tags, and unknown types the bare version.
        if (_sType.equals("falcon_lang_pack")) {
            return _sLanguageTag;
        } else if (_sType.equals("fc_patch")) {
            return _sPatchTag;
        } else if (_sType.equals("ds_upgrade")) {
            return "update-" + _sManifestVersion;

        } else if (_sType.equals("ds_downgrade")) {
            return "downgrade-" + _sManifestVersion;
        } else if (_sType.equals("ds_maintainance")) {
            return "maintain-" + _sManifestVersion;
        } else if (_sType.equals("ds_web_upgrade")) {
            return "web-" + _sManifestVersion;
        } else if (_sType.equals("ds_license")) {
            return "license-" + _sManifestVersion;
        } else {
            return _sManifestVersion;
        }
    }

    public String getCurrentDatabase() {
        return _sCurrentDatabase;
    }

    public void setCurrentDatabase(String sCurrentDatabase) {
        // verifyDatabase does not read this value.
        this._sCurrentDatabase = sCurrentDatabase;
    }

    public FalconEnv getFeTargetEnv() {
        return feTargetEnv;
    }

    public void setFeTargetEnv(FalconEnv feTargetEnv) {
        // Replacing the environment changes the platform and database checks of every later
        // action.
        this.feTargetEnv = feTargetEnv;
    }

    public boolean canConnectToDatabase() {
        logMessage("PatchEngineImpl.canConnectToDatabase: start");
        logMessage("PatchEngineImpl.canConnectToDatabase: first check if we can load the config and drivers");
        // Reports true after logging, without opening any connection.
        return true;
    }

    public boolean isAuthRequired() {
        return _bAuthRequired;
    }

    public CredentialsProvider getCredentialsProvider() {
        return credentialsProvider;
    }

    public void setCredentialsProvider(String username, String password) {
        // The constructor normally creates the provider already, so this branch only covers a
        // provider that was never created.
        if (credentialsProvider == null) {
            credentialsProvider = new BasicCredentialsProvider();
        }
        // Credentials apply to any host and realm and replace earlier ones for that scope. doPost
        // reads them through getCredentialsProvider, so set them before performPatch.
        credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
    }
}
