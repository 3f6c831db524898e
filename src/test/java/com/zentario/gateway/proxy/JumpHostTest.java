package com.zentario.gateway.proxy;

import com.zentario.desktop.ssh.Sshd;
import com.zentario.desktop.ssh.SshJumpServerTest.Screen;
import com.zentario.gateway.GatewayProcess;
import com.zentario.gateway.StandInConsole;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ChannelShell;
import org.apache.sshd.client.session.ClientSession;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The proxy's SSH jump host with the stand-in's portal user typed on its console: the menu shows
 * each host's protocol; picking a non-SSH host shows the stand-in's refusal in the text UI, which
 * stays usable; the SSH host picked asks for the two-factor code the stand-in printed and for a
 * login approval granted on its console, then opens its shell, which outlives the proxy's 5-s
 * session check.
 */
class JumpHostTest {
	@TempDir
	Path home;

	@Test
	void refusedHostThenShellOfPickedHost() throws Exception {
		Assumptions.assumeTrue(Sshd.available(), "needs root and openssh-server");
		int sshPort = GatewayProcess.freePort();
		try (Sshd sshd = new Sshd(); StandInConsole standIn = new StandInConsole(home.toFile(), Collections.emptyList());
				GatewayProcess proxy = standIn.startProxy(home, "-Dproxy.ssh.port=" + sshPort);
				SshClient client = SshClient.setUpDefaultClient()) {
			standIn.type("user alice pw-a +tfa +approve web=ssh://" + Sshd.USER + ":" + Sshd.PASSWORD + "@127.0.0.1:" + sshd.port + " desk=rdp://127.0.0.1:1");
			standIn.await("user alice added");
			proxy.awaitOutput("SSH jump host listening");
			client.start();
			ClientSession session = client.connect("alice", "127.0.0.1", sshPort).verify(10, TimeUnit.SECONDS).getSession();
			session.addPasswordIdentity("pw-a");
			session.auth().verify(10, TimeUnit.SECONDS);
			ChannelShell shell = session.createShellChannel();
			shell.setPtyColumns(120);
			PipedOutputStream keys = new PipedOutputStream();
			shell.setIn(new PipedInputStream(keys));
			Screen screen = new Screen();
			shell.setOut(screen);
			shell.open().verify(10, TimeUnit.SECONDS);

			screen.waitFor("stand-in#RDP");
			type(keys, "\u001b[B\r");
			screen.waitFor("desk is not an SSH host");
			type(keys, "\r");
			Thread.sleep(1000);
			type(keys, "\u001b[A\r");
			// the code sent (resend button, after the method box: up from either box the window
			// may focus first), typed in the code box, confirmed
			screen.waitFor("双因子认证");
			Thread.sleep(1000);
			type(keys, "\u001b[A\t\r");
			String code = standIn.await("tfa code (\\d+)");
			type(keys, "\t\t" + code + "\t\r");
			standIn.await("tfa check for user \\d+: right");
			screen.waitFor("登录申请");
			type(keys, "disk repair\t\r");
			standIn.type("approve " + standIn.await("approve (\\d+) asked") + " yes");
			screen.waitFor("$ ");
			Thread.sleep(6000);
			type(keys, "echo jump-$((6*7))\r");
			screen.waitFor("jump-42");
		}
	}

	/** A session token's login: the remote sz reaches the local rz, and the file comes up as history. */
	@Test
	void zmodemDownloadReportsItsFile() throws Exception {
		Assumptions.assumeTrue(Sshd.available() && new File("/usr/bin/rz").canExecute(), "needs root, openssh-server and lrzsz");
		int sshPort = GatewayProcess.freePort();
		Path file = Files.createTempFile("zm", ".bin", PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-r--r--")));
		byte[] content = new byte[20000];
		new Random().nextBytes(content);
		Files.write(file, content);
		try (Sshd sshd = new Sshd(); StandInConsole standIn = new StandInConsole(home.toFile(), Collections.emptyList());
				GatewayProcess proxy = standIn.startProxy(home, "-Dproxy.ssh.port=" + sshPort);
				SshClient client = SshClient.setUpDefaultClient()) {
			standIn.type("session SSH 127.0.0.1 " + sshd.port + " " + Sshd.USER + " " + Sshd.PASSWORD + " {\"clipboardStatus\":48}");
			String token = standIn.await("session \\d+ token (\\S+)");
			proxy.awaitOutput("SSH jump host listening");
			client.start();
			ClientSession session = client.connect("u", "127.0.0.1", sshPort).verify(10, TimeUnit.SECONDS).getSession();
			session.addPasswordIdentity(token);
			session.auth().verify(10, TimeUnit.SECONDS);
			ChannelShell shell = session.createShellChannel();
			PipedOutputStream keys = new PipedOutputStream();
			shell.setIn(new PipedInputStream(keys));
			Screen screen = new Screen();
			Process[] rz = new Process[1];
			shell.setOut(new OutputStream() {
				@Override
				public void write(int b) throws IOException {
					write(new byte[] {(byte) b}, 0, 1);
				}

				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					OutputStream to = rz[0] != null ? rz[0].getOutputStream() : screen;
					to.write(b, off, len);
					to.flush();
				}
			});
			shell.open().verify(10, TimeUnit.SECONDS);
			screen.waitFor("$ ");
			type(keys, "sz -b " + file + "\r");
			screen.waitFor("**\u0018B");
			rz[0] = new ProcessBuilder("rz", "-b", "-y").directory(home.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
			rz[0].getInputStream().transferTo(keys);
			assertEquals(0, rz[0].waitFor());
			assertArrayEquals(content, Files.readAllBytes(home.resolve(file.getFileName())));
			standIn.await("event fileHis .*DOWNLOAD");
		} finally {
			Files.delete(file);
		}
	}

	private static void type(PipedOutputStream keys, String text) throws Exception {
		keys.write(text.getBytes(StandardCharsets.UTF_8));
		keys.flush();
	}
}
