/*
 * Works out which login scheme an HTTP endpoint accepts for a given user and password. getAuthType
 * first tries HTTP Basic authentication and, only if that does not return 200, tries a form login.
 * It reports BASIC, FORM or UNKNOWN. Each probe builds its own Apache HttpClient, closes it in a
 * finally block and logs its steps to the shared static logger. Exceptions from either probe are
 * logged and rethrown, so an exception in the Basic probe means the form probe never runs.
 */
package com.cymelia.xcm.falcon.installer.util;

import com.google.inject.Inject;
import com.cymelia.xcm.falcon.installer.config.LDAPConfig;

import java.net.URI;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Utility class for Authentication
 * 
 */
public class AuthenticationUtil {

	/**
	 * Static and shared by all calls. Every method logs through it, so it must be set before any
	 * of them runs.
	 */
	@Inject
	private static Logger logger;
	
	/**
	 * Example: a Basic GET that returns 401 followed by a form POST that returns 200 gives FORM.
	 * If both return non-200 codes, the result stays UNKNOWN.
	 */
	public static LDAPConfig.AuthType getAuthType(String url, String user, String password) throws Exception {
		LDAPConfig.AuthType result = LDAPConfig.AuthType.UNKNOWN;
		try {
			boolean success = authBasic(url, user, password);
			if (success) {
				result = LDAPConfig.AuthType.BASIC;
			}
			else {
				success = authForms(url, user, password);
				if (success) {
					result = LDAPConfig.AuthType.FORM;
				}
			}
		}
		catch (Exception e) {
			logger.log(Level.WARNING,"Caught exception " + e.getMessage());
			throw e;
		}
		return result;
	}
	
	//Check if Basic Authentication succeeds with the given credentials
	private static boolean authBasic(String url, String user, String password) throws Exception {
		// 300000 ms for each of socket read and connect.
		boolean result = false;		
		// Establish request timeout to 5 minutes and connect timeout to 5 minutes 
		RequestConfig reqConfig = RequestConfig.custom()		
									.setSocketTimeout(300000).setConnectTimeout(300000).build();		
		CredentialsProvider credsProvider = new BasicCredentialsProvider();
		// AuthScope.ANY offers the credentials to any host or realm that challenges, so the client
		// answers a 401 challenge on its own.
		credsProvider.setCredentials(AuthScope.ANY,
            new UsernamePasswordCredentials(user, password));
		CloseableHttpClient httpClient = HttpClients.custom()
		        .setDefaultCredentialsProvider(credsProvider)
		        .setDefaultRequestConfig(reqConfig)
		        .build();
		logger.log(Level.INFO,"-------------------------------------START-------------------------------------");
		try {			  
			HttpGet httpget = new HttpGet(url);
			logger.log(Level.INFO,"Executing request " + httpget.getRequestLine());
		      
			CloseableHttpResponse response = httpClient.execute(httpget, HttpClientContext.create());
			try {
				logger.log(Level.INFO,"Statusline: " + response.getStatusLine());
				// Reading the body into a string also consumes it before response.close.
				logger.log(Level.INFO,"Response: " + EntityUtils.toString(response.getEntity()));
				
				StatusLine sl = response.getStatusLine();
				// Only 200 counts as success; 401, 403, 404 and every other code give false.
				switch (sl.getStatusCode()) {
					case HttpStatus.SC_OK:
 						result = true;
						break;
					case HttpStatus.SC_UNAUTHORIZED:
						result = false;
						break;
					case HttpStatus.SC_FORBIDDEN:
						result = false;
						break;
					case HttpStatus.SC_NOT_FOUND:
						result = false;
						break;
					default:
						result = false;
				} 
			} 
			finally {
				response.close();
			}  
		}
		catch (Exception e) {
			logger.log(Level.WARNING,"Caught exception " + e.getMessage());
			throw e;
		}
		finally {
			// Closed in finally whether the request succeeded or threw.
			httpClient.close();  
		}
		logger.log(Level.INFO,"Basic authentication - Result : " + result);
		logger.log(Level.INFO,"--------------------------------------END--------------------------------------");
		return result;
   	}

	//Check if Form-based Authentication succeeds with the given credentials
	private static boolean authForms(String url, String user, String password) throws Exception {
		boolean result = false;
		// Both requests share this cookie store, so cookies set by the first GET are sent with the
		// login POST.
		BasicCookieStore cookieStore = new BasicCookieStore();
		CloseableHttpClient httpclient = HttpClients.custom()
				.setDefaultCookieStore(cookieStore)
				.build();
		logger.log(Level.INFO,"-------------------------------------START-------------------------------------");
		try {
			HttpGet httpget = new HttpGet(url);
		    // The first request fetches the page only to collect cookies; its body is discarded.
		    CloseableHttpResponse response1 = httpclient.execute(httpget);
		    try {
		        HttpEntity entity = response1.getEntity();
		
		        logger.log(Level.INFO,"Login form get: " + response1.getStatusLine());
		        // Consuming the entity finishes this response before the POST reuses the same
		        // client.
		        EntityUtils.consume(entity);
		
		        logger.log(Level.INFO,"Initial set of cookies:");
		        List<Cookie> cookies = cookieStore.getCookies();
		        if (cookies.isEmpty()) {
		        	logger.log(Level.INFO,"None");
		        } else {
		            for (int i = 0; i < cookies.size(); i++) {
		            	logger.log(Level.INFO,"- " + cookies.get(i).toString());
		            }
		        }
		    } finally {
		        response1.close();
		    }
		
		    // Posts the user and password as form fields to the same URL, with the method, mime
		    // type and body fields set to fixed values.
		    HttpUriRequest login = RequestBuilder.post()
		            .setUri(new URI(url))
		            .addParameter("httpd_username", user)
		            .addParameter("httpd_password", password)
		            .addParameter("httpd_method", "GET")
		            .addParameter("httpd_mimetype", "application/x-www-form-urlencoded")
		            .addParameter("httpd_body", "")
		            .build();
		    // Sent with any cookies gathered by the GET above.
		    CloseableHttpResponse response2 = httpclient.execute(login);
		    try {
		        HttpEntity entity = response2.getEntity();
		
		        logger.log(Level.INFO,"Login form get: " + response2.getStatusLine());
		        EntityUtils.consume(entity);
		
		        logger.log(Level.INFO,"Post logon cookies:");
		        List<Cookie> cookies = cookieStore.getCookies();
		        if (cookies.isEmpty()) {
		        	logger.log(Level.INFO,"None");
		        } 
		        else {
		            for (int i = 0; i < cookies.size(); i++) {
		            	logger.log(Level.INFO,"- " + cookies.get(i).toString());
		            }
		        }
		   
				StatusLine sl = response2.getStatusLine();
				// As in the Basic probe, only a 200 reply to the POST counts as success; a
				// redirect or any other status gives false.
				switch (sl.getStatusCode()) {
					case HttpStatus.SC_OK:
 						result = true;
						break;
					case HttpStatus.SC_UNAUTHORIZED:
						result = false;
						break;
					case HttpStatus.SC_FORBIDDEN:
						result = false;
						break;
					case HttpStatus.SC_NOT_FOUND:
						result = false;
						break;
					default:
						result = false;
				} 
   					     
   		}
		catch (Exception e) {
			// Logged at INFO here, unlike the WARNING used in the Basic probe, then rethrown to
			// getAuthType.
			logger.log(Level.INFO,"Caught exception " + e.getMessage());
			throw e;
		}
   		finally {
   			response2.close();  
   		}
   	}
	finally {
    	// Runs even when a request throws, so the client is closed on every path.
    	httpclient.close();
   	}

	// Reached only when neither request threw.
	logger.log(Level.INFO,"Form-based authentication - Result : " + result);
	logger.log(Level.INFO,"--------------------------------------END--------------------------------------");
	return result;
    }	
}
