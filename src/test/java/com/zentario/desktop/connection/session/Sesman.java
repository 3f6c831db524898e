package com.zentario.desktop.connection.session;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Debian's xrdp-sesman with settings of its own (xrdp finds it on the port of
 * /etc/xrdp/sesman.ini), for logins through xrdp.ini's first backend (Xorg with xorgxrdp) as the
 * Unix user that .ci/run creates. The session's window manager lives as long as its script does,
 * so close() deletes the script to end the session, then stops sesman. Needs root, for sesman and
 * runuser.
 */
public class Sesman implements AutoCloseable {
	public static final String USER = "xrdpuser", PASSWORD = "Xrdp-Pass1", SESMAN = "/usr/sbin/xrdp-sesman";
	private final Path dir, wm, log;
	private final Process process;
	private String display;

	public static boolean available() {
		return XrdpServer.isInstalled() && new File(SESMAN).canExecute() && new File("/home/" + USER).isDirectory()
				&& "root".equals(System.getProperty("user.name"));
	}

	public Sesman() throws Exception {
		dir = Files.createTempDirectory("sesman");
		Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwxr-xr-x"));
		wm = dir.resolve("wm.sh");
		Files.write(wm, "#!/bin/sh\nwhile [ -e \"$0\" ]; do sleep 0.2; done\n".getBytes(StandardCharsets.US_ASCII));
		Files.setPosixFilePermissions(wm, PosixFilePermissions.fromString("rwxr-xr-x"));
		log = dir.resolve("sesman.log");
		String ini = new String(Files.readAllBytes(Paths.get("/etc/xrdp/sesman.ini")), StandardCharsets.UTF_8)
				.replaceAll("(?m)^LogFile=.*$", "LogFile=" + log)
				.replaceAll("(?m)^EnableSyslog=.*$", "EnableSyslog=false")
				.replaceAll("(?m)^EnableUserWindowManager=.*$", "EnableUserWindowManager=false")
				.replaceAll("(?m)^DefaultWindowManager=.*$", "DefaultWindowManager=" + wm);
		Files.write(dir.resolve("sesman.ini"), ini.getBytes(StandardCharsets.UTF_8));
		process = new ProcessBuilder(SESMAN, "-n", "-c", dir.resolve("sesman.ini").toString())
				.redirectErrorStream(true).redirectOutput(dir.resolve("out.log").toFile()).start();
	}

	/** The display of the user's session, once sesman has started it (null if not within 10 s). */
	public String display() throws Exception {
		Pattern started = Pattern.compile("Session started successfully for user " + USER + " on display (\\d+)");
		for (int i = 0; i < 100 && display == null; i++) {
			Matcher m = started.matcher(new String(Files.readAllBytes(log), StandardCharsets.UTF_8));
			display = m.find() ? m.group(1) : null;
			Thread.sleep(display == null ? 100 : 0);
		}
		return display;
	}

	/** Runs the command as the session's user and gives its output. */
	public static String runAsUser(String... command) throws Exception {
		List<String> line = new ArrayList<>(Arrays.asList("runuser", "-u", USER, "--", "timeout", "10"));
		line.addAll(Arrays.asList(command));
		Process p = new ProcessBuilder(line).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		return out;
	}

	/** The window manager ends, sesman ends the session (X server, chansrv), then sesman goes. */
	@Override
	public void close() throws Exception {
		Files.delete(wm);
		for (int i = 0; i < 100 && display != null && new File("/tmp/.X11-unix/X" + display).exists(); i++) {
			Thread.sleep(100);
		}
		process.destroy();
		process.waitFor();
		for (File f : dir.toFile().listFiles()) {
			f.delete();
		}
		dir.toFile().delete();
	}
}
