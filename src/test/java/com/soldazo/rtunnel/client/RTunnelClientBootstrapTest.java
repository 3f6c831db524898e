package com.soldazo.rtunnel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldazo.cloudsoft.agent.AgentProperties;
import com.soldazo.rtunnel.common.TunnelMode;
import com.soldazo.rtunnel.server.RTunnelServer;
import com.soldazo.rtunnel.server.ServerConfig;
import com.soldazo.socks.ClientCounterHolder;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Client and transit server of the rtunnel meet on loopback; the target is an echo service.
 */
public class RTunnelClientBootstrapTest {

	private final List<AutoCloseable> closing = new ArrayList<>();
	private final Map<String, Object> savedSettings = new HashMap<>();
	private final BlockingQueue<Boolean> events = new LinkedBlockingQueue<>();
	private ServerSocket echo;

	@AfterEach
	void tearDown() throws Exception {
		for (int i = closing.size() - 1; i >= 0; i--) {
			closing.get(i).close();
		}
		Map<String, Object> settings = AgentProperties.getInstance().getMap();
		savedSettings.forEach((k, v) -> {
			if (v == null) {
				settings.remove(k);
			} else {
				settings.put(k, v);
			}
		});
	}

	@Test
	void rModeForwardPortReachesTargetAndBack() throws Exception {
		RTunnelServer server = startServer(true);
		AtomicInteger clients = new AtomicInteger();
		RTunnelClientBootstrap client = startClient(server, TunnelMode.R_MODE, 0, true, false, new ClientCounterHolder() {
			@Override
			public void onClientActive() {
				clients.incrementAndGet();
			}
		});
		assertEquals(Boolean.TRUE, events.poll(5, TimeUnit.SECONDS));
		assertTrue(client.isTunnelEstablished());
		int forwardPort = client.getConfig().getForwardPort();
		assertTrue(forwardPort > 0, "the server assigns the forward port");
		assertEcho(forwardPort, "through the reverse tunnel");
		assertEquals(1, clients.get());
	}

	@Test
	void lModeLocalPortReachesFarSideOverRawFramingKeptByHeartbeat() throws Exception {
		setting("heartbeatInterval", "100");
		setting("heartbeatTimeout", "1000");
		RTunnelServer server = startServer(false);
		int forwardPort;
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			forwardPort = free.getLocalPort();
		}
		RTunnelClientBootstrap client = startClient(server, TunnelMode.L_MODE, forwardPort, false, false, null);
		assertEquals(Boolean.TRUE, events.poll(5, TimeUnit.SECONDS), "the forward server is up");
		assertTrue(client.isTunnelEstablished());
		assertNull(events.poll(1500, TimeUnit.MILLISECONDS), "heartbeats keep the idle control tunnel open");
		assertEcho(forwardPort, "through the local forward");
	}

	@Test
	void tlsGzipWebsocketTunnelReportsLostServer() throws Exception {
		File dir = Files.createTempDirectory("rtunnel").toFile();
		File ks = new File(dir, "server.p12");
		String keytool = System.getProperty("java.home") + "/bin/keytool";
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "rtunnel", "-keyalg", "RSA", "-keysize", "2048",
				"-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore", ks.getPath(),
				"-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
		assertTrue(p.waitFor(30, TimeUnit.SECONDS) && p.exitValue() == 0, "keytool failed");
		closing.add(() -> {
			ks.delete();
			dir.delete();
		});
		setting("ssl", "true");
		setting("compress", "true");
		setting("sslKeyStore", ks.getPath());
		setting("sslKeyStorePassword", "changeit");
		trust(ks.getPath());

		RTunnelServer server = startServer(true);
		RTunnelClientBootstrap client = startClient(server, TunnelMode.R_MODE, 0, true, true, null);
		assertEquals(Boolean.TRUE, events.poll(10, TimeUnit.SECONDS));
		assertEcho(client.getConfig().getForwardPort(), "over tls and gzip");

		server.stop();
		assertEquals(Boolean.FALSE, events.poll(5, TimeUnit.SECONDS), "lost server is reported");
		assertFalse(client.isTunnelEstablished());
	}

	@Test
	void silentServerIsNoticedByHeartbeat() throws Exception {
		setting("heartbeatInterval", "100");
		setting("heartbeatTimeout", "500");
		ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		closing.add(silent);
		List<Socket> accepted = new java.util.concurrent.CopyOnWriteArrayList<>();
		closing.add(() -> {
			for (Socket s : accepted) {
				s.close();
			}
		});
		Thread t = new Thread(() -> {
			try {
				while (true) {
					accepted.add(silent.accept());
				}
			} catch (Exception e) {
				// closed
			}
		});
		t.setDaemon(true);
		t.start();
		ClientConfig config = clientConfig(silent.getLocalPort(), TunnelMode.R_MODE, 0, false, false);
		RTunnelClientBootstrap client = new RTunnelClientBootstrap(config, null, null, null);
		closing.add(client::stop);
		client.start();
		assertEquals(Boolean.FALSE, events.poll(5, TimeUnit.SECONDS), "silent server is reported lost");
	}

	private void setting(String key, String value) {
		Map<String, Object> settings = AgentProperties.getInstance().getMap();
		savedSettings.putIfAbsent(key, settings.get(key));
		settings.put(key, value);
	}

	private void trust(String keyStore) {
		String[] keys = { "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType" };
		String[] values = { keyStore, "changeit", "PKCS12" };
		for (int i = 0; i < keys.length; i++) {
			String key = keys[i];
			String old = System.getProperty(key);
			System.setProperty(key, values[i]);
			closing.add(() -> {
				if (old == null) {
					System.clearProperty(key);
				} else {
					System.setProperty(key, old);
				}
			});
		}
	}

	private RTunnelServer startServer(boolean websocket) throws Exception {
		startEcho();
		ServerConfig config = new ServerConfig();
		config.setBindAddress(InetAddress.getLoopbackAddress().getHostAddress());
		config.setPort(0);
		config.setWebsocket(websocket);
		RTunnelServer server = new RTunnelServer(config);
		server.start();
		closing.add(server::stop);
		return server;
	}

	private ClientConfig clientConfig(int serverPort, TunnelMode mode, int forwardPort, boolean websocket, boolean ssl) {
		ClientConfig config = new ClientConfig();
		config.setRtunnelServerHost(InetAddress.getLoopbackAddress().getHostAddress());
		config.setRtunnelServerPort(serverPort);
		config.setOverHttp(websocket);
		config.setSsl(ssl);
		config.setMode(mode);
		config.setTcpHost(InetAddress.getLoopbackAddress().getHostAddress());
		config.setTcpPort(echo != null ? echo.getLocalPort() : 1);
		config.setForwardPort(forwardPort);
		config.setRTunnelConnectionListener(evt -> events.offer(evt.isTunnelEstablished()));
		return config;
	}

	private RTunnelClientBootstrap startClient(RTunnelServer server, TunnelMode mode, int forwardPort, boolean websocket,
			boolean ssl, ClientCounterHolder counter) throws Exception {
		RTunnelClientBootstrap client = new RTunnelClientBootstrap(
				clientConfig(server.getPort(), mode, forwardPort, websocket, ssl), null, null, counter);
		closing.add(client::stop);
		client.start();
		return client;
	}

	private void startEcho() throws Exception {
		echo = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		closing.add(echo);
		Thread t = new Thread(() -> {
			try {
				while (true) {
					Socket s = echo.accept();
					Thread c = new Thread(() -> {
						try (Socket sock = s) {
							sock.getInputStream().transferTo(sock.getOutputStream());
						} catch (Exception e) {
							// peer gone
						}
					});
					c.setDaemon(true);
					c.start();
				}
			} catch (Exception e) {
				// closed
			}
		});
		t.setDaemon(true);
		t.start();
	}

	private static void assertEcho(int port, String text) throws Exception {
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
			s.setSoTimeout(5000);
			byte[] sent = text.getBytes(StandardCharsets.UTF_8);
			OutputStream out = s.getOutputStream();
			out.write(sent);
			out.flush();
			InputStream in = s.getInputStream();
			byte[] got = in.readNBytes(sent.length);
			assertEquals(text, new String(got, StandardCharsets.UTF_8));
		}
	}
}
