package com.zentario.common.util;

import java.security.SecureRandom;

/**
 * String helpers used across the parts.
 */
public class StringUtil {

	private static final String LETTERS_DIGITS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

	private static final String[] PASSWORD_GROUPS = { "abcdefghijkmnpqrstuvwxyz", "ABCDEFGHJKLMNPQRSTUVWXYZ",
			"23456789", "!@#$%^&*-_+=" };

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private static final SecureRandom RANDOM = new SecureRandom();

	private StringUtil() {
	}

	/**
	 * True for null and "".
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean notEmpty(String s) {
		return !isEmpty(s);
	}

	/**
	 * True when any of the values is null or "". No value at all gives false.
	 */
	public static boolean isAnyEmpty(String... values) {
		if (values == null) {
			return true;
		}
		for (String v : values) {
			if (isEmpty(v)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isAnyNullOrEmpty(String... values) {
		return isAnyEmpty(values);
	}

	/**
	 * True when s equals one of the values (null matches null).
	 */
	public static boolean in(String s, String... values) {
		if (values != null) {
			for (String v : values) {
				if (equals(s, v)) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	public static boolean startWithIgnoreCase(String s, String prefix) {
		if (s == null || prefix == null || s.length() < prefix.length()) {
			return false;
		}
		return s.regionMatches(true, 0, prefix, 0, prefix.length());
	}

	/**
	 * Joins two path parts with exactly one '/' between them; an empty part gives the other one.
	 * ("a/", "/b") and ("a", "b") both give "a/b".
	 */
	public static String joinPath(String a, String b) {
		if (isEmpty(a)) {
			return b;
		}
		if (isEmpty(b)) {
			return a;
		}
		boolean endSlash = a.endsWith("/");
		boolean startSlash = b.startsWith("/");
		if (endSlash && startSlash) {
			return a + b.substring(1);
		} else if (endSlash || startSlash) {
			return a + b;
		}
		return a + "/" + b;
	}

	/**
	 * The first value that is neither null nor "", else null.
	 */
	public static String getFirstNotEmptyStr(String[] values) {
		if (values != null) {
			for (String v : values) {
				if (notEmpty(v)) {
					return v;
				}
			}
		}
		return null;
	}

	/**
	 * A random string of letters and digits.
	 */
	public static String randomStr(int len) {
		StringBuilder sb = new StringBuilder(len);
		for (int i = 0; i < len; i++) {
			sb.append(LETTERS_DIGITS.charAt(RANDOM.nextInt(LETTERS_DIGITS.length())));
		}
		return sb.toString();
	}

	/**
	 * A random password holding lower and upper case letters, digits and symbols, each group at
	 * least once when len is 4 or more.
	 */
	public static String randomPasswordStr(int len) {
		char[] chars = new char[len];
		String all = String.join("", PASSWORD_GROUPS);
		for (int i = 0; i < len; i++) {
			String group = i < PASSWORD_GROUPS.length ? PASSWORD_GROUPS[i] : all;
			chars[i] = group.charAt(RANDOM.nextInt(group.length()));
		}
		// shuffle so the group characters are not always in front
		for (int i = len - 1; i > 0; i--) {
			int j = RANDOM.nextInt(i + 1);
			char c = chars[i];
			chars[i] = chars[j];
			chars[j] = c;
		}
		return new String(chars);
	}

	/**
	 * The URL of a site: "http(s)://site", with ":port" unless the port is the default of the
	 * scheme or null.
	 */
	public static String getEndpoint(String site, boolean https, Integer port) {
		String scheme = https ? "https://" : "http://";
		if (port == null || (https && port == 443) || (!https && port == 80)) {
			return scheme + site;
		}
		return scheme + site + ":" + port;
	}

	/**
	 * Lower case hex of len bytes of buf from off.
	 */
	public static String bytesToHex(byte[] buf, int off, int len) {
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = off; i < off + len; i++) {
			sb.append(HEX[(buf[i] >> 4) & 0xf]).append(HEX[buf[i] & 0xf]);
		}
		return sb.toString();
	}
}
