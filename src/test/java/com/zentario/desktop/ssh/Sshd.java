package com.zentario.desktop.ssh;

import com.zentario.desktop.api.client.ssh.AuthMethod;
import com.zentario.desktop.api.vo.TransEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

/**
 * Debian's OpenSSH server on a free loopback port, with its own host key and config in a temp
 * folder, and a test user (created when missing) who logs in with a password or an OpenSSH key.
 */
public class Sshd implements AutoCloseable {
	public static final String USER = "h12ssh";
	public static final String PASSWORD = "Pw-h12ssh-1";

	public final Path dir;
	public final int port;
	public final String privateKey;
	private final Process process;

	public static boolean available() {
		return new File("/usr/sbin/sshd").canExecute() && "root".equals(System.getProperty("user.name"));
	}

	public Sshd() throws Exception {
		this("");
	}

	/** With sshd_config lines that come first, and so win over the defaults. */
	public Sshd(String first) throws Exception {
		run("sh", "-c", "id " + USER + " >/dev/null 2>&1 || useradd -m -s /bin/bash " + USER + "; echo '" + USER + ":"
				+ PASSWORD + "' | chpasswd; mkdir -p /run/sshd");
		dir = Files.createTempDirectory("h12sshd", PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwxr-xr-x")));
		run("ssh-keygen", "-q", "-t", "ecdsa", "-N", "", "-f", dir + "/host");
		run("ssh-keygen", "-q", "-t", "rsa", "-b", "2048", "-N", "", "-f", dir + "/id");
		Files.copy(dir.resolve("id.pub"), dir.resolve("authorized_keys"));
		privateKey = new String(Files.readAllBytes(dir.resolve("id")), StandardCharsets.UTF_8);
		port = freePort();
		String cfg = first + "Port " + port + "\nListenAddress 127.0.0.1\nHostKey " + dir + "/host\nPidFile " + dir + "/pid\n"
				+ "AuthorizedKeysFile " + dir + "/authorized_keys\nStrictModes no\nUsePAM no\nPasswordAuthentication yes\n"
				+ "KbdInteractiveAuthentication no\nMaxAuthTries 10\nPubkeyAcceptedAlgorithms +ssh-rsa\nSubsystem sftp internal-sftp\n";
		Files.write(dir.resolve("sshd_config"), cfg.getBytes(StandardCharsets.UTF_8));
		process = new ProcessBuilder("/usr/sbin/sshd", "-f", dir + "/sshd_config", "-D", "-e")
				.redirectErrorStream(true).redirectOutput(dir.resolve("log").toFile()).start();
		waitForPort(port);
	}

	public TransEnvironment env() {
		TransEnvironment env = new TransEnvironment();
		env.setHost("127.0.0.1");
		env.setPort(port);
		env.setUserName(USER);
		env.setPassword(PASSWORD);
		env.setAuthType(AuthMethod.PASSWORD.getId());
		env.setCharset("UTF-8");
		env.setSessionId(7);
		return env;
	}

	public static void run(String... cmd) throws IOException, InterruptedException {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		p.getInputStream().readAllBytes();
		if (p.waitFor() != 0) {
			throw new IOException("failed: " + String.join(" ", cmd));
		}
	}

	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	public static void waitForPort(int port) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				Thread.sleep(50);
			}
		}
	}

	@Override
	public void close() throws IOException {
		process.destroy();
		run0("rm", "-rf", dir.toString());
	}

	private static void run0(String... cmd) {
		try {
			run(cmd);
		} catch (Exception e) {
			// left for the OS to clean
		}
	}
}
