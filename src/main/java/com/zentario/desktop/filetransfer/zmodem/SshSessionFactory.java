/*
 * Opens connected JSch SSH sessions by password or private key. openSession dispatches on
 * AuthMethod to one of two builders, which both set a 30-second keepalive, zlib-or-none
 * compression in each direction, the caller's UserInfo and optional proxy, then connect with a
 * 20-second timeout; they differ in socket timeout and identity setup. isAuthFailure lets callers
 * tell authentication failures from other connection errors.
 */
package com.zentario.desktop.filetransfer.zmodem;

import com.zentario.desktop.api.client.ssh.AuthMethod;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.OPENSSHUtil;
import com.jcraft.jsch.Proxy;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;

import java.util.Properties;

public class SshSessionFactory {
	static {
		// JSch.setConfig is static, so these values apply to every JSch session in the process,
		// not only those made here.
		JSch.setConfig("max_input_buffer_size", "512");
		JSch.setConfig("StrictHostKeyChecking", "no");
	}
	
	private SshSessionFactory() {}

	public static Session openSession(String username, String password, String privateKeyPath, String host, int port, UserInfo ui, Proxy proxy, AuthMethod authMethod) throws JSchException {
		Session session = null;
		try {
			// Any AuthMethod other than these two throws an unchecked RuntimeException rather than
			// JSchException.
			if(authMethod == AuthMethod.PRIVATEKEY){
				session = openKeySession(username, password, privateKeyPath, host, port, ui, proxy);
			}else if(authMethod == AuthMethod.PASSWORD){
				session =  openPasswordSession(username, password, host, port, ui, proxy);
			}else{
				throw new RuntimeException("unsupported auth method");
			}
			// A null session is turned into a JSchException, so callers only ever receive a
			// connected session or an exception.
			if(session != null){
				return session;
			}else{
				throw new JSchException("The JSch service is not available");
			}
		} catch (JSchException ex) {
			throw ex;
		}
	}
		
	private static Session openPasswordSession(String username, String password, String host, int port, UserInfo ui, Proxy proxy) throws JSchException {
		Session session = null;
		try {
			JSch jSch = new JSch();
			session = jSch.getSession(username, host, port);
			session.setServerAliveInterval(30000);
			// Keepalives go every 30000 ms, and a count limit of Integer.MAX_VALUE means
			// unanswered keepalives practically never end the session.
			session.setServerAliveCountMax(Integer.MAX_VALUE);
			session.setUserInfo(ui);
			Properties config = new Properties(); 
			// Listing zlib before none prefers compression but still accepts a peer without it.
			config.put("compression.s2c", "zlib,none");
			config.put("compression.c2s", "zlib,none");
			session.setConfig(config); 
			// This 60000 ms socket timeout applies after connecting and is separate from the 20000
			// ms connect timeout below.
			int timeout = 60000;
			session.setTimeout(timeout);
			if (proxy != null) {
				session.setProxy(proxy);
			}
			session.connect(20000);
		} catch (JSchException ex) {
			throw ex;
		}
		return session;
	}
	
	private static Session openKeySession(String username, String privateKeyPath, String passphrase, String host, int port, UserInfo ui, Proxy proxy) throws JSchException {
		Session session = null;
		try {
			JSch jsch = new JSch();
			// The key text itself comes in privateKeyPath. OpenSSH's own key format is converted to
			// one JSch reads, without a passphrase.
			String key = privateKeyPath;
			if (key.contains("BEGIN OPENSSH PRIVATE KEY")) {
				key = OPENSSHUtil.convertOPENSSHV1(key, passphrase);
				passphrase = null;
			}
			// After conversion passphrase is null, so the identity named "key" is added with no
			// passphrase bytes and no public key.
			jsch.addIdentity("key", key.getBytes(), null, passphrase == null ? null : passphrase.getBytes());
			session = jsch.getSession(username, host, port);
			session.setServerAliveInterval(30000);
			session.setServerAliveCountMax(Integer.MAX_VALUE);
			session.setUserInfo(ui);
			Properties config = new Properties();
			config.put("compression.s2c", "zlib,none");
			config.put("compression.c2s", "zlib,none");
			session.setConfig(config);
			// Key sessions use a 20000 ms socket timeout, shorter than the 60000 ms used for
			// password sessions.
			int timeout = 20000;
			session.setTimeout(timeout);
			if (proxy != null) {
				session.setProxy(proxy);
			}
			session.connect(20000);
		} catch (JSchException ex) {
			throw ex;
		}
		return session;
	}

	/**
	 * Matches only the exact messages "Auth fail" and "Auth cancel"; any other wording returns
	 * false.
	 */
	public static boolean isAuthFailure(JSchException ex) {
		return ex.getMessage().equals("Auth fail") || 
				ex.getMessage().equals("Auth cancel");
	}
}
