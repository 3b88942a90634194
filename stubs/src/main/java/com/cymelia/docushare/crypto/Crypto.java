package com.cymelia.docushare.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the Falcon server's Crypto, which can't be had here: AES/CBC with a fixed
 * installer key, the random IV put before the cipher text.
 */
public class Crypto {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	private static final SecretKeySpec KEY = new SecretKeySpec(
			"FalconInstaller!".getBytes(StandardCharsets.US_ASCII), "AES");

	private static final int IV_LENGTH = 16;

	/**
	 * @param data the bytes to encrypt
	 * @return the IV followed by the encrypted bytes
	 */
	public byte[] encrypt(byte[] data) throws GeneralSecurityException {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, KEY, new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(data);
		byte[] result = new byte[IV_LENGTH + encrypted.length];
		System.arraycopy(iv, 0, result, 0, IV_LENGTH);
		System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
		return result;
	}

	/**
	 * @param data bytes made by {@link #encrypt(byte[])}
	 * @return the original bytes
	 */
	public byte[] decrypt(byte[] data) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, KEY, new IvParameterSpec(data, 0, IV_LENGTH));
		return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
	}
}
