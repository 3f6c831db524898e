package com.zentario.common.util;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

public class HMACUtil {

	/** How far, either way, a signed timestamp may lie from now; this leaves room for clock skew. */
	public static final long MAX_TIMESTAMP_SKEW = 15 * 60 * 1000L;

	private HMACUtil() {
	}

	/**
	 * Lower case hex HmacMD5 of the data's UTF-8 bytes under the key's UTF-8 bytes.
	 */
	public static String md5(String data, String key) {
		try {
			Mac mac = Mac.getInstance("HmacMD5");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacMD5"));
			byte[] out = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
			return StringUtil.bytesToHex(out, 0, out.length);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Whether a signed timestamp (milliseconds, as sent with the signature) lies within MAX_TIMESTAMP_SKEW of now. */
	public static boolean isFreshTimestamp(Object timestamp) {
		try {
			long age = System.currentTimeMillis() - Long.parseLong(String.valueOf(timestamp));
			return age <= MAX_TIMESTAMP_SKEW && age >= -MAX_TIMESTAMP_SKEW;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
