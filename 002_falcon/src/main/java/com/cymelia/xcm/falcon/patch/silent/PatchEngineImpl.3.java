/*
 * Carries out patch actions, each given as one delimited action string: posting an XML document to
 * a web resource whose address comes from the install's config, replacing or inserting a line in a
 * file, and running a stylesheet from the patch jar over an XML file. Each action method splits
 * its string with _sDeliminator, reads the fixed leading tokens command, platform, database and
 * reportError, then its own tokens, and turns any exception into a false result plus a message
 * passed to appendPatchErrorMsg. The fields are shared state: every parse overwrites reportError,
 * and _sFalconHome, _sPatchJar, _sLanguageTag and the root-switch fields are read as they stand
 * when an action runs.
 */
package com.cymelia.xcm.falcon.patch.silent;

import com.cymelia.docushare.util.JDOMUtil;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.client.AuthCache;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.jdom.Document;
import org.jdom.Element;

public class PatchEngineImpl
{
	/**
	 * Separator used to split every action string into positional tokens.
	 */
	private String _sDeliminator = ":";
	/**
	 * Language tag compared with the site's locale_default when a line-replace action asks to run
	 * only for the default locale; null or empty turns that check off.
	 */
	private String _sLanguageTag = null;
	/**
	 * Path of the patch jar that doApplyXSLT opens to find the stylesheet entry named in the
	 * action.
	 */
	private String _sPatchJar = null;
	/**
	 * Install root; amber.xml and amber.properties are read from its config subfolder.
	 */
	private String _sFalconHome = null;
	/**
	 * When _bSwitchFalconRoot is true, doApplyXSLT passes the XML path through parseFalconRoot
	 * with _sCurrentFalconRoot and _sTargetFalconRoot; both roots start at FALCON_ROOT.
	 */
	private String _sTargetFalconRoot = FalconPatchConstants.FALCON_ROOT;
	private String _sCurrentFalconRoot = FalconPatchConstants.FALCON_ROOT;
	private boolean _bSwitchFalconRoot = false;
	/**
	 * Error-reporting mode from the fourth action token, shared by all actions so the most recent
	 * parse wins; an empty or unreadable token sets "errorcontinue".
	 */
	private String reportError = "errorcontinue";
	private Logger logger = Logger.getLogger(PatchEngineImpl.class.getName());

	/**
	 * Ignores the action and always returns false.
	 */
	private boolean doGet(String sAction)
	{
		return false;
	}

	/**
	 * Expects command:platform:database:reportError:resource:document and posts the document as
	 * the XML body to a URL built from amber.xml. Unlike the other actions it does no platform or
	 * database check. It returns true only when the server answers 200 to 204, and false on any
	 * other status or exception.
	 */
	private boolean doPost(String sAction)
	{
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
			Document doc = JDOMUtil.jdomParse(propertyFile);
			Element root = doc.getRootElement();
			// Each matching child overwrites its value, so a repeated element keeps its last text;
			// if scheme or host is missing it stays null, and a missing root or port stays empty.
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


			// After command, platform and database, the reportError token is read inside its own
			// try so a failure there falls back to "errorcontinue"; the resource and document
			// tokens that follow are required, and an exception from them reaches the outer catch.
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

				// The host key is taken from the parsed URL so it matches the request target when
				// the auth cache is consulted.
				HttpHost webServerHttpHost =
					new HttpHost(url.getHost(), url.getPort(), url.getProtocol());

				// Create AuthCache instance
				AuthCache authCache = new BasicAuthCache();
				// Generate BASIC scheme object and add it to the local
				// auth cache
				BasicScheme basicAuth = new BasicScheme();
				// With a Basic scheme already cached for this host, HttpClient sends credentials
				// on the first request instead of waiting for a 401 challenge.
				authCache.put(webServerHttpHost, basicAuth);

				HttpPost httpPost = new HttpPost(sUrl);

				// The document token is sent unchanged as the body, typed application/xml.
				HttpEntity httpEntity = new StringEntity(sDoc, ContentType.APPLICATION_XML);
				
				httpPost.setEntity(httpEntity);
				// Locale is the defaultLocale element from amber.xml, or "en" if that element is
				// absent.
				httpPost.setHeader("Accept-Language",locale);
				
				// 300000 ms is five minutes, used for both the connect timeout and the socket read
				// timeout.
				RequestConfig reqConfig =
                            RequestConfig.custom()
                                    .setSocketTimeout(
                                            300000)
                                    .setConnectTimeout(
                                            300000)
                                    .build();

				HttpClientContext context = HttpClientContext.create();
				// The credentials come from getCredentialsProvider; the auth cache only decides
				// that Basic is used up front.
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
					// A 204 reply carries no body, so only other statuses have their body logged.
					if( statusCode != HttpStatus.SC_NO_CONTENT )
					{
						bResult = true;
						logger.log(Level.INFO, "############# Response: \n" + EntityUtils.toString(responseEntity) );
					}else{
						System.out.println("############## Response body is empty");
					}	
					EntityUtils.consume(responseEntity);
               
					// Success is only the 200–204 range, so a 302 redirect or a 500 both give
					// false.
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
					// Rethrowing sends the failure to the outer catch, which records it with the
					// full action text through appendPatchErrorMsg.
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


	/**
	 * Expects command:platform:database:reportError:file:testString:replaceFrom:line followed by
	 * optional tokens for match mode, placement, frequency, first-only, keep-exact, extra regex,
	 * expected result and run-if-default-locale. Because tokens are positional, setting a later
	 * option needs the earlier ones present, possibly empty. It expands the values, applies the
	 * platform, database and locale gates, then returns the result of replaceLineToFile.
	 */
	private boolean doReplaceLineToFile(String sAction)
	{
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
				// The four tokens from file to line are required; an exception while reading them
				// reaches the outer catch and the action fails.
				sFile = st.nextToken();
				sTestString = st.nextToken();
				sReplaceFrom = st.nextToken();
				sLine = st.nextToken();
				//The token after line is not mandatory, but if it is provided, the value should be always "contains"
				try
				{
					// Only "contains", in any case, switches to substring matching; an empty or
					// any other value keeps exact matching.
					String sMatch = st.nextToken();
					// Any value other than "contains" keeps exact matching.
					if (sMatch != null && sMatch.equalsIgnoreCase("contains"))
					{
						bExactMatch = false;
					}
				}
				catch (Exception e)
				{
				}

				try
				{
					// "before" gives -1, "after" gives 1 and any other value gives 0;
					// replaceLineToFile decides what each position means.
					String sPlacement = st.nextToken();
					if (sPlacement != null)
					{
						if (sPlacement.equalsIgnoreCase("before"))
						{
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
					// Only "all" clears bOnce; any other value leaves one occurrence as the
					// default.
					String sFrequency = st.nextToken();
					if (sFrequency != null)
					{
						if (sFrequency.equalsIgnoreCase("all"))
						{
							bOnce = false;//replace every occurrence of the target line with the new line
						}
					}
				}
				catch (Exception e)
				{
				}

				try
				{
					// This token works the other way round from the frequency token: any value
					// except "all", including an empty one, sets bOnlyReplaceFirst, so "first"
					// gives true and "all" gives false, while a missing token leaves it false.
					String sPlacement = st.nextToken();
					if (sPlacement != null)
					{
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
					// "exact" is passed to expandCommandLine for the test string, replaceFrom,
					// line and regex, but the file path is always expanded with the one-argument
					// form.
					String sKeepExactly = st.nextToken();
					if( sKeepExactly != null )
					{
						if( sKeepExactly.equalsIgnoreCase("exact"))
						{
							bKeepExactly = true;
						}
					}
				}
				catch( Exception e ){}
				try
				{
					// An empty regex token becomes null, which means no extra regex is passed on.
					sExtraRegex = st.nextToken();
					if( sExtraRegex.equals(""))
					{
						sExtraRegex = null;
					}
				}
				catch( Exception e ){ sExtraRegex = null;}
				try
				{
					// Only "false" changes the expected result; it is handed to replaceLineToFile
					// with the other options.
					String sExpectedResult = st.nextToken();
					if( sExpectedResult != null )
					{
						if( sExpectedResult.equalsIgnoreCase("false"))
						{
							bExpectedResult = false;
						}
					}
				}
				catch( Exception e ){}
				try
				{
					// An empty or missing token means the locale gate is off.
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

				// If the platform or database check fails, bResult keeps its initial true, so a
				// skipped action counts as success.
				if (verifyPlatform(sPlatform))
				{
					logMessage("PatchEngineImpl.doReplaceLineToFile: passed platform check");
					if (verifyDatabase(sDatabase))
					{
						logMessage("PatchEngineImpl.doReplaceLineToFile: passed database check");
						// The locale gate runs only when the flag is "true" and a language tag is
						// set. It reads locale_default from amber.properties and falls back to
						// "en" on an exception or an empty value. On a mismatch it returns true
						// without touching the file, so tag "fr" against default "en" skips the
						// edit.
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
								if( sStieDefaultLocale.equalsIgnoreCase( _sLanguageTag ) == false )
								{
									logMessage("PatchEngineImpl.doEditPropertyFile: sStieDefaultLocale="+sStieDefaultLocale+" _sLanguageTag="+_sLanguageTag+" NOT match, skip run the doEditPropertyFile command." );
									bResult = true;
									return bResult;
								}
							}
						}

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
							// The error message names the expanded file, so a failure can be
							// traced after variable expansion.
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
			// Reached when a required token is missing or any step throws; the action text is
			// recorded and false is returned.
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

	/**
	 * Expects command:platform:database:reportError:xml:xsl, where xml is a file path and xsl is
	 * an entry name inside the patch jar. The stylesheet output goes to a ".hld" file beside the
	 * XML, the original is deleted and the output renamed over it, and the owner and group are
	 * then updated. A missing XML file returns false without any message passed to
	 * appendPatchErrorMsg.
	 */
	private boolean doApplyXSLT(String sAction)
	{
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

		// Holds the jar entry's time; ZipEntry.getTime returns -1 when the entry has no time.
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
					// Both paths are expanded, but only the XML path is switched to the target
					// root, because the XSL value stays a jar entry name.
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
						if (xmlFile.exists() == false)
						{
							logMessage("PatchEngineImpl.doApplyXSLT sXML     = >"
								+ sXML
								+ " doesn't exists<");
							return false;
						}
						jfPatchJar = new JarFile(_sPatchJar);

						// The name must match the entry path inside the jar exactly, for example
						// "xsl/fix.xsl"; no expansion or root switch applies beyond
						// expandCommandLine.
						zeJarFile = jfPatchJar.getEntry(sXSL);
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

							// For /srv/config/a.xml the transform writes /srv/config/a.xml.hld, so
							// the original is never truncated while it is being read as input.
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
							// If the transform throws, the original XML is left in place and the
							// inner catch records the failure.
							trans.transform(xmlSource, new StreamResult(outXmlFile));
							
							xmlSource = null;
							xsltSource = null;
							trans = null;
							transFact = null;
							System.gc();
							mySleep(250);

							// The result of delete is not checked; if the original remains,
							// renameTo can fail on platforms that will not rename over an existing
							// file, and that failure is reported below.
							xmlFile.delete();

							mySleep(250);
							boolean renameResult = outXmlFile.renameTo(new File(sXML));
							mySleep(250);
							
							// On a failed rename the transformed content stays in the ".hld" file.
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
						// The stream is closed before its jar on every path out of the inner try,
						// including the early return for a missing XML file.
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

}
