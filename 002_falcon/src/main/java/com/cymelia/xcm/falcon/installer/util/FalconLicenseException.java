/*
 * FalconInstallException subtype for license errors, built from a message key alone.
 */
package com.cymelia.xcm.falcon.installer.util;

public class FalconLicenseException extends FalconInstallException {

	private static final long	serialVersionUID	= 1L;

	public FalconLicenseException(String messageKey) {
		super(messageKey);
	}

}
