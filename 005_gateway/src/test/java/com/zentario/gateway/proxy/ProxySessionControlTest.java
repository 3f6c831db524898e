package com.zentario.gateway.proxy;

import com.zentario.desktop.ssh.Sshd;
import com.zentario.gateway.GatewayProcess;
import com.zentario.gateway.StandInConsole;

import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The management server's control of the proxy's sessions, sent from the stand-in's console to
 * the proxy started as the README says: a script run on an SSH target reports its end, and a
 * running one is listed and closed.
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
		}
	}
}
