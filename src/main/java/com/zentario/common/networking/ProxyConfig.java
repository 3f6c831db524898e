package com.zentario.common.networking;

import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * An HTTP proxy to reach a server through.
 */
public class ProxyConfig {
	private final String host;
	private final int port;

	public ProxyConfig(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public Proxy getProxy() {
		return new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, port));
	}

	/**
	 * Whether the JVM itself is set to use an HTTP proxy (http.proxyHost).
	 */
	public static boolean isProxyEnabled() {
		String host = System.getProperty("http.proxyHost");
		return host != null && !host.trim().isEmpty();
	}

	@Override
	public String toString() {
		return host + ":" + port;
	}
}
