package com.soldazo.rtunnel.common;

public class RtunnelConfig {

    private String rtunnelServerHost;
    private int rtunnelServerPort;
    private String rtunnelServerEndpoint;

    public RtunnelConfig() {
    }

    /**
     * Copies all three fields from the given config.
     */
    public RtunnelConfig(RtunnelConfig rtunnelConfig) {
        this.rtunnelServerEndpoint = rtunnelConfig.rtunnelServerEndpoint;
        this.rtunnelServerHost = rtunnelConfig.rtunnelServerHost;
        this.rtunnelServerPort = rtunnelConfig.rtunnelServerPort;
    }

    public String getRtunnelServerEndpoint() {
        return rtunnelServerEndpoint;
    }

    public void setRtunnelServerEndpoint(String rtunnelServerEndpoint) {
        this.rtunnelServerEndpoint = rtunnelServerEndpoint;
    }

    public String getRtunnelServerHost() {
        return rtunnelServerHost;
    }

    public void setRtunnelServerHost(String rtunnelServerHost) {
        this.rtunnelServerHost = rtunnelServerHost;
    }

    public int getRtunnelServerPort() {
        return rtunnelServerPort;
    }

    public void setRtunnelServerPort(int rtunnelServerPort) {
        this.rtunnelServerPort = rtunnelServerPort;
    }

    /**
     * Only the endpoint is printed. Host and port are left out.
     */
    @Override
    public String toString() {
        return "RtunnelConfig{" +
                "rtunnelServerEndpoint='" + rtunnelServerEndpoint + '\'' +
                '}';
    }
}
