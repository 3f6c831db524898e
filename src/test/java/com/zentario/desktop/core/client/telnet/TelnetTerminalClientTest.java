package com.zentario.desktop.core.client.telnet;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.zentario.desktop.api.vo.TransEnvironment;
import com.zentario.desktop.ssh.Sshd;
import com.zentario.desktop.ssh.terminal.SshTerminalClientTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TelnetTerminalClientTest {

	static Map<String, String> param(String key, String value) {
		Map<String, String> m = new HashMap<>();
		m.put("key", key);
		m.put("value", value);
		return m;
	}

	@Test
	void logsInByAnsweringPromptsAndRunsCommand() throws Exception {
		assumeTrue(new File("/bin/busybox").canExecute(), "needs busybox-static (telnetd)");
		Path dir = Files.createTempDirectory("h12telnet");
		// The login program the telnet server starts: asks user and password, then opens a shell.
		Path login = dir.resolve("login");
		Files.write(login, ("#!/bin/sh\nprintf 'login: '; read u; printf 'Password: '; read p\n"
				+ "[ \"$u\" = tester ] && [ \"$p\" = secret ] && exec /bin/sh -i\necho 'Login incorrect'\n")
						.getBytes(StandardCharsets.UTF_8));
		login.toFile().setExecutable(true);
		int port = Sshd.freePort();
		Process server = new ProcessBuilder("/bin/busybox", "telnetd", "-F", "-p", String.valueOf(port), "-b",
				"127.0.0.1", "-l", login.toString()).start();
		try {
			Sshd.waitForPort(port);
			TransEnvironment env = new TransEnvironment();
			env.setHost("127.0.0.1");
			env.setPort(port);
			env.setCharset("UTF-8");
			env.setTelnetParameters((List) Arrays.asList(param("login", "tester"), param("password", "secret")));
			TelnetTerminalClient client = new TelnetTerminalClient(env);
			client.connect();
			try {
				assertTrue(SshTerminalClientTest.typeAndRead(client, "echo tel$((6*7))", "tel42").contains("tel42"));
			} finally {
				client.disconnect(false);
			}
		} finally {
			server.destroy();
			Sshd.run("rm", "-rf", dir.toString());
		}
	}
}
