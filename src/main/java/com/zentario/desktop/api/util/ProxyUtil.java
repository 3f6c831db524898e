/*
 * Builds a SOCKS proxy for a host and port, registering credentials JVM-wide when both are given.
 */
package com.zentario.desktop.api.util;

import com.zentario.desktop.auth.PasswordAuthenticator;
import com.zentario.desktop.util.StringUtils2;

import java.net.Authenticator;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.UnknownHostException;

public class ProxyUtil {

	public static Proxy createProxy(String proxyIp, int port, String proxyUsername, String proxyPassword) throws UnknownHostException {
        if(StringUtils2.isEmpty((CharSequence)proxyIp) || port == 0)
        {
            // An empty host or port 0 means no proxy, signalled by null.
            return null;
        }
        if(!StringUtils2.isAnyEmpty(new String[]{proxyUsername, proxyPassword})) {
        	PasswordAuthenticator auth = PasswordAuthenticator.getInstance();
        	// The default authenticator is process-wide; if either credential is empty, any
        	// earlier one stays installed.
        	Authenticator.setDefault(auth);
        	auth.setCredentials(proxyUsername, proxyPassword);
        }
        // getByName resolves the host immediately and throws UnknownHostException if it cannot.
        return new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(InetAddress.getByName(proxyIp), port));
	}
}
