/*
 * Checks that getErrorMessage renders a FalconInstallException's key with its arguments as
 * getMessage would. It covers the key-and-cause, key-and-arguments and key-cause-and-array
 * constructors, and checks that the cause is kept.
 */
package com.cymelia.xcm.falcon.installer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.cymelia.xcm.falcon.installer.ui.ResourceManager;

import java.io.IOException;

import org.junit.Test;

public class FalconInstallExceptionTest {

	private final ResourceManager rm = new ResourceManager();

	@Test
	public void theUserSeesTheTextOfTheKeyWithItsArguments() {
		IOException cause = new IOException();
		FalconInstallException withCause = new FalconInstallException("error.db.connect", cause);
		assertSame(cause, withCause.getCause());
		assertEquals(rm.getMessage("error.db.connect"), rm.getErrorMessage(withCause));
		assertEquals(rm.getMessage("error.service.not.found", "falcon-tomcat"),
				rm.getErrorMessage(new FalconInstallException("error.service.not.found", "falcon-tomcat")));
		assertEquals(rm.getMessage("error.ldap.ssl.cert", "/tmp/cacerts"),
				rm.getErrorMessage(new FalconInstallException("error.ldap.ssl.cert", cause, new Object[] {"/tmp/cacerts"})));
	}
}
