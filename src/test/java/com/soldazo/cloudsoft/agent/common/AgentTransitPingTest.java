package com.soldazo.cloudsoft.agent.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentario.desktop.api.handlers.CloudDesktopHandler;
import com.zentario.desktop.api.handlers.DesktopHandlerFactory;
import com.zentario.desktop.api.ping.WebsocketPingServerFactory;
import com.zentario.desktop.api.ping.server.PipeWebsocketPingServer;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentTransitPingTest {

	/** Favourites first, against the project's ping server on loopback. */
	@Test
	void choosesTransitServerByPing(@TempDir Path dir) throws Exception {
		AgentHttpRequestUtilTest.runIsolated(dir, Job.class, null);
	}

	public static class Job implements Consumer<String> {
		@Override
		public void accept(String none) {
			DesktopHandlerFactory.registerHandler((CloudDesktopHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { CloudDesktopHandler.class }, (p, m, a) -> m.getName().equals("isSTunnelConnected") ? true : null));
			int port, dead;
			try (ServerSocket free = new ServerSocket(0); ServerSocket closed = new ServerSocket(0)) {
				port = free.getLocalPort();
				dead = closed.getLocalPort();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			PipeWebsocketPingServer ping = (PipeWebsocketPingServer) WebsocketPingServerFactory.startPipeWebsocketPing(port, null);
			ExecutorService pool = Executors.newCachedThreadPool();
			try {
				String endpoint = "http://127.0.0.1:" + port;
				List<Map> transits = Arrays.asList(Map.of("transitId", "1", "endpoint", endpoint),
						Map.of("transitId", "2", "endpoint", endpoint, "favorite", "true"));
				assertEquals("2", AgentHttpRequestUtil.getTargetTunnelInfo(pool, transits).get("transitId"));
				assertTrue(AgentHttpRequestUtil.pingTransitServer(pool, transits).get("1") instanceof Integer);
				// a favourite that is down answers first: the one that is up is still chosen
				List<Map> favourites = Arrays.asList(Map.of("transitId", "3", "endpoint", "http://127.0.0.1:" + dead, "favorite", "true"),
						Map.of("transitId", "4", "endpoint", endpoint, "favorite", "true"));
				assertEquals("4", AgentHttpRequestUtil.getTargetTunnelInfo(pool, favourites).get("transitId"));
			} finally {
				ping.close();
				pool.shutdownNow();
			}
		}
	}
}
