package com.zentario.desktop.connection.session;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Debian's xrdp on a free loopback port with its own copy of /etc/xrdp/xrdp.ini (no sesman needed:
 * the login screen is enough). Absent xrdp, isInstalled() is false and tests skip.
 */
public class XrdpServer implements AutoCloseable {
	private static final Path BINARY = Paths.get("/usr/sbin/xrdp");
	private static final Path CONFIG = Paths.get("/etc/xrdp/xrdp.ini");
	public final int port;
	private final Process process;
	private final Path dir;

	public static boolean isInstalled() {
		return Files.isExecutable(BINARY) && Files.isReadable(CONFIG);
	}

	/**
	 * @param securityLayer negotiate, tls or rdp
	 */
	public XrdpServer(String securityLayer) throws IOException, InterruptedException {
		this(securityLayer, null);
	}

	/**
	 * @param sessions when given, the session sections of the login screen in place of xrdp.ini's
	 */
	public XrdpServer(String securityLayer, String sessions) throws IOException, InterruptedException {
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		dir = Files.createTempDirectory("xrdp");
		String ini = new String(Files.readAllBytes(CONFIG), StandardCharsets.UTF_8)
				.replaceAll("(?m)^fork=.*$", "fork=false")
				.replaceAll("(?m)^security_layer=.*$", "security_layer=" + securityLayer)
				.replaceAll("(?m)^LogFile=.*$", "LogFile=" + dir.resolve("xrdp.log"))
				.replaceAll("(?m)^EnableSyslog=.*$", "EnableSyslog=false");
		if (sessions != null) {
			ini = ini.substring(0, ini.indexOf("\n[Xorg]") + 1) + sessions;
		}
		Path config = dir.resolve("xrdp.ini");
		Files.write(config, ini.getBytes(StandardCharsets.UTF_8));
		process = new ProcessBuilder(BINARY.toString(), "-n", "-p", "tcp://127.0.0.1:" + port, "-c", config.toString())
				.redirectErrorStream(true).redirectOutput(dir.resolve("out.log").toFile()).start();
		for (int i = 0; i < 100; i++) {
			try (Socket probe = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException notYet) {
				Thread.sleep(50);
			}
		}
		close();
		throw new IOException("xrdp did not start on port " + port);
	}

	public String log() throws IOException {
		return new String(Files.readAllBytes(dir.resolve("xrdp.log")), StandardCharsets.UTF_8);
	}

	@Override
	public void close() {
		process.destroy();
		try {
			process.waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		for (File f : dir.toFile().listFiles()) {
			f.delete();
		}
		dir.toFile().delete();
	}
}
