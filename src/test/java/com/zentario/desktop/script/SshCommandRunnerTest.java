package com.zentario.desktop.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.exception.ZentarioException;
import com.zentario.desktop.api.vo.TransEnvironment;
import com.zentario.desktop.command.MessageCommand;
import com.zentario.desktop.ssh.Sshd;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SshCommandRunnerTest {

	@Test
	void uploadsAndRunsScriptReportingOutputAndExit() throws Exception {
		assumeTrue(Sshd.available(), "needs root and openssh-server");
		try (Sshd sshd = new Sshd()) {
			TransEnvironment env = sshd.env();
			env.setCommand("echo out$((6*7))\necho err >&2\nexit 3");
			env.setCommandLanguage("shell");
			env.setParameter("");
			env.setMaxExecuteSeconds(30);
			SshCommandRunner runner = new SshCommandRunner(env);
			runner.connect();
			List<String> messages = messagesUntilExit(runner);
			runner.disconnect(false);
			assertEquals("E3", messages.get(messages.size() - 1));
			assertEquals(true, messages.contains("P0out42"));
			// with a pty the script's stderr comes on the same stream
			assertEquals(true, messages.contains("P0err") || messages.contains("P1err"));
		}
	}

	@Test
	void runsPerlScriptWithoutTty() throws Exception {
		assumeTrue(Sshd.available(), "needs root and openssh-server");
		try (Sshd sshd = new Sshd()) {
			TransEnvironment env = sshd.env();
			env.setCommand("print \"out\", 6*7, \"\\n\";");
			env.setCommandLanguage("perl");
			env.setTty(false);
			SshCommandRunner runner = new SshCommandRunner(env);
			runner.connect();
			List<String> messages = messagesUntilExit(runner);
			runner.disconnect(false);
			assertEquals(List.of("P0out42", "E0"), messages);
		}
	}

	@Test
	void wrongPasswordIsSentOnceAndGivesAuthError() throws Exception {
		assumeTrue(Sshd.available(), "needs root and openssh-server");
		try (Sshd sshd = new Sshd()) {
			TransEnvironment env = sshd.env();
			env.setPassword("wrong");
			SshCommandRunner runner = new SshCommandRunner(env);
			assertThrows(ZentarioException.class, runner::connect);
			assertEquals("[106]用户名或密码（key）错误，验证失败！", runner.getErrorMsg());
			assertEquals(1, Files.readString(sshd.dir.resolve("log")).split("Failed password").length - 1);
		}
	}

	/** The runner's messages up to its exit message ("E<status>"), for at most 20 s. */
	private static List<String> messagesUntilExit(SshCommandRunner runner) throws Exception {
		List<String> messages = new ArrayList<>();
		long end = System.currentTimeMillis() + 20000;
		while (messages.stream().noneMatch(m -> m.startsWith("E")) && System.currentTimeMillis() < end) {
			Command c = runner.nextInstruction(true);
			if (c instanceof MessageCommand) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(c.getDataBuffer(), 0, c.getDataLen()));
				in.skipBytes(3);
				messages.add(in.readUTF());
			}
		}
		return messages;
	}
}
