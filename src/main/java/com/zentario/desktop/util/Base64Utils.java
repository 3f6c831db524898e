/*
 * Thin static wrappers over Commons Codec Base64 that convert between byte arrays and Base64 text,
 * with a separate URL-safe encoding.
 */
package com.zentario.desktop.util;

import org.apache.commons.codec.binary.Base64;

public final class Base64Utils {

	private Base64Utils(){
	}
	
	public static String encodeBase64(byte[] binaryData) {
		return Base64.encodeBase64String(binaryData);
	}

	public static byte[] decodeBase64(String base64String) {
		return Base64.decodeBase64(base64String);
	}
	
	public static String encodeBase64UrlSafe(byte[] binaryData) {
		return Base64.encodeBase64URLSafeString(binaryData);
	}
}
