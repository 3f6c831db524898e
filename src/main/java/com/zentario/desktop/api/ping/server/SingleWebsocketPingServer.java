package com.zentario.desktop.api.ping.server;

import com.zentario.desktop.api.ping.WebsocketPingServerFactory;
import com.zentario.desktop.api.websocket.Connection;
import com.zentario.desktop.api.websocket.WebSocket;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves one single ping: every text frame (the client's clock) is echoed back, so the client
 * measures the round trip. The server removes itself when the websocket closes or after 10 s.
 */
public class SingleWebsocketPingServer extends WebsocketPingServer {
    private static final Logger log = LoggerFactory.getLogger(SingleWebsocketPingServer.class);
    private static final long TIMEOUT_MS = 10000;

    private final long createTime = System.currentTimeMillis();
    private volatile Connection connection;

    @Override
    public WebSocket createWebsocket(Map<String, String> params) {
        return new WebSocket() {
            @Override
            public void onOpen(Connection c) {
                connection = c;
            }

            @Override
            public void onMessage(String data) {
                try {
                    connection.sendMessage(data);
                } catch (IOException e) {
                    log.warn("echo ping failed: {}", e.toString());
                }
            }

            @Override
            public void onClose(int closeCode, String message) {
                WebsocketPingServerFactory.remove(SingleWebsocketPingServer.this);
            }
        };
    }

    @Override
    public void checkTimeout() {
        if (System.currentTimeMillis() - createTime > TIMEOUT_MS) {
            Connection c = connection;
            if (c != null && c.isOpen()) {
                c.disconnect();
            }
            WebsocketPingServerFactory.remove(this);
        }
    }
}
