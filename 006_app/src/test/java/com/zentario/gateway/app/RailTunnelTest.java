package com.zentario.gateway.app;

import static com.zentario.standin.manager.ManagerStandIn.httpGet;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldazo.rtunnel.server.RTunnelServer;
import com.soldazo.rtunnel.server.ServerConfig;
import com.zentario.standin.manager.ManagerStandIn;

import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** A RemoteApp launch opens the tunnel to the transit server, which then reaches the host's SOCKS server. */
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
		ManagerStandIn standIn = new ManagerStandIn(GatewayProcess.freePort(), home.toFile());
		standIn.transitEndpoint = "http://127.0.0.1:" + transitConfig.getPort();
		standIn.start();
		Files.createDirectories(home.resolve("conf"));
		Files.writeString(home.resolve("conf/agentd.properties"),
				"socksServer_bindAddress=127.0.0.1\ntunnel_mode=" + mode + "\ncloseTunnelWaitTimeout=3000\n");
		try (GatewayProcess gw = new GatewayProcess(home, null)) {
			gw.awaitOutput("started Application");
			String id = "host-" + UUID.randomUUID();
			assertTrue(httpGet(gw.url("/register?id_token=" + standIn.registerToken(id, "secret", true))).startsWith("200"));
			gw.await("rail register", () -> standIn.railRegistered.containsKey(id));

			standIn.openRailSession(3, "t3");
			assertTrue(httpGet(gw.url("/startRail?sessionId=3&token=t3")).startsWith("200"));
			gw.await("tunnelOpen", () -> standIn.tunnelReports.stream().anyMatch(r -> r.startsWith("/am/rail/tunnelOpen")));
			String open = standIn.tunnelReports.stream().filter(r -> r.startsWith("/am/rail/tunnelOpen")).findFirst().get();
			Matcher m = Pattern.compile("\"proxyPort\":\"(\\d+)\"").matcher(open);
			assertTrue(m.find(), open);

			// R mode: the transit server's forward port reaches the host's SOCKS server (no authentication)
			if ("r".equals(mode)) try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(m.group(1)))) {
				socket.setSoTimeout(5000);
				socket.getOutputStream().write(new byte[] {5, 1, 0});
				InputStream in = socket.getInputStream();
				assertArrayEquals(new byte[] {5, 0}, in.readNBytes(2));
			}

			gw.stop();
			assertTrue(standIn.tunnelReports.stream().anyMatch(r -> r.startsWith("/am/rail/tunnelClose")), standIn.tunnelReports.toString());
		} finally {
			standIn.stop();
			transit.stop();
		}
	}
}
