package com.zentario.desktop.api.ping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentario.desktop.api.handlers.CloudDesktopHandler;
import com.zentario.desktop.api.handlers.DesktopHandlerFactory;
import com.zentario.desktop.api.ping.server.PipeWebsocketPingServer;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TransitPingTest {

    private static void stunnelConnected(boolean connected) {
        DesktopHandlerFactory.registerHandler((CloudDesktopHandler) Proxy.newProxyInstance(TransitPingTest.class.getClassLoader(),
                new Class<?>[] {CloudDesktopHandler.class}, (p, m, a) -> m.getName().equals("isSTunnelConnected") ? connected : null));
    }

    @AfterEach
    void unregister() {
        DesktopHandlerFactory.registerHandler(null);
    }

    @Test
    void singleAndPipeMeasureAgainstLoopbackServer() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        BlockingQueue<Map<String, Integer>> results = new LinkedBlockingQueue<>();
        PipeWebsocketPingServer server = (PipeWebsocketPingServer) WebsocketPingServerFactory.startPipeWebsocketPing(port,
                (identify, result) -> results.add(result));
        try {
            String url = "http://127.0.0.1:" + port;
            stunnelConnected(true);
            int delay = WebsocketPingClientFactory.single(url).ping(5000);
            assertTrue(delay >= 0 && delay < 5000, "delay " + delay);

            WebsocketPingClientFactory.pipe(server.getIdentify(), url).connect();
            Map<String, Integer> result = results.poll(10, TimeUnit.SECONDS);
            assertNotNull(result);
            assertTrue(result.get("delay") >= 0);

            // without the STunnel the endpoint refuses, and the client reports no delay
            stunnelConnected(false);
            assertEquals(Integer.MAX_VALUE, WebsocketPingClientFactory.single(url).ping(1000));
        } finally {
            server.close();
        }
    }

    @Test
    void singleToClosedPortReturnsWithoutWaitingOutTheTimeout() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        long start = System.nanoTime();
        assertEquals(Integer.MAX_VALUE, WebsocketPingClientFactory.single("http://127.0.0.1:" + port).ping(20000));
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(10));
    }
}
