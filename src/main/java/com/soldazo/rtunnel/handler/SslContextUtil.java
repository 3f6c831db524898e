package com.soldazo.rtunnel.handler;

import com.soldazo.cloudsoft.agent.AgentProperties;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * TLS context of the rtunnel server, with the key and certificate of the keystore (PKCS12 or JKS)
 * named by the settings sslKeyStore and sslKeyStorePassword.
 */
public class SslContextUtil {

	private static SSLContext serverContext;
	private static String serverKeyStore;

	private SslContextUtil() {
	}

	public static synchronized SSLContext serverContext() {
		String path = AgentProperties.getInstance().requireString("sslKeyStore");
		if (serverContext == null || !path.equals(serverKeyStore)) {
			char[] password = AgentProperties.getInstance().getAsString("sslKeyStorePassword", "").toCharArray();
			try (InputStream in = Files.newInputStream(Paths.get(path))) {
				KeyStore ks = KeyStore.getInstance(path.endsWith(".jks") ? "JKS" : "PKCS12");
				ks.load(in, password);
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(ks, password);
				SSLContext ctx = SSLContext.getInstance("TLS");
				ctx.init(kmf.getKeyManagers(), null, null);
				serverContext = ctx;
				serverKeyStore = path;
			} catch (Exception e) {
				throw new IllegalStateException("can't create the server SSLContext from " + path, e);
			}
		}
		return serverContext;
	}
}
