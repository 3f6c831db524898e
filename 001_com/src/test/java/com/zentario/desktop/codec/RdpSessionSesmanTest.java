package com.zentario.desktop.codec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.vo.DataStorageInfo;
import com.zentario.desktop.clipboard.redirect.ClipboardRedirectChannel;
import com.zentario.desktop.clipboard.redirect.RdpdrChannel;
import com.zentario.desktop.command.ClipboardCommand;
import com.zentario.desktop.connection.session.XrdpServer;
import com.zentario.desktop.disk2.LocalFileService;
import com.zentario.files.disk.SessionDisk;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A session logged in through xrdp-sesman (xrdp.ini's first backend: Xorg with xorgxrdp) as the
 * Unix user that .ci/run creates: clipboard text both ways through cliprdr, and the session disk
 * redirected as a drive through rdpdr, both seen from inside the session (xclip, and the FUSE
 * mount of xrdp-chansrv). Needs root, for xrdp-sesman and runuser.
 */
class RdpSessionSesmanTest {
	static final String USER = "xrdpuser", PASSWORD = "Xrdp-Pass1", SESMAN = "/usr/sbin/xrdp-sesman";

	@TempDir
	Path share;

	/** Runs the command as the session's user and gives its output. */
	static String runAsUser(String... command) throws Exception {
		List<String> line = new ArrayList<>(Arrays.asList("runuser", "-u", USER, "--", "timeout", "10"));
		line.addAll(Arrays.asList(command));
		Process p = new ProcessBuilder(line).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		return out;
	}

	@Test
	void clipboardBothWaysAndDriveInLoggedInSession() throws Exception {
		assumeTrue(XrdpServer.isInstalled() && new File(SESMAN).canExecute() && new File("/usr/bin/xclip").canExecute()
				&& new File("/home/" + USER).isDirectory() && "root".equals(System.getProperty("user.name")),
				"needs root, xrdp-sesman, xclip and the user " + USER);
		// sesman's own settings; xrdp finds it on the port of /etc/xrdp/sesman.ini. The session's
		// window manager lives as long as its script does, so deleting it ends the session.
		Path dir = Files.createTempDirectory("sesman");
		Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwxr-xr-x"));
		Path wm = dir.resolve("wm.sh");
		Files.write(wm, "#!/bin/sh\nwhile [ -e \"$0\" ]; do sleep 0.2; done\n".getBytes(StandardCharsets.US_ASCII));
		Files.setPosixFilePermissions(wm, PosixFilePermissions.fromString("rwxr-xr-x"));
		Path log = dir.resolve("sesman.log");
		String ini = new String(Files.readAllBytes(Paths.get("/etc/xrdp/sesman.ini")), StandardCharsets.UTF_8)
				.replaceAll("(?m)^LogFile=.*$", "LogFile=" + log)
				.replaceAll("(?m)^EnableSyslog=.*$", "EnableSyslog=false")
				.replaceAll("(?m)^EnableUserWindowManager=.*$", "EnableUserWindowManager=false")
				.replaceAll("(?m)^DefaultWindowManager=.*$", "DefaultWindowManager=" + wm);
		Files.write(dir.resolve("sesman.ini"), ini.getBytes(StandardCharsets.UTF_8));
		Process sesman = new ProcessBuilder(SESMAN, "-n", "-c", dir.resolve("sesman.ini").toString())
				.redirectErrorStream(true).redirectOutput(dir.resolve("out.log").toFile()).start();
		String display = null;
		try (XrdpServer xrdp = new XrdpServer("negotiate")) {
			Files.write(share.resolve("hello.txt"), "hello drive".getBytes(StandardCharsets.US_ASCII));
			LocalFileService files = new LocalFileService(Collections.singletonMap(SessionDisk.DiskParam.BASE_PATH, share.toString()));
			files.setDiskQuota(SessionDisk.DiskQuota.MAX_CAPACITY, 1L << 30);
			files.setDiskQuota(SessionDisk.DiskQuota.USED_CAPACITY, 0L);
			SessionDisk disk = (SessionDisk) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { SessionDisk.class },
					(proxy, method, args) -> "getCFSService".equals(method.getName()) ? files : null);
			DataStorageInfo storage = new DataStorageInfo();
			storage.setSessionDisk(disk);
			storage.setBasePath(share.toString());

			List<Command> sent = new CopyOnWriteArrayList<>();
			RdpSession session = RdpSessionXrdpTest.session(xrdp.port, 1, PASSWORD, new AtomicInteger(), sent::add);
			session.setUsername(USER);
			session.getTransEnvironment().setUserName(USER);
			session.getTransEnvironment().setMyStorageInfo(storage);
			session.getChannelList().add(new ClipboardRedirectChannel(session, 15));
			session.getChannelList().add(new RdpdrChannel(session));
			try {
				assertTrue(session.connect());
				RdpSessionXrdpTest.awaitActivation(session);
				Pattern started = Pattern.compile("Session started successfully for user " + USER + " on display (\\d+)");
				for (int i = 0; i < 100 && display == null; i++) {
					Thread.sleep(100);
					Matcher m = started.matcher(new String(Files.readAllBytes(log), StandardCharsets.UTF_8));
					display = m.find() ? m.group(1) : null;
				}
				assertNotNull(display, "no session from sesman");
				String[] x = { "env", "DISPLAY=:" + display, "XAUTHORITY=/home/" + USER + "/.Xauthority", "xclip", "-selection", "clipboard" };

				// the drive: a file of the session disk read in the session, one written there lands on the disk
				String drive = "/home/" + USER + "/thinclient_drives/DISK/";
				String read = "";
				for (int i = 0; i < 50 && !read.equals("hello drive"); i++) {
					Thread.sleep(100);
					read = runAsUser("cat", drive + "hello.txt");
				}
				assertEquals("hello drive", read);
				runAsUser("sh", "-c", "echo back > " + drive + "back.txt");
				assertEquals("back\n", new String(Files.readAllBytes(share.resolve("back.txt")), StandardCharsets.US_ASCII));

				// clipboard from the session to the client
				List<String> copy = new ArrayList<>(Arrays.asList("runuser", "-u", USER, "--", "timeout", "10"));
				copy.addAll(Arrays.asList(x));
				copy.addAll(Arrays.asList("-quiet", "-loops", "1"));
				Process xclip = new ProcessBuilder(copy).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
				xclip.getOutputStream().write("from the session".getBytes(StandardCharsets.UTF_8));
				xclip.getOutputStream().close();
				boolean copied = false;
				for (int i = 0; i < 100 && !copied; i++) {
					Thread.sleep(100);
					for (Command c : sent) {
						copied |= c instanceof ClipboardCommand
								&& new String(c.getDataBuffer(), 0, c.getDataLen(), StandardCharsets.UTF_8).contains("from the session");
					}
				}
				assertTrue(copied, "no clipboard text from the session");
				xclip.waitFor(10, TimeUnit.SECONDS);

				// clipboard from the client to the session
				session.pushClipboardText("from the client");
				String pasted = "";
				for (int i = 0; i < 50 && !pasted.equals("from the client"); i++) {
					Thread.sleep(100);
					List<String> paste = new ArrayList<>(Arrays.asList(x));
					paste.add("-o");
					pasted = runAsUser(paste.toArray(new String[0]));
				}
				assertEquals("from the client", pasted);
			} finally {
				session.disconnect();
			}
		} finally {
			// the window manager ends, sesman ends the session (X server, chansrv), then sesman goes
			Files.delete(wm);
			for (int i = 0; i < 100 && display != null && new File("/tmp/.X11-unix/X" + display).exists(); i++) {
				Thread.sleep(100);
			}
			sesman.destroy();
			sesman.waitFor();
			for (File f : dir.toFile().listFiles()) {
				f.delete();
			}
			dir.toFile().delete();
		}
	}
}
