package com.zentario.gateway.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.zentario.desktop.connection.session.Sesman;
import com.zentario.desktop.connection.session.XrdpServer;
import com.zentario.gateway.GatewayProcess;
import com.zentario.gateway.StandInConsole;

import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A browser's RDP session, logged in through xrdp-sesman, whose environment names a cloud session
 * disk: the proxy and the stand-in started as the README says, the cloud store a local folder
 * (zentario.cloudstorage.localRoot). The drive in the session shows the store's files, and a file
 * copied into it lands in the store.
 */
class ProxySessionDiskTest {
	@TempDir
	Path home;

	@Test
	void fileCopiedIntoTheDriveLandsInTheCloudStore() throws Exception {
		Assumptions.assumeTrue(Sesman.available(), "needs root, xrdp-sesman and the user " + Sesman.USER);
		int wsPort = GatewayProcess.freePort();
		Path disk = Files.createDirectories(home.resolve("cloud/session-disks/d1"));
		Files.writeString(disk.resolve("in.txt"), "from the store");
		try (Sesman sesman = new Sesman(); XrdpServer xrdp = new XrdpServer("negotiate");
				StandInConsole standIn = new StandInConsole(home.toFile(), Collections.emptyList());
				GatewayProcess proxy = standIn.startProxy(home, "-Dproxy.websocket.port=" + wsPort,
						"-Dzentario.cloudstorage.localRoot=" + home.resolve("cloud"))) {
			standIn.type("session RDP 127.0.0.1 " + xrdp.port + " " + Sesman.USER + " " + Sesman.PASSWORD + " {\"myStorageInfo\":{\"basePath\":\"d1\","
					+ "\"persistentMethod\":\"MINIO\",\"allCapacity\":1048576},\"diskQuotaMap\":{\"REMAIN_TRAFFIC\":\"1048576\"}}");
			String token = standIn.await("session \\d+ token (\\S+)");
			WebSocket[] ws = new WebSocket[1];
			DesktopWebSocketServerTest.connect(wsPort, "?desk=RDP&suKey=" + token, ws);
			try {
				assertNotNull(sesman.display(), "no session from sesman");
				String drive = "/home/" + Sesman.USER + "/thinclient_drives/DISK/";
				String read = "";
				for (int i = 0; i < 50 && !read.equals("from the store"); i++) {
					Thread.sleep(100);
					read = Sesman.runAsUser("cat", drive + "in.txt");
				}
				assertEquals("from the store", read, proxy.output());
				Sesman.runAsUser("sh", "-c", "echo copied > " + drive + "out.txt");
				Path out = disk.resolve("out.txt");
				String copied = "";
				for (int i = 0; i < 50 && !copied.equals("copied\n"); i++) {
					Thread.sleep(100);
					copied = Files.exists(out) ? Files.readString(out) : "";
				}
				assertEquals("copied\n", copied, proxy.output());
			} finally {
				ws[0].abort();
			}
		}
	}
}
