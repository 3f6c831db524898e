package com.zentario.gateway.app;

import static com.zentario.standin.manager.ManagerStandIn.httpGet;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentario.gateway.GatewayProcess;
import com.zentario.gateway.StandInConsole;
import com.soldazo.rtunnel.server.RTunnelServer;
import com.soldazo.rtunnel.server.ServerConfig;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * A RemoteApp launch opens the tunnel to the transit server, which then reaches the host's SOCKS
 * server (R mode), or the host's forward server listens on the stand-in's forward port (L mode).
 */
class RailTunnelTest {

	@ParameterizedTest
	@ValueSource(strings = { "r", "l" })
	void launchOpensTunnelThroughTransitServer(String mode, @TempDir Path home) throws Exception {
		ServerConfig transitConfig = new ServerConfig();
		transitConfig.setBindAddress("127.0.0.1");
		transitConfig.setPort(GatewayProcess.freePort());
		transitConfig.setWebsocket(true);
		RTunnelServer transit = new RTunnelServer(transitConfig);
		transit.start();
		Files.createDirectories(home.resolve("gw/conf"));
		Files.writeString(home.resolve("gw/conf/agentd.properties"),
				"socksServer_bindAddress=127.0.0.1\ntunnel_mode=" + mode + "\ncloseTunnelWaitTimeout=3000\n");
		int forwardPort = GatewayProcess.freePort();
		try (GatewayProcess gw = new GatewayProcess(home.resolve("gw"), null);
				StandInConsole standIn = new StandInConsole(home.toFile(), Arrays.asList("-Dstandin.transit=http://127.0.0.1:"
						+ transitConfig.getPort(), "-Dstandin.forwardPort=" + ("l".equals(mode) ? forwardPort : 0)), gw.url(""))) {
			standIn.await("gateway host-\\d+ connected \\(appManager\\)");
			standIn.type("rail 3 t3");
			standIn.await("rail session 3 opened");
			assertTrue(httpGet(gw.url("/startRail?sessionId=3&token=t3")).startsWith("200"));
			String proxyPort = standIn.await("event /am/rail/tunnelOpen .*\"proxyPort\":\"(\\d+)\"");

			// R mode: the transit server's forward port reaches the host's SOCKS server (no authentication)
			if ("r".equals(mode)) try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(proxyPort)); ServerSocket target = new ServerSocket(0)) {
				socket.setSoTimeout(5000);
				socket.getOutputStream().write(new byte[] {5, 1, 0});
				InputStream in = socket.getInputStream();
				assertArrayEquals(new byte[] {5, 0}, in.readNBytes(2));
				// all a target sent before it closed arrives, also when read only after the transit server's heartbeat (2 s idle)
				byte[] data = new byte[5 << 20];
				new Random().nextBytes(data);
				socket.getOutputStream().write(new byte[] {5, 1, 0, 1, 127, 0, 0, 1, (byte) (target.getLocalPort() >> 8), (byte) target.getLocalPort()});
				try (Socket s = target.accept()) { s.getOutputStream().write(data); }
				assertEquals(0, in.readNBytes(10)[1]);
				Thread.sleep(5000);
				assertArrayEquals(data, in.readAllBytes());
			}
			// L mode: the host's forward server listens on the port the stand-in handed
			if ("l".equals(mode)) {
				assertEquals(String.valueOf(forwardPort), proxyPort);
				new Socket("127.0.0.1", forwardPort).close();
			}
			// a wrong token is refused
			assertTrue(httpGet(gw.url("/startRail?sessionId=3&token=t4")).contains("invalid token"));

			// the tunnel's close is reported while the gateway stays connected (on the gateway's own stop the report races its disconnect)
			transit.stop();
			standIn.await("event /am/rail/tunnelClose");
		} finally {
			transit.stop();
		}
	}

	/** The SOCKS server on the appManager's port hands on all a target sent, also when the target has closed before any of it is read. */
	@Test
	void socksPortDeliversAllTheTargetSentBeforeClosing(@TempDir Path home) throws Exception {
		byte[] data = new byte[5 << 20];
		new Random().nextBytes(data);
		try (GatewayProcess gw = new GatewayProcess(home, null); ServerSocket target = new ServerSocket(0)) {
			FutureTask<Void> sender = new FutureTask<>(() -> {
				try (Socket s = target.accept()) {
					s.getOutputStream().write(data);
				}
				return null;
			});
			new Thread(sender).start();
			gw.awaitOutput("started Application");
			try (Socket socket = new Socket("127.0.0.1", gw.port)) {
				socket.setSoTimeout(30000);
				InputStream in = socket.getInputStream();
				socket.getOutputStream().write(new byte[] {5, 1, 0});
				assertArrayEquals(new byte[] {5, 0}, in.readNBytes(2));
				int port = target.getLocalPort();
				socket.getOutputStream().write(new byte[] {5, 1, 0, 1, 127, 0, 0, 1, (byte) (port >> 8), (byte) port});
				assertEquals(0, in.readNBytes(10)[1]);
				sender.get(30, TimeUnit.SECONDS); // the target has sent it all and closed
				assertArrayEquals(data, in.readAllBytes());
			}
		}
	}
}
