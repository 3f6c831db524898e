package com.zentario.gateway.upgrade;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentario.common.gateway.FileInfo;
import com.zentario.common.gateway.VersionInfo;
import com.zentario.gateway.Env;
import com.zentario.gateway.lifecycle.GatewayContext;
import com.zentario.standin.manager.ManagerStandIn;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class UpgradeDownloaderTest {
	@TempDir
	Path served;

	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static FileInfo file(String name) {
		FileInfo info = new FileInfo();
		info.setName(name);
		return info;
	}

	@Test
	void downloadsCheckedFilesFromEndpointsInTurnAndPurgesOldOnes() throws Exception {
		if (System.getProperty("cloudGateway.home") == null) {
			System.setProperty("cloudGateway.home", Files.createTempDirectory("gwhome").toString());
		}
		File downloads = Env.getRelative("downloads");
		downloads.mkdirs();
		File old = new File(downloads, "old.bin");
		File fresh = new File(downloads, "fresh.bin");
		Files.write(old.toPath(), new byte[1]);
		Files.write(fresh.toPath(), new byte[1]);
		assertTrue(old.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2)));

		byte[] good = "good upgrade".getBytes();
		Files.write(served.resolve("good.bin"), good);
		Files.write(served.resolve("bad.bin"), "bad upgrade".getBytes());
		Files.writeString(served.resolve("bad.bin.md5sum"), "0123456789abcdef0123456789abcdef");
		ManagerStandIn standIn = new ManagerStandIn(freePort(), served.toFile());
		standIn.start();

		AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
		ctx.registerBean("eventExecutor", ScheduledThreadPoolExecutor.class, 1);
		ctx.registerBean(GatewayContext.class, () -> new GatewayContext() {
			public boolean isSaas() {
				return false;
			}

			public Map<String, String> getDefaultHeaders() {
				return Collections.emptyMap();
			}
		});
		ctx.registerBean(DefaultUpgradeService.class);
		ctx.registerBean(AbstractUpgradeDownloader.class);
		try {
			ctx.refresh();
			UpgradeService upgradeService = ctx.getBean(UpgradeService.class);
			UpgradeDownloader downloader = ctx.getBean(UpgradeDownloader.class);
			String dead = "127.0.0.1:" + freePort();
			downloader.setEndpoints(Arrays.asList(dead, standIn.getEndpoint()));

			// the given endpoint is down: the others are tried in turn
			VersionInfo version = new VersionInfo();
			version.setUpdateJar(file("good.bin"));
			upgradeService.upgrade("http://" + dead, version, false, 0);
			assertArrayEquals(good, Files.readAllBytes(new File(downloads, "good.bin").toPath()));

			// a file whose md5sum does not match is refused
			assertFalse(downloader.download("http://" + standIn.getEndpoint() + "/downloads/cloudGateway", file("bad.bin"),
					new File(downloads, "bad.bin"), null));
			assertFalse(new File(downloads, "bad.bin").exists());
			// also when an older file of its name is there: that one stays, and the refused one is not counted
			FileInfo wrong = file("good.bin");
			wrong.setChecksum("0123456789abcdef0123456789abcdef");
			assertEquals(0, downloader.download("http://" + standIn.getEndpoint() + "/downloads/cloudGateway", Collections.singleton(wrong), null));
			assertArrayEquals(good, Files.readAllBytes(new File(downloads, "good.bin").toPath()));

			for (int i = 0; i < 50 && old.exists(); i++) {
				Thread.sleep(100);
			}
			assertFalse(old.exists());
			assertTrue(fresh.exists());
		} finally {
			ctx.getBean(ScheduledThreadPoolExecutor.class).shutdownNow();
			ctx.close();
			standIn.stop();
		}
	}
}
