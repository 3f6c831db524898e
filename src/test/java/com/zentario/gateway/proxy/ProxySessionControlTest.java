package com.zentario.gateway.proxy;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentario.desktop.ssh.Sshd;
import com.zentario.gateway.GatewayProcess;
import com.zentario.gateway.StandInConsole;

import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The management server's control of the proxy's sessions, sent from the stand-in's console to
 * the proxy started as the README says: a script run on an SSH target reports its end, a running
 * one is listed and closed; an answer that comes after the console's wait is printed. A browser's
 * SSH session forwards the target's keyboard-interactive prompt, whose answer comes back from the
 * console (a wrong one, then the repeated prompt's right one), asks the stand-in for command permits and for turning its audit off, and is closed at
 * its heartbeat once ended on the console.
 */
class ProxySessionControlTest {
	@TempDir
	Path home;

	@Test
	void scriptReportsItsEndAndASessionIsClosed() throws Exception {
		Assumptions.assumeTrue(Sshd.available(), "needs root and openssh-server");
		try (Sshd sshd = new Sshd(); StandInConsole standIn = new StandInConsole(home.toFile(), Collections.emptyList());
				GatewayProcess proxy = standIn.startProxy(home)) {
			String shell = "/proxy/session/executeShell {\"protocol\":\"SSH\",\"host\":\"127.0.0.1\",\"port\":" + sshd.port + ",\"userName\":\""
					+ Sshd.USER + "\",\"password\":\"" + Sshd.PASSWORD + "\",\"authType\":0,";
			standIn.type(shell + "\"sessionId\":41,\"command\":\"echo hi\"}");
			standIn.await("event shellStatus \\{[^\\n]*\"sessionId\":41,\"status\":10");

			standIn.type(shell + "\"sessionId\":42,\"command\":\"sleep 60\",\"maxExecuteSeconds\":90}");
			standIn.type("/proxy/session/list");
			standIn.await("sessionIds=\\[42\\]");
			standIn.type("/proxy/session/close {\"sessionIds\":[42]}");
			standIn.await("event closed \\{[^\\n]*\"sessionId\":42");
			standIn.type("/proxy/session/list");
			standIn.await("sessionIds=\\[\\]");

			Files.createDirectories(home.resolve("downloads"));
			Files.write(home.resolve("downloads/big.bin"), new byte[14000]);
			standIn.type("/upgrade {\"endpoint\":\"http://127.0.0.1:" + standIn.port
					+ "\",\"versionInfo\":{\"patchFile\":{\"name\":\"big.bin\"}},\"needUpgrade\":false,\"limit\":1}");
			standIn.await("success=true, __reqPath__=/upgrade");
		}
	}

	@Test
	void permitsAuditAndKeyboardInteractiveOfABrowserSession() throws Exception {
		Assumptions.assumeTrue(Sshd.available(), "needs root and openssh-server");
		int wsPort = GatewayProcess.freePort();
		try (Sshd sshd = new Sshd("UsePAM yes\nPasswordAuthentication no\nKbdInteractiveAuthentication yes\n");
				StandInConsole standIn = new StandInConsole(home.toFile(), Collections.emptyList());
				GatewayProcess proxy = standIn.startProxy(home, "-Dproxy.websocket.port=" + wsPort)) {
			// the password is not taken: the target's prompt is answered from the console
			standIn.type("session SSH 127.0.0.1 " + sshd.port + " " + Sshd.USER + " wrong {\"auditInfo\":{\"mode\":0,\"ruleList\":"
					+ "[{\"id\":9,\"type\":3,\"cmd\":\"echo zen-$((6*7))\",\"action\":2}]}}");
			String[] session = standIn.await("session (\\d+ token \\S+)").split(" token ");
			WebSocket[] ws = new WebSocket[1];
			BlockingQueue<byte[]> frames = DesktopWebSocketServerTest.connect(wsPort, "?desk=SSH&suKey=" + session[1], ws);
			String answer = "/proxy/session/promptResponse {\"sessionId\":" + session[0] + ",\"response\":\"";
			standIn.await("event keyboardInteractive .*\"prompt\":\"Password: \"");
			// a wrong answer: the target asks again, 60 s after it, and the session waits for that
			standIn.type(answer + "wrong\"}");
			standIn.await("event keyboardInteractive .*\"prompt\":\"Password: \"", 75);
			standIn.type(answer + Sshd.PASSWORD + "\"}");
			assertTrue(DesktopWebSocketServerTest.readUntil(frames, "$ ").contains("$ "), proxy.output());

			// a permit granted by its code, one refused on the console
			ws[0].sendText("s,echo zen-$((6*7))\n", true).get();
			ws[0].sendText("s," + standIn.await("permit \\d+ asked .*, code (\\d+)") + "\n", true).get();
			assertTrue(DesktopWebSocketServerTest.readUntil(frames, "zen-42").contains("zen-42"), proxy.output());
			ws[0].sendText("s,echo zen-$((6*7))\n", true).get();
			standIn.type("permit " + standIn.await("permit (\\d+) asked") + " no");
			assertTrue(DesktopWebSocketServerTest.readUntil(frames, "审核拒绝").contains("审核拒绝"), proxy.output());

			// the audit is turned off only once the console allows it
			ws[0].sendText("o,audit,false", true).get();
			standIn.await("canRun BAN_CMD_AUDIT for user 0: false");
			standIn.type("allow BAN_CMD_AUDIT yes");
			ws[0].sendText("o,audit,false", true).get();
			standIn.await("canRun BAN_CMD_AUDIT for user 0: true");
			ws[0].sendText("s,echo zen-$((6*7))\n", true).get();
			assertTrue(DesktopWebSocketServerTest.readUntil(frames, "zen-42").contains("zen-42"), proxy.output());

			// ended on the console: closed at its next heartbeat (every 30 s)
			standIn.type("end " + session[0]);
			// a heartbeat printed before this line was answered normal
			standIn.await("session " + session[0] + " ends at its next heartbeat");
			standIn.await("event heartbeat \\{[^\\n]*\"sessionId\":" + session[0], 65);
			standIn.await("event closed \\{[^\\n]*\"sessionId\":" + session[0]);
		}
	}
}
