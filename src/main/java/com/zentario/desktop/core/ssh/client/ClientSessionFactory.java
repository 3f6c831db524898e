package com.zentario.desktop.core.ssh.client;

import com.zentario.desktop.api.client.ssh.AuthMethod;
import com.zentario.desktop.api.vo.TransEnvironment;
import com.zentario.desktop.ssh.ProxyClientSession;
import com.zentario.desktop.util.StringUtils2;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.auth.keyboard.UserInteraction;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.NamedResource;
import org.apache.sshd.common.config.keys.FilePasswordProvider;
import org.apache.sshd.common.util.security.SecurityUtils;

/**
 * Opens authenticated SSH client sessions to a session's target, directly or through the SOCKS5
 * proxy of the environment (ProxyClientSession).
 */
public final class ClientSessionFactory {
	private static final long TIMEOUT_SECONDS = 20;
	private static SshClient directClient;
	private static SshClient proxyClient;

	private ClientSessionFactory() {
	}

	/**
	 * userInfo, when given, answers keyboard-interactive prompts.
	 */
	public static ClientSession create(TransEnvironment env, UserInfo userInfo) throws IOException {
		boolean proxied = !StringUtils2.isBlank(env.getProxyHost()) && env.getProxyPortAsInt() > 0;
		ClientSession session;
		if (proxied) {
			session = client(true).connect(env.getUserName(), env.getProxyHost(), env.getProxyPortAsInt())
					.verify(TIMEOUT_SECONDS, TimeUnit.SECONDS).getSession();
			ProxyClientSession proxySession = (ProxyClientSession) session;
			proxySession.configureProxy(env.getHost(), env.getPort(),
					StringUtils2.firstNonEmpty(new String[] { env.getProxyUserName(), "anyuser" }),
					StringUtils2.firstNonEmpty(new String[] { env.getProxyPassword(), "anypassword" }));
			try {
				proxySession.beginHandshake();
			} catch (Exception e) {
				session.close(true);
				throw new IOException(e.getMessage(), e);
			}
		} else {
			session = client(false).connect(env.getUserName(), env.getHost(), env.getPort())
					.verify(TIMEOUT_SECONDS, TimeUnit.SECONDS).getSession();
		}
		try {
			if (env.getAuthType() == AuthMethod.PASSWORD.getId()) {
				session.addPasswordIdentity(env.getPassword());
			} else {
				for (KeyPair kp : SecurityUtils.loadKeyPairIdentities(session, NamedResource.ofName("key"),
						new ByteArrayInputStream(env.getPrivateKey().getBytes(StandardCharsets.UTF_8)),
						FilePasswordProvider.of(env.getKeyFilePass()))) {
					session.addPublicKeyIdentity(kp);
				}
			}
			if (userInfo instanceof UIKeyboardInteractive) {
				UIKeyboardInteractive ui = (UIKeyboardInteractive) userInfo;
				session.setUserInteraction(new UserInteraction() {
					@Override
					public String[] interactive(ClientSession s, String name, String instruction, String lang,
							String[] prompt, boolean[] echo) {
						return ui.promptKeyboardInteractive("", name, instruction, prompt, echo);
					}

					@Override
					public String getUpdatedPassword(ClientSession s, String prompt, String lang) {
						return null;
					}
				});
			}
			session.auth().verify(TIMEOUT_SECONDS, TimeUnit.SECONDS);
			return session;
		} catch (IOException | GeneralSecurityException | RuntimeException e) {
			session.close(true);
			throw e instanceof IOException ? (IOException) e : new IOException(e.getMessage(), e);
		}
	}

	private static synchronized SshClient client(boolean proxied) {
		SshClient client = proxied ? proxyClient : directClient;
		if (client == null) {
			client = SshClient.setUpDefaultClient();
			if (proxied) {
				client.setSessionFactory(new com.zentario.desktop.filetransfer.zmodem.ClientSessionFactory(client));
				proxyClient = client;
			} else {
				directClient = client;
			}
			client.start();
		}
		return client;
	}
}
