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
import com.zentario.desktop.connection.session.Sesman;
import com.zentario.desktop.connection.session.XrdpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A session logged in through xrdp-sesman as the Unix user that .ci/run creates: clipboard text
 * both ways through cliprdr, and a storage on the local file system redirected as a drive through
 * rdpdr, both seen from inside the session (xclip, and the FUSE mount of xrdp-chansrv). A cloud
 * session disk as the drive is followed from the proxy's start in ProxySessionDiskTest.
 */
class RdpSessionSesmanTest {
	static final String USER = Sesman.USER;

	@TempDir
	Path share;

	@Test
	void clipboardBothWaysAndDriveInLoggedInSession() throws Exception {
		assumeTrue(Sesman.available() && new File("/usr/bin/xclip").canExecute(), "needs root, xrdp-sesman, xclip and the user " + USER);
		try (Sesman sesman = new Sesman(); XrdpServer xrdp = new XrdpServer("negotiate")) {
			Files.write(share.resolve("hello.txt"), "hello drive".getBytes(StandardCharsets.US_ASCII));
			DataStorageInfo storage = new DataStorageInfo();
			storage.setBasePath(share.toString());
			storage.setAllCapacity(1L << 30);

			List<Command> sent = new CopyOnWriteArrayList<>();
			RdpSession session = RdpSessionXrdpTest.session(xrdp.port, 1, Sesman.PASSWORD, new AtomicInteger(), sent::add);
			session.setUsername(USER);
			session.getTransEnvironment().setUserName(USER);
			session.getTransEnvironment().setMyStorageInfo(storage);
			session.getChannelList().add(new ClipboardRedirectChannel(session, 15));
			session.getChannelList().add(new RdpdrChannel(session));
			try {
				assertTrue(session.connect());
				RdpSessionXrdpTest.awaitActivation(session);
				String display = sesman.display();
				assertNotNull(display, "no session from sesman");
				String[] x = { "env", "DISPLAY=:" + display, "XAUTHORITY=/home/" + USER + "/.Xauthority", "xclip", "-selection", "clipboard" };

				// the drive: a file of the storage read in the session, one written there lands in the storage
				String drive = "/home/" + USER + "/thinclient_drives/DISK/";
				String read = "";
				for (int i = 0; i < 50 && !read.equals("hello drive"); i++) {
					Thread.sleep(100);
					read = Sesman.runAsUser("cat", drive + "hello.txt");
				}
				assertEquals("hello drive", read);
				Sesman.runAsUser("sh", "-c", "echo back > " + drive + "back.txt");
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
					pasted = Sesman.runAsUser(paste.toArray(new String[0]));
				}
				assertEquals("from the client", pasted);
			} finally {
				session.disconnect();
			}
		}
	}
}
