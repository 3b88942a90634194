/*
 * Drives a server-side install by posting XML documents over HTTP to endpoints under the shared
 * "v1/shadow/" prefix. The constructor reads the installer config once and builds two base URLs:
 * one goes straight to the servlet container, the other goes through the web server. It also
 * builds the scan-services redirect URI and the Accept-Language tag. doIngest configures and
 * starts a fixed series of services through the container URL. It then installs classes, applies
 * the license, creates objects and optionally changes the schema, and finally adds users through
 * the web server. installScanServices and installFalcon2 each post one built document through the
 * web server, which authenticates with either preemptive Basic credentials or a form login,
 * depending on the configured auth type.
 */
package com.cymelia.xcm.falcon.installer;

import com.cymelia.docushare.util.JDOMUtil;
import com.cymelia.xcm.falcon.installer.config.FalconInstallerConfig;
import com.cymelia.xcm.falcon.installer.config.LDAPConfig;
import com.cymelia.xcm.falcon.installer.config.PrizmConfig;
import com.cymelia.xcm.falcon.installer.config.TomcatConfig;
import com.cymelia.xcm.falcon.installer.config.URIScheme;
import com.cymelia.xcm.falcon.installer.util.FalconInstallException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.jdom.DefaultJDOMFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * All instance state is fixed by the constructor; the three public methods only read it, and each
 * builds its own HTTP clients per post.
 */
public class FalconInstallerIngest
{
	private static Logger logger = Logger.getLogger( FalconInstallerIngest.class.getName() );

	private String FALCON_PATH_VIA_TOMCAT = null;
	private String FALCON_PATH_VIA_APACHE = null;

	/**
	 * Ends with "/" so each derived constant concatenates into a relative path without a doubled
	 * or missing separator.
	 */
	private static final String SHADOW_PATH = "v1/shadow/";
	private static final String INSTALL_CLASSES = SHADOW_PATH + "falcon/install/classes";
	private static final String CREATE_ELF_OBJECTS = SHADOW_PATH + "falcon/populator/createElfObjects";
	private static final String CREATE_FALCON_OBJECTS = SHADOW_PATH + "falcon/populator/createFalconObjects";
	private static final String LICENSE_FALCON = SHADOW_PATH + "elf/license/falcon";
	/**
	 * Ends with "/" so a service implementation class name can follow, and then CONFIG or START,
	 * e.g. ".../IndexServerImpl/config".
	 */
	private static final String ELF_SERVICE = SHADOW_PATH + "elf/service/";
	private static final String SCAN_SERVICE = SHADOW_PATH + "falcon/scanServices/install";
	private static final String FALCON_SCHEMA = SHADOW_PATH + "elf/schema/classes";
	private static final String FALCON2_INSTALL = SHADOW_PATH + "falcon2/install";

	// ELF service paths
	private static final String SEARCH_SERVICE = ELF_SERVICE + "com.cymelia.docushare.elf.search.server.SearchServerImpl";
	private static final String INDEX_SERVICE = ELF_SERVICE + "com.cymelia.docushare.elf.index.server.IndexServerImpl";
	private static final String CONTENTSTORE_SERVICE = ELF_SERVICE + "com.cymelia.elf.kolvir.content.ContentStoreServiceImpl";
	private static final String CONTENTRULE_SERVICE = ELF_SERVICE + "com.cymelia.docushare.avalon.elfbase.contentRules.shadow.ContentRuleService";
	private static final String KV_SERVICE = ELF_SERVICE + "com.cymelia.falcon.directory.service.KVServiceImpl";
	private static final String OAUTH_KV_SERVICE = ELF_SERVICE + "com.cymelia.elf.oauth.KVServiceImpl";
	private static final String ALARM_SERVICE = ELF_SERVICE + "com.cymelia.docushare.avalon.elfbase.alarm.AlarmService";
	/**
	 * Not posted as data; authFormPost uses it only as the target of the form login that obtains
	 * session cookies.
	 */
	private static final String GET_ELF_SERVICES = SHADOW_PATH + "elf/services";

	/**
	 * Each service in doIngest receives a CONFIG post followed by a START post, both carrying the
	 * same parsed document.
	 */
	private static final String CONFIG = "/config";
	private static final String START = "/start";

	// Config file paths
	private static String CONFIG_DIR = System.getProperty("user.dir") + File.separator + "config" + File.separator;

	/**
	 * Each file is parsed inside doIngest just before its service's posts; the search and index
	 * files are read only when full-text search is enabled.
	 */
	private static String SEARCH_SERVER_CONFIG_FP = CONFIG_DIR + "SearchServerConfig.xml";
	private static String INDEX_SERVER_CONFIG_FP = CONFIG_DIR + "IndexServerConfig.xml";
	private static String CONTENT_STORE_CONFIG_FP = CONFIG_DIR + "contentStoreProperties.xml";
	private static String CONTENT_RULE_CONFIG_FP = CONFIG_DIR + "contentRuleConfig.xml";
	private static String DIRECTORY_SERVICE_CONFIG_FP = CONFIG_DIR + "DirectoryService.xml";
	private static String ALARM_SERVICE_CONFIG_FP = CONFIG_DIR + "AlarmServiceConfig.xml";
	private static String OAUTH_SERVICE_CONFIG_FP = CONFIG_DIR + "OAuthService.xml";

	private FalconInstallerConfig fiConfig;
	/**
	 * Gates both the search server and the index server steps of doIngest; when false neither
	 * config file is read.
	 */
	private boolean enableFullTextSearch;
	/**
	 * Built in the constructor and sent as the only payload of installScanServices.
	 */
	private String scanServicesRedirectURI;
	/**
	 * Lowercase "https" or "http", chosen only by the SSL flag; it is reused for the web-server
	 * base URL, the redirect URI and the HttpHost used for Basic auth.
	 */
	private String webServerScheme;
	/**
	 * Coordinator credentials, sent either as Basic auth or as the httpd_username/httpd_password
	 * form fields.
	 */
	private String username;
	private String password;
    /**
     * BCP 47 tag such as "en-US", added as Accept-Language only to the two object-creation posts.
     */
    private String locale;

	public FalconInstallerIngest(FalconInstallerConfig fiConfig, boolean enableFullTextSearch)
	{
		this.fiConfig = fiConfig;
		this.enableFullTextSearch = enableFullTextSearch;

		LDAPConfig ldapConfig = fiConfig.getLdapConfig();
		TomcatConfig tomcatConfig = fiConfig.getTomcatConfig();

		// Depends only on the SSL flag, not on the port, so the scheme and port are configured
		// independently.
		this.webServerScheme = ldapConfig.isEnableSSLForWebServer() ? URIScheme.HTTPS.name().toLowerCase() :
				URIScheme.HTTP.name().toLowerCase();
		this.username = ldapConfig.getCoordinatorUserName();
		this.password = ldapConfig.getCoordinatorPassword();

		URIScheme tomcatScheme = tomcatConfig.getScheme();
		// A missing container scheme falls back to plain HTTP.
		tomcatScheme = tomcatScheme != null ? tomcatScheme : URIScheme.HTTP;
		String webServerHost = ldapConfig.getWebServerHost();
		String webServerPort = ldapConfig.getWebServerPort();
		String tomcatPort = tomcatConfig.getPort();

		// Compares exact strings, so "080" or " 80" still keep the port in the URL; it does not
		// check the port against the scheme.
		boolean isDefWSPort = "80".equals(webServerPort) || "443".equals(webServerPort);

        // Requires a default locale in the Tomcat config; its tag is reused unchanged for every
        // localized post.
        this.locale = tomcatConfig.getDefaultLocale().getLocale().toLanguageTag();

        this.scanServicesRedirectURI = String.format("%s://%s%s/%s/EIPAdmin",
				this.webServerScheme,
				webServerHost,
				isDefWSPort ? "" : (":" + webServerPort),
				tomcatConfig.getConnectkeyContextRoot() );

		// The container URL always includes its port, unlike the web-server URL.
		FALCON_PATH_VIA_TOMCAT = String.format("%s://%s:%s/",
				tomcatScheme.name().toLowerCase(),
				tomcatConfig.getHostName(),
				tomcatPort );

		FALCON_PATH_VIA_APACHE = String.format("%s://%s%s/",
				this.webServerScheme,
				webServerHost,
				isDefWSPort ? "" : (":" + webServerPort) );

		// A null or empty context root leaves both URLs ending at the host or port with a single
		// slash.
		String falconContextRoot = tomcatConfig.getFalconContextRoot();
		if ( falconContextRoot != null && !falconContextRoot.isEmpty() )
		{
			FALCON_PATH_VIA_TOMCAT += falconContextRoot + "/";
			FALCON_PATH_VIA_APACHE += falconContextRoot + "/";
		}

		logger.log( Level.INFO, "######### FALCON_PATH_VIA_TOMCAT: " + FALCON_PATH_VIA_TOMCAT );
		logger.log( Level.INFO, "######### FALCON_PATH_VIA_APACHE: " + FALCON_PATH_VIA_APACHE );
	}

	/**
	 * Steps run strictly in sequence and any failed post throws, so every later step is skipped;
	 * the alarm service is the first post and doubles as the wait for the server to come up.
	 */
	public void doIngest() throws Exception
	{
		// ** Start ALARM service

		Document alarmServiceConfig = JDOMUtil.jdomParse( new File( ALARM_SERVICE_CONFIG_FP ) );

		// Retry the first post until the server is reachable, for at most ten minutes
		final long TEN_MINUTES = 10 * 60 * 1000;
		// Each attempt sleeps 5 s first, so even a reachable server is contacted only after a 5 s
		// delay.
		long startTime = new Date().getTime();
		do
		{
			try
			{
				Thread.sleep( 5 * 1000 );

				// A refused connection surfaces here as an IOException from the HTTP client and is
				// retried; exceptions of other types leave the loop at once.
				doPostViaTomcat( ALARM_SERVICE + CONFIG, alarmServiceConfig );
				break;
			}
			catch ( JDOMException | IOException | InterruptedException e )
			{
				long currentTime = new Date().getTime();
				// The elapsed time is checked only after a failure, so the total wait can exceed
				// ten minutes by one attempt. A failure at 600,001 ms throws; one at exactly
				// 600,000 ms retries once more.
				if ( currentTime - startTime > TEN_MINUTES )
				{
					logger.log( Level.SEVERE, "Unable to post to Alarm service within ten minutes" );
					throw new FalconInstallException( "falcon.objects.install.error" );
				}
			}
		} while ( true );

		// Start is posted only after config has been accepted, and it reuses the config document
		// as its body.
		doPostViaTomcat( ALARM_SERVICE + START, alarmServiceConfig );

		// ** Start OAUTH service

		Document oauthServiceConfig = JDOMUtil.jdomParse( new File( OAUTH_SERVICE_CONFIG_FP ) );
		doPostViaTomcat( OAUTH_KV_SERVICE + CONFIG, oauthServiceConfig );

		doPostViaTomcat( OAUTH_KV_SERVICE + START, oauthServiceConfig );

		// ** Start CONTENT STORE service

		Document contentStoreConfig = JDOMUtil.jdomParse( new File( CONTENT_STORE_CONFIG_FP ) );
		doPostViaTomcat( CONTENTSTORE_SERVICE + CONFIG, contentStoreConfig );

		doPostViaTomcat( CONTENTSTORE_SERVICE + START, contentStoreConfig );

		// ** Start CONTENT RULE service

		Document contentRuleConfig = JDOMUtil.jdomParse( new File( CONTENT_RULE_CONFIG_FP ) );
		doPostViaTomcat( CONTENTRULE_SERVICE + CONFIG, contentRuleConfig );

		doPostViaTomcat( CONTENTRULE_SERVICE + START, contentRuleConfig );

		// ** Start SEARCH Server

		if ( enableFullTextSearch )
		{
			Document searchServerConfig = JDOMUtil.jdomParse( new File( SEARCH_SERVER_CONFIG_FP ) );
			doPostViaTomcat( SEARCH_SERVICE + CONFIG, searchServerConfig );

			doPostViaTomcat( SEARCH_SERVICE + START, searchServerConfig );
		}
		else
		{
			logger.log(  Level.INFO, "Full-Text search value is " + enableFullTextSearch + ". Not Posting SearchService." );
		}

		// ** Start KV Directory Service

		Document directoryServiceConfig = JDOMUtil.jdomParse( new File( DIRECTORY_SERVICE_CONFIG_FP ) );
		doPostViaTomcat( KV_SERVICE + CONFIG, directoryServiceConfig );

		doPostViaTomcat( KV_SERVICE + START, directoryServiceConfig );

		// ** Start INDEX Server

		if ( enableFullTextSearch )
		{
			Document indexServerConfig = JDOMUtil.jdomParse( new File( INDEX_SERVER_CONFIG_FP ) );
			doPostViaTomcat( INDEX_SERVICE + CONFIG, indexServerConfig );

			doPostViaTomcat( INDEX_SERVICE + START, indexServerConfig );
		}
		else
		{
			logger.log( Level.INFO, "Full-Text search value is " + enableFullTextSearch + ". Not Posting IndexService." );
		}

		// ** Install Classes

		Document installClassesConfig = JDOMUtil.jdomParse( "<config></config>" );
		// The endpoint needs only a request, so an empty config element serves as the body.
		doPostViaTomcat( INSTALL_CLASSES, installClassesConfig );

		// ** Apply FALCON license

		applyLicense();

		// ** Create ELF Objects

		Document createObjectsConfig = JDOMUtil.jdomParse( "<config></config>" );
		// Goes through doPostViaTomcat, which adds Accept-Language because the path contains
		// CREATE_ELF_OBJECTS.
		doPostViaTomcat( CREATE_ELF_OBJECTS, createObjectsConfig );

		// ** Install Email Address Schema

		String ldapEmailMapping = fiConfig.getLDAPPropertyMappingConfig().getEmail();
		// Only a non-empty email mapping switches the schema so that user email addresses are
		// marked as generated.
		if ( ldapEmailMapping != null && !ldapEmailMapping.isEmpty() )
		{
			logger.log( Level.INFO, "######### LDAP email property mapping is not empty. Changing the schema..." );
			doPostViaTomcat( FALCON_SCHEMA, getChangeEmailAddressGeneratedDocument() );
		}
		else
		{
			logger.log( Level.INFO, "######### LDAP email property mapping is empty" );
		}

		// ** Setting up Default times zone in Falcon

		String timeZone = fiConfig.getTomcatConfig().getDefaultTimeZone();
		// Only null skips this step; an empty string would still be posted as the default time
		// zone.
		if ( timeZone != null )
		{
			logger.log( Level.INFO, "######### Default timezone is provided. Changing the schema..." );
			doPostViaTomcat( FALCON_SCHEMA, getSchemaChangeForDefaultTimeZone( timeZone ) );
		}
		else
		{
			logger.log( Level.INFO, "######### Default timezone is not provided" );
		}

		// ** Add FALCON users

		Document addFalonUsers = getAddFalconUsersDocument();
		logger.log( Level.INFO, "########################### Add Falon Users ########################### \n"
				+ JDOMUtil.jdomToString( addFalonUsers ) );
		// Unlike the earlier steps, this goes through the web server and is authenticated with the
		// coordinator credentials.
		doPostViaWebServer( CREATE_FALCON_OBJECTS, addFalonUsers );
	}

	public void installScanServices() throws Exception
	{
		// Sends the redirect URI computed in the constructor; nothing here checks whether doIngest
		// has run.
		doPostViaWebServer( SCAN_SERVICE, getInstallScanServicesDocument() );
	}

	public void installFalcon2() throws Exception
	{
		doPostViaWebServer( FALCON2_INSTALL, getInstallDocushareLyteDocument() );
	}

	/**
	 * Reads the license XML from the configured path and posts it to the container. The server's
	 * reply must have a root element carrying an "applied" attribute. A null reply, whether from a
	 * 204 or an unparsable body, throws.
	 */
	private void applyLicense() throws Exception
	{
		Document licenseDoc = JDOMUtil.jdomParse( new File(fiConfig.getLicenseConfig().getLicenseFilePath() ) );
		logger.log( Level.INFO, "########################### Falcon License ###########################\n" + JDOMUtil.jdomToString( licenseDoc ) );
		Document response = doPostViaTomcat( LICENSE_FALCON, licenseDoc );
		boolean applied;
		if ( response != null && response.hasRootElement() )
		{
			String temp = response.getRootElement().getAttribute( "applied" ).getValue();
			logger.log( Level.INFO, "######### " + LICENSE_FALCON + " Applied --> " + temp );
			// Boolean.valueOf is case-insensitive and accepts only "true": "TRUE" passes, while
			// "1" or "yes" become false and throw below.
			applied = Boolean.valueOf( temp );
		}
		else
		{
			logger.log( Level.INFO, "######### Licensing Falcon failed with response: " + response );
			throw new FalconInstallException( "error.falcon.licensing.failed" );
		}

		if ( applied )
		{
			logger.log( Level.INFO, "######### Licensed Falcon successfully ##############" );
		}
		else
		{
			logger.log( Level.INFO, "######### Licensing Falcon failed with error --> " + response );
			throw new FalconInstallException( "error.falcon.licensing.failed" );
		}
	}

	/**
	 * Posts without authentication on a new client per call and returns the parsed reply. It
	 * returns null for a 204 or an unparsable body, and throws FalconInstallException for any
	 * status outside 200–204.
	 */
	private Document doPostViaTomcat(String serviceURL, Document document ) throws Exception
	{
		Document responseDoc = null;

		String documentStr = JDOMUtil.jdomToString( document );
		logger.log( Level.INFO, "############# doPostViaTomcat::Document -> Start #############" );
		logger.log( Level.INFO, documentStr + "\n############# doPostViaTomcat::Document -> End #############" );

		logger.log( Level.INFO, "############# doPostViaTomcat::Posting document to " +
				FALCON_PATH_VIA_TOMCAT + serviceURL + " #############" );

		// 5 * 60 * 1000 = 300,000 ms, applied to both connecting and waiting for data.
		RequestConfig reqConfig = RequestConfig.custom().setSocketTimeout(5 * 60 * 1000 ).setConnectTimeout( 5 * 60 * 1000 ).build();
		HttpEntity httpEntity = new StringEntity( documentStr, ContentType.APPLICATION_XML );

		String postUrl = FALCON_PATH_VIA_TOMCAT + serviceURL;
		HttpPost httpPost = new HttpPost( postUrl );
        // Only the ELF object-creation post is localized; every other container post goes out
        // without Accept-Language.
        if (serviceURL.contains(CREATE_ELF_OBJECTS)) {
            httpPost.setHeader("Accept-Language", locale);
        }
		httpPost.setEntity( httpEntity );

		try
            (
                    CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig( reqConfig ).build();
                    CloseableHttpResponse response = httpClient.execute( httpPost );
            )
		{
			int statusCode = response.getStatusLine().getStatusCode();
			logger.log( Level.INFO, "############# doPostViaTomcat::Response status code: " + statusCode );

			String responseStr = null;

			HttpEntity responseEntity = response.getEntity();
			// 204 means no content, so the body is not read and the method returns null.
			if ( statusCode != 204 )
			{
				responseStr = EntityUtils.toString( responseEntity );
				logger.log( Level.INFO, "############# doPostViaTomcat::Response: \n" + responseStr );
			}
			else
			{
				logger.log( Level.INFO, "############# doPostViaTomcat::Response body is empty #############" );
			}
			// Releases the entity before the try-with-resources closes the response and the
			// client.
			EntityUtils.consume( responseEntity );

			// The body is read and logged before this check, so the server's error text appears in
			// the log. Example: 201 passes, while 302, 404 and 500 all throw.
			if ( statusCode < 200 || statusCode > 204 )
			{
				throw new FalconInstallException( "falcon.resource.post.error" );
			}

			if ( responseStr != null )
			{
				responseDoc = stringToDocument( responseStr );
			}
		}
		return responseDoc;
	}

	private Document doPostViaWebServer(String serviceURL, Document document ) throws Exception
	{
		// Any type other than FORM falls through to Basic authentication.
		LDAPConfig.AuthType authType = fiConfig.getLdapConfig().getAuthType();
		logger.log( Level.INFO,"############# doPostViaWebServer -> Authentication type is : " + authType.name() );
		return LDAPConfig.AuthType.FORM.equals( authType ) ?
				authFormPost( serviceURL, document ) : authBasicPost( serviceURL, document );
	}

	/**
	 * Sends credentials preemptively: a BasicScheme placed in the AuthCache for the web-server
	 * host makes the client send the Authorization header on the first request instead of waiting
	 * for a 401 challenge.
	 */
	private Document authBasicPost(String serviceURL, Document document ) throws Exception
	{
		String documentStr = JDOMUtil.jdomToString( document );
		logger.log( Level.INFO, "############# authBasicPost::Document -> Start #############" );
		logger.log( Level.INFO, maskSecretKey( documentStr ) + "\n############# authBasicPost::Document -> End #############" );

		logger.log( Level.INFO,"############# authBasicPost::Posting document to " +
				FALCON_PATH_VIA_APACHE + serviceURL + " #############" );

		LDAPConfig ldapConfig = fiConfig.getLdapConfig();

		CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
		// AuthScope.ANY lets the credentials answer a challenge from any host or realm.
		credentialsProvider.setCredentials( AuthScope.ANY, new UsernamePasswordCredentials( this.username, this.password ) );

		// The port string must be numeric; Integer.parseInt throws NumberFormatException
		// otherwise, before any request is made.
		HttpHost webServerHttpHost = new HttpHost( ldapConfig.getWebServerHost(),
				Integer.parseInt( ldapConfig.getWebServerPort() ), this.webServerScheme );
		AuthCache authCache = new BasicAuthCache();
		authCache.put( webServerHttpHost, new BasicScheme() );

		HttpClientContext context = HttpClientContext.create();
		context.setCredentialsProvider( credentialsProvider );
		context.setAuthCache( authCache );

		Document responseDoc = null;

		HttpEntity postEntity = new StringEntity( documentStr, ContentType.APPLICATION_XML );
		String postUrl = FALCON_PATH_VIA_APACHE + serviceURL;
		HttpPost httpPost = new HttpPost( postUrl );
        // Matches only the user-creation post; the scan-service and install posts carry no
        // Accept-Language.
        if (postUrl.contains(CREATE_FALCON_OBJECTS)) {
            httpPost.setHeader("Accept-Language", locale);
        }
		httpPost.setEntity( postEntity );

		RequestConfig reqConfig = RequestConfig.custom().setSocketTimeout(5 * 60 * 1000 ).setConnectTimeout( 5 * 60 * 1000 ).build();

		logger.log( Level.INFO, "############# authBasicPost::Posting..........");
		try
            (
                    CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig( reqConfig ).build();
                    CloseableHttpResponse response = httpClient.execute( httpPost, context );
            )
		{
			int statusCode = response.getStatusLine().getStatusCode();
			logger.log( Level.INFO, "############# authBasicPost::Response status code: " + statusCode );

			String responseStr = null;

			HttpEntity responseEntity = response.getEntity();
			if ( statusCode != 204 )
			{
				responseStr = EntityUtils.toString( responseEntity );
				logger.log( Level.INFO, "############# authBasicPost::Response: \n" + responseStr );
			}
			else
			{
				logger.log( Level.INFO, "############# authBasicPost::Response body is empty #############" );
			}
			EntityUtils.consume( responseEntity );

			// Same accepted range as doPostViaTomcat: 200 through 204 inclusive.
			if ( statusCode < 200 || statusCode > 204 )
			{
				throw new FalconInstallException( "falcon.resource.post.error" );
			}

			if ( responseStr != null )
			{
				responseDoc = stringToDocument( responseStr );
			}
		}
		return responseDoc;
	}

	/**
	 * Makes two requests that share one HttpClientContext. The first posts the credentials as form
	 * fields to GET_ELF_SERVICES. The client's cookie store is attached to that context during the
	 * login, so the session cookies it receives are sent again with the data post on the second
	 * client.
	 */
	private Document authFormPost(String serviceURL, Document document ) throws Exception
	{
		String documentStr = JDOMUtil.jdomToString( document );
		logger.log( Level.INFO, "############# authFormPost::Document -> Start #############" );
		logger.log( Level.INFO, maskSecretKey( documentStr ) + "\n############# authFormPost::Document -> End #############" );

		logger.log( Level.INFO, "############# authFormPost::Posting document to " +
				FALCON_PATH_VIA_APACHE + serviceURL + " #############" );

		RequestConfig reqConfig = RequestConfig.custom().setSocketTimeout(5 * 60 * 1000 ).setConnectTimeout( 5 * 60 * 1000 ).build();

		// ** Authentication via form posting using username and password

		List<NameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add( new BasicNameValuePair( "httpd_username", this.username ) );
		nameValuePairs.add( new BasicNameValuePair( "httpd_password", this.password ) );

		HttpEntity authPostEntity = new UrlEncodedFormEntity( nameValuePairs );
		String getUrl = FALCON_PATH_VIA_APACHE + GET_ELF_SERVICES;
		HttpPost authpost = new HttpPost( getUrl );
		authpost.setEntity( authPostEntity );

		HttpClientContext context = HttpClientContext.create();

		logger.log( Level.INFO, "############# [Auth] Posting to " + getUrl );
		// The login status is only logged; this block throws nothing for any status, and its body
		// is read and logged unless the status is 204.
		try
            (
                    CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig( reqConfig ).build();
                    CloseableHttpResponse response = httpClient.execute( authpost, context );
            )
		{
			int statusCode = response.getStatusLine().getStatusCode();
			logger.log( Level.INFO, "############# [Auth] Response status code: " + statusCode );

			HttpEntity responseEntity = response.getEntity();
			if ( statusCode != 204 )
			{
				logger.log( Level.INFO, "############# [Auth] Response: \n" + EntityUtils.toString( responseEntity ) );
			}
			else
			{
				logger.log( Level.INFO, "############# [Auth] Response is empty #############" );
			}
			EntityUtils.consume( responseEntity );
		}

		// Logs the cookies gathered by the login, which the following post depends on.
		logger.log( Level.INFO, "############# Cookie store after auth post:\n"
				+ context.getCookieStore() );

		// ** Authentication done via form post

		Document responseDoc = null;

		HttpEntity postEntity = new StringEntity( documentStr, ContentType.APPLICATION_XML );
		String postUrl = FALCON_PATH_VIA_APACHE + serviceURL;
		HttpPost httpPost = new HttpPost( postUrl );
        if (postUrl.contains(CREATE_FALCON_OBJECTS)) {
            httpPost.setHeader("Accept-Language", locale);
        }
		httpPost.setEntity( postEntity );

		logger.log( Level.INFO, "############# authFormPost::Posting..........");
		try
            (
                    CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig( reqConfig ).build();
                    CloseableHttpResponse response = httpClient.execute( httpPost, context );
            )
		{
			int statusCode = response.getStatusLine().getStatusCode();
			logger.log( Level.INFO, "############# authFormPost::Response status code: " + statusCode );

			String responseStr = null;

			HttpEntity responseEntity = response.getEntity();
			if ( statusCode != 204 )
			{
				responseStr = EntityUtils.toString( responseEntity );
				logger.log( Level.INFO, "############# authFormPost::Response: \n" + responseStr );
			}
			else
			{
				logger.log( Level.INFO, "############# authFormPost::Response body is empty #############" );
			}
			EntityUtils.consume( responseEntity );

			// Only the data post's status decides success, using the same 200–204 range.
			if ( statusCode < 200 || statusCode > 204 )
			{
				throw new FalconInstallException( "falcon.resource.post.error" );
			}

			if ( responseStr != null )
			{
				responseDoc = stringToDocument( responseStr );
			}
		}
		return responseDoc;
	}

	// Hides the secret key value of a request document before it is logged
	private static String maskSecretKey( String xmlString )
	{
		if ( xmlString == null )
		{
			return null;
		}
		// [^<]* stops at the first "<", so each <secretKey> element holding plain text, empty or
		// not, is replaced with four asterisks; the rest of the document is unchanged.
		return xmlString.replaceAll( "<secretKey>[^<]*</secretKey>", "<secretKey>****</secretKey>" );
	}

	/**
	 * A parse failure is logged at INFO and yields null, so callers see the same null as for a 204
	 * reply.
	 */
	private static Document stringToDocument( String xmlString )
	{
		Document schemaChangesDoc = null;
		try
		{
			schemaChangesDoc = JDOMUtil.jdomParse( xmlString );
		}
		catch ( Exception e )
		{
			logger.log( Level.INFO, "############# Exception while parsing response string: ", e);
		}
		return schemaChangesDoc;
	}

	/**
	 * Builds a requests document with the site admin request first and the coordinator request
	 * second; the explicit indexes fix that order.
	 */
	private Document getAddFalconUsersDocument() throws JDOMException, IOException
	{
		LDAPConfig ldapConfig = fiConfig.getLdapConfig();
		String coordinatorDN = ldapConfig.getCoordinatorDN();
		String siteAdminDN = ldapConfig.getSiteAdminDN();

		Element requestsEle = new Element("requests");
		requestsEle.addContent( 0, getSingleUserRequest( siteAdminDN, "administrators" ) );
		requestsEle.addContent( 1, getSingleUserRequest( coordinatorDN, "coordinators" ) );

		DefaultJDOMFactory jdomFactory = new DefaultJDOMFactory();
		return jdomFactory.document( requestsEle );
	}

	/**
	 * Each request names the fixed directory server "DefaultDS", the given DN as rdn, and the
	 * role; the children are added by index in that order.
	 */
	private Element getSingleUserRequest(String userDN, String userRole ) throws JDOMException, IOException
	{
		Element requestEle = new Element("request");
		Element serverNameEle = new Element("serverName");
		Element rdnEle = new Element("rdn");
		Element userRoleEle = new Element("userRole");

		serverNameEle.addContent( "DefaultDS" );
		rdnEle.addContent( userDN );
		userRoleEle.addContent( userRole );

		requestEle.addContent( 0, serverNameEle );
		requestEle.addContent( 1, rdnEle );
		requestEle.addContent( 2, userRoleEle );

		return requestEle;
	}

	/**
	 * Replaces the generated capability of the User emailAddress property with "true" and forbids
	 * non-generated changes.
	 */
	private Document getChangeEmailAddressGeneratedDocument() throws JDOMException, IOException
	{
		Element eSchemaChanges = new Element( "schemaChanges" );
		Element eSchemaChange = new Element( "schemaChange" );
		eSchemaChange.setAttribute( "change", "replace" );
		eSchemaChange.setAttribute( "select", "/classes/class[@name='com.cymelia.xcm.elf.User']/property[@name='emailAddress']/capabilities/generated" );
		Element eGenerated = new Element( "generated" );
		eGenerated.setAttribute( "nonGeneratedModifyAllowed", "false" );
		eGenerated.setText( "true" );

		eSchemaChange.addContent( eGenerated );
		eSchemaChanges.addContent( eSchemaChange );

		DefaultJDOMFactory jdomFactory = new DefaultJDOMFactory();
		return jdomFactory.document( eSchemaChanges );
	}

	/**
	 * Replaces the default of the User timezone property with the given id, e.g. "Europe/Paris",
	 * inserted as text without validation here.
	 */
	private Document getSchemaChangeForDefaultTimeZone( String timeZoneId ) throws JDOMException, IOException
	{
		Element schemaChangesEle = new Element( "schemaChanges" );
		Element schemaChangeEle = new Element( "schemaChange" );
		schemaChangeEle.setAttribute( "change", "replace" );
		schemaChangeEle.setAttribute( "select", "/classes/class[@name='com.cymelia.xcm.elf.User']/property[@name='timezone']/default" );
		Element defaultEle = new Element( "default" );
		defaultEle.setText( timeZoneId );

		schemaChangeEle.addContent( defaultEle );
		schemaChangesEle.addContent( schemaChangeEle );

		DefaultJDOMFactory jdomFactory = new DefaultJDOMFactory();
		return jdomFactory.document( schemaChangesEle );
	}

	/**
	 * Wraps the redirect URI as request/data/redirectURI.
	 */
	private Document getInstallScanServicesDocument() throws JDOMException, IOException
	{
		Element requestEle = new Element("request");
		Element dataEle = new Element("data");
		Element redirectURIEle = new Element("redirectURI");
		redirectURIEle.setText( this.scanServicesRedirectURI );

		dataEle.addContent( redirectURIEle );
		requestEle.addContent( dataEle );

		DefaultJDOMFactory jdomFactory = new DefaultJDOMFactory();
		return jdomFactory.document( requestEle );
	}

	/**
	 * Builds install/pasConfig from the Prizm settings, with the scheme lowercased. The secretKey
	 * is hidden by maskSecretKey when the web-server posts log this document.
	 */
	private Document getInstallDocushareLyteDocument() throws JDOMException, IOException
	{
		PrizmConfig prizmConfig = fiConfig.getPrizmDocConfig();
		Element schemeEle = new Element("scheme");
		schemeEle.setText( prizmConfig.getClientScheme().name().toLowerCase() );
		Element hostEle = new Element("host");
		hostEle.setText( prizmConfig.getClientHost() );
		Element portEle = new Element("port");
		portEle.setText( prizmConfig.getClientPort() );
		Element secretKeyEle = new Element("secretKey");
		secretKeyEle.setText( prizmConfig.getSecretKey() );

		Element pasConfigEle = new Element("pasConfig");
		pasConfigEle.addContent( schemeEle );
		pasConfigEle.addContent( hostEle );
		pasConfigEle.addContent( portEle );
		pasConfigEle.addContent( secretKeyEle );

		Element installEle = new Element("install");
		installEle.addContent( pasConfigEle );

		// Calling equals on the constant means a null server type also adds the ldap element; only
		// ACTIVE_DIRECTORY omits it.
		if ( !LDAPConfig.LDAPServerType.ACTIVE_DIRECTORY.equals( fiConfig.getLdapConfig().getLdapServerType() ) )
		{
			Element serverNameEle = new Element("serverName");
			serverNameEle.setText( "DefaultDS" );
			Element ldapEle = new Element("ldap");
			ldapEle.addContent( serverNameEle );
			installEle.addContent( ldapEle );
		}

		DefaultJDOMFactory jdomFactory = new DefaultJDOMFactory();
		return jdomFactory.document( installEle );
	}
}
