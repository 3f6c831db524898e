package com.zentario.desktop.filetransfer.zmodem;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.zentario.desktop.api.vo.DeskFileHisEvent;
import com.zentario.desktop.io.DuplexPipe;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * lrzsz's sz plays the shell that starts a download; its rz plays the user's client behind the
 * controller pipe.
 */
class ZmodemSessionTest {

	static int drain(ZmodemSession session) throws Exception {
		char[] buf = new char[4096];
		int total = 0, n;
		while ((n = session.read2(buf, 0, buf.length)) >= 0) {
			total += n;
		}
		return total;
	}

	@Test
	void downloadIsRelayedAndReportedOrCancelled() throws Exception {
		assumeTrue(new File("/usr/bin/sz").canExecute(), "needs lrzsz");
		Path dir = Files.createTempDirectory("h12zm");
		Path src = Files.createDirectory(dir.resolve("src"));
		Path dst = Files.createDirectory(dir.resolve("dst"));
		byte[] data = new byte[50000];
		new java.util.Random(1).nextBytes(data);
		Files.write(src.resolve("f.bin"), data);
		try {
			Process sz = new ProcessBuilder("sz", "-q", "f.bin").directory(src.toFile()).start();
			Process rz = new ProcessBuilder("rz", "-q").directory(dst.toFile()).start();
			DuplexPipe controller = new DuplexPipe(rz.getOutputStream());
			Thread pump = new Thread(() -> {
				byte[] b = new byte[8192];
				try (InputStream in = rz.getInputStream()) {
					for (int n; (n = in.read(b)) > 0;) {
						controller.write(b, 0, n);
					}
				} catch (Exception e) {
					// rz ended
				}
			});
			pump.start();
			ZmodemSession session = new ZmodemSession(0x20, new CharsetReader(sz.getInputStream(), "UTF-8"),
					sz.getInputStream(), sz.getOutputStream());
			session.setController(controller);
			List<DeskFileHisEvent> events = new CopyOnWriteArrayList<>();
			session.setListener(events::add);
			drain(session);
			assertTrue(rz.waitFor(10, TimeUnit.SECONDS));
			assertArrayEquals(data, Files.readAllBytes(dst.resolve("f.bin")));
			assertEquals(1, events.size());
			assertEquals("DOWNLOAD", events.get(0).getAction());
			assertEquals("f.bin", events.get(0).getName());
			assertEquals(data.length, events.get(0).getSize());

			// Uploads only (0x10): the download is cancelled and sz gives up.
			Process sz2 = new ProcessBuilder("sz", "-q", "f.bin").directory(src.toFile()).start();
			ZmodemSession refused = new ZmodemSession(0x10, new CharsetReader(sz2.getInputStream(), "UTF-8"),
					sz2.getInputStream(), sz2.getOutputStream());
			refused.setController(new DuplexPipe(new java.io.ByteArrayOutputStream()));
			drain(refused);
			assertTrue(sz2.waitFor(10, TimeUnit.SECONDS));
			assertNotEquals(0, sz2.exitValue());
		} finally {
			new ProcessBuilder("rm", "-rf", dir.toString()).start().waitFor();
		}
	}
}
