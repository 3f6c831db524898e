package com.zentario.desktop.ssh.terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.soldazo.socks.Socks5Config;
import com.soldazo.socks.Socks5Server;
import com.zentario.desktop.api.client.Client;
import com.zentario.desktop.api.client.ssh.AuthMethod;
import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.vo.AuditInfo;
import com.zentario.desktop.api.vo.AuditRuleVo;
import com.zentario.desktop.api.vo.TransEnvironment;
import com.zentario.desktop.command.DisconnectCommand;
import com.zentario.desktop.command.FullBufferCommand;
import com.zentario.desktop.command.StringCommand;
import com.zentario.desktop.ssh.Sshd;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import com.google.gson.Gson;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class SshTerminalClientTest {
	static Sshd sshd;

	@BeforeAll
	static void start() throws Exception {
		assumeTrue(Sshd.available(), "needs root and openssh-server");
		sshd = new Sshd();
	}

	@AfterAll
	static void stop() throws IOException {
		if (sshd != null) {
			sshd.close();
		}
	}

	/** Types a command and returns the text drawn until expected shows up (or 15 s pass). */
	public static String typeAndRead(Client client, String line, String expected) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!client.isConnected() && System.currentTimeMillis() < end) {
			drain(client, new StringBuilder(), 100);
		}
		StringBuilder drawn = new StringBuilder();
		drain(client, drawn, 1200);
		client.sendStrWithKeyboard(line + "\n");
		while (!drawn.toString().contains(expected) && System.currentTimeMillis() < end) {
			drain(client, drawn, 200);
		}
		return drawn.toString();
	}

	static void drain(Client client, StringBuilder drawn, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			Command c = client.nextInstruction(true);
			if (c instanceof StringCommand) {
				drawn.append(((StringCommand) c).getText()).append('\n');
			} else if (c instanceof DisconnectCommand) {
				drawn.append("<disconnect>\n");
			}
		}
	}

	/** The texts of a full-buffer command's entries. */
	static String text(FullBufferCommand cmd) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(cmd.getDataBuffer(), 0, cmd.getDataLen()));
		in.skipBytes(2 + 1 + 2 + 4 + 1 + 4);
		StringBuilder sb = new StringBuilder();
		while (in.available() > 0) {
			in.skipBytes(8);
			sb.append(in.readUTF()).append('\n');
		}
		return sb.toString();
	}

	@Test
	void passwordLoginRunsCommandAndDrawsTheScreen() throws Exception {
		SshTerminalClient client = new SshTerminalClient(sshd.env(), 80, 24);
		client.connect();
		try {
			assertTrue(typeAndRead(client, "echo zen$((6*7))", "zen42").contains("zen42"));
			assertTrue(text(client.loadFullBuffer(0)).contains("zen42"));
			assertTrue(client.loadScreenShot().getWidth() > 0);
		} finally {
			client.disconnect(false);
		}
	}

	@Test
	void openSshKeyLoginThroughSocks5WithPassword() throws Exception {
		Socks5Config config = new Socks5Config();
		config.setBindAddress("127.0.0.1");
		config.setBindPort(Sshd.freePort());
		config.setUsername("proxyuser");
		config.setPassword("proxypass");
		Socks5Server socks = new Socks5Server(config);
		socks.start();
		TransEnvironment env = sshd.env();
		env.setAuthType(AuthMethod.PRIVATEKEY.getId());
		env.setPrivateKey(sshd.privateKey);
		env.setProxyHost("127.0.0.1");
		env.setProxyPort(config.getBindPort());
		env.setProxyUserName("proxyuser");
		env.setProxyPassword("proxypass");
		SshTerminalClient client = new SshTerminalClient(env, 80, 24);
		client.connect();
		try {
			assertTrue(typeAndRead(client, "echo key$((6*7))", "key42").contains("key42"));
		} finally {
			client.disconnect(false);
			socks.stop();
		}
	}

	@Test
	void wrongPasswordGivesAuthError() throws Exception {
		TransEnvironment env = sshd.env();
		env.setPassword("wrong");
		SshTerminalClient client = new SshTerminalClient(env, 80, 24);
		client.connect();
		Command c = null;
		long end = System.currentTimeMillis() + 20000;
		while (!(c instanceof DisconnectCommand) && System.currentTimeMillis() < end) {
			c = client.nextInstruction(true);
		}
		assertTrue(c instanceof DisconnectCommand);
		// the client queues the disconnect just before it records the message
		for (int i = 0; i < 40 && (client.getErrorMsg() == null || client.getErrorMsg().isEmpty()); i++) {
			Thread.sleep(50);
		}
		assertEquals("[106]用户名或密码（key）错误，验证失败！", client.getErrorMsg());
		// the refused password is not sent again
		assertEquals(1, Files.readString(sshd.dir.resolve("log")).split("Failed password").length - 1);
	}

	static AuditRuleVo rule(int id, String glob, int action) {
		return new Gson().fromJson("{id:" + id + ",type:2,cmd:'" + glob + "',action:" + action + "}", AuditRuleVo.class);
	}

	@Test
	void auditRefusesWarnsAndDisconnectsOnEnter() throws Exception {
		AuditInfo audit = new AuditInfo();
		audit.setMode(AuditInfo.BLACK_MODE);
		audit.setRuleList(Arrays.asList(rule(1, "rm *", AuditInfo.REFUSE_ACTION), rule(2, "touch *", AuditInfo.WARN_ACTION),
				rule(3, "reboot*", AuditInfo.EXIT_ACTION)));
		TransEnvironment env = sshd.env();
		env.setAuditInfo(audit);
		SshTerminalClient client = new SshTerminalClient(env, 80, 24);
		client.connect();
		String marker = "/tmp/h12audit" + System.nanoTime();
		try {
			assertTrue(typeAndRead(client, "rm -rf /tmp/x", "拒绝执行").contains("拒绝执行"));
			assertTrue(typeAndRead(client, "touch " + marker, "[y/n]").contains("[y/n]"));
			typeAndRead(client, "y", "$ ");
			assertTrue(Files.exists(Paths.get(marker)));
			String drawn = typeAndRead(client, "reboot now", "<disconnect>");
			assertTrue(drawn.contains("强制中断") && drawn.contains("<disconnect>"));
		} finally {
			Files.deleteIfExists(Paths.get(marker));
			client.disconnect(false);
		}
	}
}
