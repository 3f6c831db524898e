package com.soldazo.cloudsoft.agent.common.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * IPv4 address text and subnet masks.
 */
public class IPAddressUtil {

	/**
	 * The four bytes of a dotted IPv4 address such as 192.168.1.2, or null when the text is not
	 * one.
	 */
	public static byte[] textToNumericFormatV4(String src) {
		if (src == null) {
			return null;
		}
		String[] parts = src.split("\\.", -1);
		if (parts.length != 4) {
			return null;
		}
		byte[] res = new byte[4];
		for (int i = 0; i < 4; i++) {
			String part = parts[i];
			if (part.isEmpty() || part.length() > 3) {
				return null;
			}
			int val = 0;
			for (int j = 0; j < part.length(); j++) {
				char c = part.charAt(j);
				if (c < '0' || c > '9') {
					return null;
				}
				val = val * 10 + (c - '0');
			}
			if (val > 255) {
				return null;
			}
			res[i] = (byte) val;
		}
		return res;
	}

	public static boolean isIPv4LiteralAddress(String src) {
		return textToNumericFormatV4(src) != null;
	}

	/**
	 * The IPv4 mask of a network prefix length, e.g. 24 gives 255.255.255.0.
	 */
	public static InetAddress getIPv4LocalNetMask(InetAddress ip, short netPrefix) {
		int mask = netPrefix <= 0 ? 0 : 0xFFFFFFFF << (32 - Math.min(netPrefix, 32));
		byte[] bytes = { (byte) (mask >>> 24), (byte) (mask >>> 16), (byte) (mask >>> 8), (byte) mask };
		try {
			return InetAddress.getByAddress(bytes);
		} catch (UnknownHostException e) {
			return null;
		}
	}
}
