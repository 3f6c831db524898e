package com.zentario.common.util;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.function.Function;

public class IpUtil {

	/**
	 * Headers a proxy puts the client address in, in the order they are trusted.
	 */
	private static final String[] IP_HEADERS = { "X-Forwarded-For", "X-Real-IP", "Proxy-Client-IP",
			"WL-Proxy-Client-IP" };

	private IpUtil() {
	}

	/**
	 * The IP text of the address (its host name when it is unresolved).
	 */
	public static String getHostIp(InetSocketAddress address) {
		if (address == null) {
			return null;
		}
		InetAddress ip = address.getAddress();
		return ip != null ? ip.getHostAddress() : address.getHostString();
	}

	/**
	 * The client IP named by the proxy headers read through header (the first entry of
	 * X-Forwarded-For), else defaultIp.
	 */
	public static String getRemoteIP(Function<String, String> header, String defaultIp) {
		for (String name : IP_HEADERS) {
			String value = header.apply(name);
			if (value != null) {
				value = value.trim();
				int comma = value.indexOf(',');
				if (comma >= 0) {
					value = value.substring(0, comma).trim();
				}
				if (!value.isEmpty() && !"unknown".equalsIgnoreCase(value)) {
					return value;
				}
			}
		}
		return defaultIp;
	}
}
