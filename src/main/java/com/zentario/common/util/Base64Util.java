package com.zentario.common.util;

import java.util.Base64;

public class Base64Util {

	private Base64Util() {
	}

	/**
	 * Standard Base64 with padding, no line breaks.
	 */
	public static String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
}
