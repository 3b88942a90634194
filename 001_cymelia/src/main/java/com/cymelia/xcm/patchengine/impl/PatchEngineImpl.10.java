package com.cymelia.xcm.patchengine.impl;

import com.cymelia.docushare.util.JDOMUtil;
import com.cymelia.xcm.patchengine.ui.FalconEnv;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.StringTokenizer;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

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

public class PatchEngineImpl {
    private FalconEnv feTargetEnv = null;
    private String _sLanguageTag = null;
    private String _sPatchJar = null;
    private String _sFalconHome = null;

    private String _sManifestVersion = null;
    private String _sDisplay = null;
    private String _sPatchTag = null;
    private String _sPatchVersionString = null;
    private boolean _bClearPatchList = false;

    private String _sType = null;
    private String _sLanguageKey = null;

    private String _propertyFile = null;

    private String _sMarketName = "XRX";

    private String _sVerifyPropertiesFile = null;

    private PropertyFileWrapper _pfwFCCommon = null;
    private String _sFCCommonFile = null;

    private String _sEffectiveServer = null;
    private String _sEffectivePack = null;
    private static final String[] _sTypes = FalconPatchConstants.PACK_TYPES;
    private String _sCurrentDatabase = null;

    private boolean _bAuthRequired = false;
    private CredentialsProvider credentialsProvider = null;

    String locale = "en";
    private Logger logger = Logger.getLogger("falconPatchEngine.logs");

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

                    StringTokenizer stList = new StringTokenizer(sList, ",");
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
