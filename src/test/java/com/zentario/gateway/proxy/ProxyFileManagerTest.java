package com.zentario.gateway.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentario.desktop.ssh.Sshd;
import com.zentario.gateway.GatewayProcess;
import com.zentario.gateway.StandInConsole;

import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The file manager of a browser's SSH session (SFTP, allowFileTransfer) with a session disk, the
 * proxy and the stand-in started as the README says: the browser makes a folder on the target,
 * uploads a file of the disk to it, lists it and downloads the file back; without the upload scope
 * an upload from cache_temp_&lt;sessionId&gt;/ is refused.
 */
class ProxyFileManagerTest {
	@TempDir
	Path home;

	@Test
	void browserMovesFilesBetweenSessionDiskAndTarget() throws Exception {
		Assumptions.assumeTrue(Sshd.available(), "needs root and openssh-server");
		int wsPort = GatewayProcess.freePort();
		Path disk = Files.createDirectories(home.resolve("cloud/session-disks/d1"));
		Files.writeString(disk.resolve("up.txt"), "from the disk");
		String folder = "/tmp/h26fm" + System.nanoTime();
		try (Sshd sshd = new Sshd(); StandInConsole standIn = new StandInConsole(home.toFile(), Collections.emptyList());
				GatewayProcess proxy = standIn.startProxy(home, "-Dproxy.websocket.port=" + wsPort,
						"-Dzentario.cloudstorage.localRoot=" + home.resolve("cloud"))) {
			standIn.type("session SSH 127.0.0.1 " + sshd.port + " " + Sshd.USER + " " + Sshd.PASSWORD + " {\"allowFileTransfer\":true,"
					+ "\"fileTransScopes\":\"download\",\"myStorageInfo\":{\"basePath\":\"d1\",\"persistentMethod\":\"MINIO\","
					+ "\"allCapacity\":1048576},\"diskQuotaMap\":{\"REMAIN_TRAFFIC\":\"1048576\"}}");
			String[] session = standIn.await("session (\\d+ token \\S+)").split(" token ");
			Files.createDirectories(disk.resolve("cache_temp_" + session[0]));
			Files.writeString(disk.resolve("cache_temp_" + session[0] + "/c.txt"), "cached");
			WebSocket[] ws = new WebSocket[1];
			BlockingQueue<byte[]> frames = DesktopWebSocketServerTest.connect(wsPort, "?desk=SSH&suKey=" + session[1], ws);
			try {
				assertTrue(DesktopWebSocketServerTest.readUntil(frames, "$ ").contains("$ "), proxy.output());
				ws[0].sendText("f,1,[\"mkdir\",\"/tmp\",\"" + folder.substring(5) + "\"]", true).get();
				ws[0].sendText("f,2,[\"put-file-from-disk\",\"" + folder + "\",\"up.txt\"]", true).get();
				assertTrue(DesktopWebSocketServerTest.readUntil(frames, "RESULT").contains("\"success\":true"), proxy.output());
				assertEquals("from the disk", Files.readString(Paths.get(folder, "up.txt")));
				ws[0].sendText("f,3,[\"ls\",\"" + folder + "\"]", true).get();
				assertTrue(DesktopWebSocketServerTest.readUntil(frames, "up.txt").contains("up.txt"), proxy.output());
				ws[0].sendText("f,4,[\"get-file-to-disk\",\"" + folder + "/up.txt\",\"back\"]", true).get();
				assertTrue(DesktopWebSocketServerTest.readUntil(frames, "RESULT").contains("\"success\":true"), proxy.output());
				assertEquals("from the disk", Files.readString(disk.resolve("back/up.txt")));
				ws[0].sendText("f,5,[\"put-file-from-disk\",\"" + folder + "\",\"cache_temp_" + session[0] + "/c.txt\"]", true).get();
				assertTrue(DesktopWebSocketServerTest.readUntil(frames, "禁止").contains("所属策略禁止在web页面上传文件"), proxy.output());
			} finally {
				ws[0].abort();
				Sshd.run("rm", "-rf", folder);
			}
		}
	}
}
