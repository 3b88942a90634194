package com.cymelia.docushare.impl.server;

import com.cymelia.docushare.crypto.Crypto;
import com.cymelia.docushare.crypto.CryptoUtils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

/**
 * Stand-in for the Falcon server's encodeUtility, which can't be had here: encodes a password
 * as the installer encrypts DatabaseProperties.xml elements (hex of {@link Crypto#encrypt(byte[])}).
 */
public class encodeUtility {

	/**
	 * @param text the text to encode
	 * @return the encoded text
	 */
	public String encodeThis(String text) {
		try {
			return CryptoUtils.toHexString(new Crypto().encrypt(text.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
