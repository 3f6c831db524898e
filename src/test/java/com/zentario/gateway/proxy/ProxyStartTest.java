package com.zentario.gateway.proxy;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentario.desktop.ssh.Sshd;
import com.zentario.gateway.GatewayProcess;
import com.zentario.gateway.StandInConsole;

import java.io.ByteArrayOutputStream;
import java.net.http.WebSocket;
import java.nio.file.Path;
import java.util.Collections;
import java.util.EnumSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ChannelExec;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.session.ClientSession;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The proxy identity and the management-server stand-in, each started by its own command as the
 * README says, the stand-in driven through its console: a browser's session to an SSH target with
 * the token the console printed, a command refused by an audit rule on Enter as a key event; an
 * unknown token and a wrong password are refused. A telnet login typed key by key, a keep-alive
 * watcher of that session, and the browser's resize of it.
 */
class ProxyStartTest {
	@TempDir
	Path home;

	@Test
	void browserSessionWithConsoleTokenAndRefusals() throws Exception {
		Assumptions.assumeTrue(Sshd.available(), "needs root and openssh-server");
		int wsPort = GatewayProcess.freePort();
		int sshPort = GatewayProcess.freePort();
		try (Sshd sshd = new Sshd(); StandInConsole standIn = new StandInConsole(home.toFile(), Collections.emptyList());
				GatewayProcess proxy = standIn.startProxy(home, "-Dproxy.websocket.port=" + wsPort, "-Dproxy.ssh.port=" + sshPort)) {
			standIn.type("session SSH 127.0.0.1 " + sshd.port + " " + Sshd.USER + " " + Sshd.PASSWORD
					+ " {\"auditInfo\":{\"mode\":0,\"ruleList\":[{\"id\":1,\"type\":2,\"cmd\":\"rm *\",\"action\":3}]}}");
			String token = standIn.await("session \\d+ token (\\S+)");

			WebSocket[] ws = new WebSocket[1];
			BlockingQueue<byte[]> frames = DesktopWebSocketServerTest.connect(wsPort, "?desk=SSH&suKey=" + token, ws);
			assertTrue(DesktopWebSocketServerTest.readUntil(frames, "$ ").contains("$ "), proxy.output());
			ws[0].sendText("s,echo console$((6*7))\n", true).get();
			assertTrue(DesktopWebSocketServerTest.readUntil(frames, "console42").contains("console42"), proxy.output());
			// Enter as the browser's key event ends the command, which the audit rule refuses
			ws[0].sendText("s,rm -rf /tmp/h26gone", true).get();
			DesktopWebSocketServerTest.readUntil(frames, "h26gone");
			ws[0].sendText("e,401,13,13,0,0,0", true).get();
			assertTrue(DesktopWebSocketServerTest.readUntil(frames, "拒绝执行").contains("拒绝执行"), proxy.output());
			ws[0].abort();

			// an unknown token gets the socket closed, with nothing drawn
			assertNull(DesktopWebSocketServerTest.connect(wsPort, "?desk=SSH&suKey=nope", ws).poll(3, TimeUnit.SECONDS));

			// a wrong password on the jump host is told to the client
			standIn.type("user alice pw-a web=ssh://127.0.0.1:" + sshd.port);
			standIn.await("user alice added");
			try (SshClient client = SshClient.setUpDefaultClient()) {
				client.start();
				ClientSession session = client.connect("alice", "127.0.0.1", sshPort).verify(10, TimeUnit.SECONDS).getSession();
				session.addPasswordIdentity("wrong");
				session.auth().verify(10, TimeUnit.SECONDS);
				try (ChannelExec exec = session.createExecChannel("id")) {
					ByteArrayOutputStream err = new ByteArrayOutputStream();
					exec.setErr(err);
					exec.setOut(new ByteArrayOutputStream());
					exec.open().verify(10, TimeUnit.SECONDS);
					exec.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), 10000L);
					assertTrue(err.toString("UTF-8").contains("user name or password wrong"), err.toString("UTF-8"));
				}
			}
		}
	}

	@Test
	void telnetLoginTypedKeyByKeyAndKeepAliveWatcher() throws Exception {
		int wsPort = GatewayProcess.freePort();
		int port = GatewayProcess.freePort();
		Process telnetd = DesktopWebSocketServerTest.telnetd(home.toFile(), port);
		try (StandInConsole standIn = new StandInConsole(home.toFile(), Collections.emptyList());
				GatewayProcess proxy = standIn.startProxy(home, "-Dproxy.websocket.port=" + wsPort)) {
			standIn.type("session TELNET 127.0.0.1 " + port);
			String query = "?desk=TELNET&suKey=" + standIn.await("session \\d+ token (\\S+)");
			WebSocket[] ws = new WebSocket[1];
			BlockingQueue<byte[]> frames = DesktopWebSocketServerTest.connect(wsPort, query, ws);
			for (String[] step : new String[][] { { "login: ", "tester" }, { "Password: ", "secret" }, { "# ", null } }) {
				assertTrue(DesktopWebSocketServerTest.readUntil(frames, step[0]).contains(step[0]), proxy.output());
				for (char c : step[1] == null ? new char[0] : (step[1] + "\r").toCharArray()) {
					ws[0].sendText("e,401," + (int) Character.toUpperCase(c) + "," + (int) c + ",0,0,0", true).get();
				}
			}
			// a keep-alive watcher sees the terminal; its size option leaves it at its 100 columns
			WebSocket[] watcher = new WebSocket[1];
			assertNotNull(DesktopWebSocketServerTest.connect(wsPort, query + "&type=keepAlive", watcher).poll(10, TimeUnit.SECONDS));
			watcher[0].sendText("o,g,120x40", true).get();
			Thread.sleep(1000);
			ws[0].sendText("s,echo zen$((6*7))\n", true).get();
			String line = "zen42" + " ".repeat(95);
			String seen = DesktopWebSocketServerTest.readUntil(frames, line);
			assertTrue(seen.contains(line) && !seen.contains(line + " "), seen);
			// the browser's resize (telnet's order: columns x rows) reaches the target
			ws[0].sendText("o,g,120x40", true).get();
			ws[0].sendText("s,stty size\n", true).get();
			assertTrue(DesktopWebSocketServerTest.readUntil(frames, "40 120").contains("40 120"), proxy.output());
			ws[0].abort();
		} finally {
			telnetd.destroy();
		}
	}
}
