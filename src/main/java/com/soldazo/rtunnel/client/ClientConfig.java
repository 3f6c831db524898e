package com.soldazo.rtunnel.client;

import com.soldazo.rtunnel.common.RtunnelConfig;
import com.soldazo.rtunnel.common.TunnelMode;

/**
 * Settings of an rtunnel client: the transit server (from RtunnelConfig), the mode, the target
 * tcpHost:tcpPort, and the forward port (in R mode the server's choice replaces it; in L mode the
 * local port that is forwarded).
 */
public class ClientConfig extends RtunnelConfig {

    private TunnelMode mode = TunnelMode.R_MODE;
    private String tcpHost;
    private int tcpPort;
    private int forwardPort;
    private boolean ssl;
    /** WebSocket framing on /rtunnel_srv_ws when true, raw packets otherwise */
    private boolean overHttp = true;
    /** milliseconds stop() waits for the control channel to close */
    private int closeTunnelWaitTimeout;
    private RTunnelClientConnectionListener rTunnelConnectionListener;

    public ClientConfig() {
    }

    public ClientConfig(ClientConfig config) {
        super(config);
        this.mode = config.mode;
        this.tcpHost = config.tcpHost;
        this.tcpPort = config.tcpPort;
        this.forwardPort = config.forwardPort;
        this.ssl = config.ssl;
        this.overHttp = config.overHttp;
        this.closeTunnelWaitTimeout = config.closeTunnelWaitTimeout;
        this.rTunnelConnectionListener = config.rTunnelConnectionListener;
    }

    public TunnelMode getMode() {
        return mode;
    }

    public void setMode(TunnelMode mode) {
        this.mode = mode;
    }

    public String getTcpHost() {
        return tcpHost;
    }

    public void setTcpHost(String tcpHost) {
        this.tcpHost = tcpHost;
    }

    public int getTcpPort() {
        return tcpPort;
    }

    public void setTcpPort(int tcpPort) {
        this.tcpPort = tcpPort;
    }

    public int getForwardPort() {
        return forwardPort;
    }

    public void setForwardPort(int forwardPort) {
        this.forwardPort = forwardPort;
    }

    public boolean isSsl() {
        return ssl;
    }

    public void setSsl(boolean ssl) {
        this.ssl = ssl;
    }

    public boolean isOverHttp() {
        return overHttp;
    }

    public void setOverHttp(boolean overHttp) {
        this.overHttp = overHttp;
    }

    public int getCloseTunnelWaitTimeout() {
        return closeTunnelWaitTimeout;
    }

    public void setCloseTunnelWaitTimeout(int closeTunnelWaitTimeout) {
        this.closeTunnelWaitTimeout = closeTunnelWaitTimeout;
    }

    public RTunnelClientConnectionListener getRTunnelConnectionListener() {
        return rTunnelConnectionListener;
    }

    public void setRTunnelConnectionListener(RTunnelClientConnectionListener rTunnelConnectionListener) {
        this.rTunnelConnectionListener = rTunnelConnectionListener;
    }
}
