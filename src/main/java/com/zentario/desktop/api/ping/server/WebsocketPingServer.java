package com.zentario.desktop.api.ping.server;

import com.zentario.desktop.api.ping.event.PingResultListener;
import com.zentario.desktop.api.websocket.WebSocket;

import java.util.Map;
import java.util.UUID;

/**
 * One speed-test server registered in WebsocketPingServerFactory under its identify. The factory's
 * scanner calls checkTimeout about once a second.
 */
public abstract class WebsocketPingServer {
    protected final String identify = UUID.randomUUID().toString();
    protected volatile PingResultListener listener;

    public String getIdentify() {
        return identify;
    }

    public void setListener(PingResultListener listener) {
        this.listener = listener;
    }

    /** The handler for one websocket of this server; params are the request's query parameters. */
    public abstract WebSocket createWebsocket(Map<String, String> params);

    public abstract void checkTimeout();
}
