package com.soldazo.rtunnel.server;

/**
 * Settings of the rtunnel transit server: where it listens (also the address the R mode forward
 * ports are bound to) and whether it frames packets in WebSocket or sends them raw.
 */
public class ServerConfig {

    private String bindAddress;
    private int port;
    private boolean websocket = true;

    public String getBindAddress() {
        return bindAddress;
    }

    public void setBindAddress(String bindAddress) {
        this.bindAddress = bindAddress;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isWebsocket() {
        return websocket;
    }

    public void setWebsocket(boolean websocket) {
        this.websocket = websocket;
    }
}
