package com.zentario.desktop.api.vncd;

import io.netty.handler.logging.LogLevel;

/**
 * Settings of the VNC listener started by VncServiceStartUp.
 */
public class VncServiceConfig {
    private String host = "0.0.0.0";
    private int port = 5900;
    private LogLevel logLevel = LogLevel.INFO;
    private boolean allowIgnoreWatermark;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public boolean isAllowIgnoreWatermark() {
        return allowIgnoreWatermark;
    }

    public void setAllowIgnoreWatermark(boolean allowIgnoreWatermark) {
        this.allowIgnoreWatermark = allowIgnoreWatermark;
    }
}
