package com.zentario.gateway.proxy;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentario.standin.manager.ProxyRequests;
import com.zentario.stunnel.bind.RequestManager;
import com.zentario.stunnel.server.STunnelServer;
import com.zentario.stunnel.server.ServerTunnelConfig;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The proxy identity started as a user starts it (-Dgateway.identity=proxy, its own JVM) against the
 * management server stand-in's proxy requests: it announces itself and serves the session WebSocket.
 */
class ProxyStartTest {
	@TempDir
	Path home;

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** The test's class path, also when a launcher loads the tests in a class loader of its own. */
	private static String classPath() {
		String path = System.getProperty("java.class.path");
		if (ProxyStartTest.class.getClassLoader() instanceof URLClassLoader) {
			for (URL url : ((URLClassLoader) ProxyStartTest.class.getClassLoader()).getURLs()) {
				path = new File(url.getPath()) + File.pathSeparator + path;
			}
		}
		return path;
	}

	@Test
	void startsAgainstStandIn() throws Exception {
		ProxyRequests requests = new ProxyRequests();
		ServerTunnelConfig config = new ServerTunnelConfig();
		config.setHost("127.0.0.1");
		config.setPort(freePort());
		config.setContextPath("/proxy");
		config.setHeartbeat(true);
		STunnelServer server = new STunnelServer(config, null, new RequestManager(() -> Arrays.asList((Object) requests)));
		server.start();
		int wsPort = freePort();
		File conf = new File(home.toFile(), "conf");
		conf.mkdirs();
		Files.writeString(conf.toPath().resolve("endpoint.properties"), "identifier=proxy-1\nendpoints=127.0.0.1:" + config.getPort() + "\n");
		Process proxy = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classPath(),
				"-Dgateway.identity=proxy", "-DcloudGateway.home=" + home, "-Dproxy.websocket.port=" + wsPort,
				"com.zentario.gateway.Application").redirectErrorStream(true).redirectOutput(new File(home.toFile(), "out.log")).start();
		try {
			boolean up = false;
			for (int i = 0; i < 300 && !(up && requests.proxies.containsKey("proxy-1")); i++) {
				Thread.sleep(100);
				try (Socket s = new Socket("127.0.0.1", wsPort)) {
					up = true;
				} catch (Exception e) {
					up = false;
				}
			}
			String out = Files.readString(home.resolve("out.log"));
			assertTrue(up, "websocket not served:\n" + out);
			assertTrue(requests.proxies.containsKey("proxy-1"), "no /proxyStart:\n" + out);
		} finally {
			proxy.destroy();
			proxy.waitFor();
			server.stop();
		}
	}
}
