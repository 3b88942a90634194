/*
 * URI schemes the Tomcat setting can use; TomcatConfig defaults to HTTP.
 */
package com.cymelia.xcm.falcon.installer.config;

public enum URIScheme {
	HTTP,
	HTTPS;
}
