/*
 * Extends ServerConfig with per-pipe settings: a target server id, a forward client id, and the
 * TCP host and port to use. It also wraps the ServerConfig passed to the constructor. The
 * inherited fields come from ServerConfig's no-argument constructor, not from the wrapped object.
 */
package com.soldazo.rtunnel.server.protocol.l;

import com.soldazo.rtunnel.server.ServerConfig;

import java.net.InetAddress;

public class ServerPipeConfig extends ServerConfig {
    /**
     * Both ids read -1 until a setter assigns them.
     */
    private int targetServerId = -1;
    private int forwardClientId = -1;

    private ServerConfig config;
    private InetAddress tcpHost;
    /**
     * Until its setter runs, this reads 0, and tcpHost reads null.
     */
    private int tcpPort;

    public ServerPipeConfig(ServerConfig config) {
        setConfig(config);
    }

    public int getForwardClientId() {
        return forwardClientId;
    }

    public void setTargetServerId(int targetServerId) {
        this.targetServerId = targetServerId;
    }

    public void setForwardClientId(int forwardClientId) {
        this.forwardClientId = forwardClientId;
    }

    public int getTargetServerId() {
        return targetServerId;
    }

    public void setTcpHost(InetAddress tcpHost) {
        this.tcpHost = tcpHost;
    }

    public void setTcpPort(int tcpPort) {
        this.tcpPort = tcpPort;
    }

    public InetAddress getTcpHost() {
        return tcpHost;
    }

    public int getTcpPort() {
        return tcpPort;
    }

    public ServerConfig getConfig() {
        return config;
    }

    public void setConfig(ServerConfig config) {
        this.config = config;
    }
}
