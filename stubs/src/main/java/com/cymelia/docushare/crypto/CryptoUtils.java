package com.cymelia.docushare.crypto;

import java.util.HexFormat;

/**
 * Stand-in for the Falcon server's CryptoUtils, which can't be had here: hex text of bytes.
 */
public class CryptoUtils {

	private CryptoUtils() {
	}

	/**
	 * @param bytes the bytes
	 * @return the bytes as lower-case hex digits
	 */
	public static String toHexString(byte[] bytes) {
		return HexFormat.of().formatHex(bytes);
	}

	/**
	 * @param hex text made by {@link #toHexString(byte[])}
	 * @return the bytes
	 */
	public static byte[] fromHexString(String hex) {
		return HexFormat.of().parseHex(hex);
	}
}
