package com.zentario.gateway.proxy;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentario.desktop.ssh.Sshd;
import com.zentario.gateway.GatewayProcess;
import com.zentario.gateway.StandInConsole;

import java.io.File;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The proxy identity and the stand-in started as the README says: an SSH session recorded, then
 * played back to a browser from the recording the proxy reported, paused and moved to a time; a
 * missing recording refused with its reason.
 */
class PlaybackTest {
	@TempDir
	Path home;

	@Test
	void recordedSessionPlayedBackPausedAndMoved() throws Exception {
		Assumptions.assumeTrue(Sshd.available(), "needs root and openssh-server");
		int wsPort = GatewayProcess.freePort();
		try (Sshd sshd = new Sshd(); StandInConsole standIn = new StandInConsole(home.toFile(), Collections.emptyList());
				GatewayProcess proxy = standIn.startProxy(home, "-Dproxy.websocket.port=" + wsPort, "-Dproxy.record.dir=" + home.resolve("records"))) {
			standIn.type("session SSH 127.0.0.1 " + sshd.port + " " + Sshd.USER + " " + Sshd.PASSWORD + " {\"recordEnable\":true}");
			WebSocket[] ws = new WebSocket[1];
			BlockingQueue<byte[]> frames = DesktopWebSocketServerTest.connect(wsPort, "?desk=SSH&suKey=" + standIn.await("session \\d+ token (\\S+)"), ws);
			assertTrue(DesktopWebSocketServerTest.readUntil(frames, "$ ").contains("$ "), proxy.output());
			ws[0].sendText("s,echo played$((6*7))\n", true).get();
			assertTrue(DesktopWebSocketServerTest.readUntil(frames, "played42").contains("played42"), proxy.output());
			ws[0].abort();

			// the session no browser watches is closed, which ends the recording with its index
			String record = standIn.await("event recorded .*\"recordFile\":\"([^\"]+)\"");
			assertTrue(new File(record.replace(".cmddata", ".cmdmeta")).isFile(), "no .cmdmeta");
			// a missing recording: the browser is told the reason the session closed with
			standIn.type("session SSH 127.0.0.1 0 {\"recordInfo\":{\"recordFile\":\"" + home.resolve("none.cmddata") + "\"}}");
			String[] refused = standIn.await("session (\\d+ token \\S+)").split(" token ");
			frames = DesktopWebSocketServerTest.connect(wsPort, "?desk=SSH&suKey=" + refused[1], ws);
			String reason = standIn.await("event closed \\{\"msg\":\"([^\"]+)\",\"path\":\"[^\"]+\",\"sessionId\":" + refused[0] + "}");
			assertTrue(DesktopWebSocketServerTest.readUntil(frames, reason).contains(reason), reason);
			standIn.type("session SSH 127.0.0.1 0 {\"recordInfo\":{\"recordFile\":\"" + record + "\"}}");
			frames = DesktopWebSocketServerTest.connect(wsPort, "?desk=SSH&suKey=" + standIn.await("session \\d+ token (\\S+)"), ws);
			assertTrue(DesktopWebSocketServerTest.readUntil(frames, "played42").contains("played42"), proxy.output());
			ws[0].sendText("r,pause", true).get();
			ws[0].sendText("r,time,1000,7", true).get();
			// the answer: a play-info command (id 201, version, time, playing, rate) at 1 s, paused, rate 7
			for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
				byte[] f = frames.poll(200, TimeUnit.MILLISECONDS);
				for (int i = 0; f != null && i + 16 <= f.length; i++) {
					ByteBuffer b = ByteBuffer.wrap(f);
					if (b.getShort(i) == 201 && b.getLong(i + 3) == 1000 && f[i + 11] == 0 && b.getInt(i + 12) == 7) {
						return;
					}
				}
			}
			throw new AssertionError("no play-info answer at 1 s, paused\n" + proxy.output());
		}
	}
}
