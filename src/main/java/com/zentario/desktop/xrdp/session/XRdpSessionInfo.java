package com.zentario.desktop.xrdp.session;

import java.util.Map;

/**
 * What the xrdp module tells in the handshake: credentials, client address (kept in the password
 * field), screen size, colour depth, its protocol version (port) and the packet types it accepts
 * (channels).
 */
public class XRdpSessionInfo {
    private String userName;
    private String domain;
    private String password;
    private int width;
    private int height;
    private int colorDepth;
    private int port;
    private int[] channels;
    private Map environment;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getColorDepth() {
        return colorDepth;
    }

    public void setColorDepth(int colorDepth) {
        this.colorDepth = colorDepth;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int[] getChannels() {
        return channels;
    }

    public void setChannels(int[] channels) {
        this.channels = channels;
    }

    public Map getEnvironment() {
        return environment;
    }

    public void setEnvironment(Map environment) {
        this.environment = environment;
    }
}
