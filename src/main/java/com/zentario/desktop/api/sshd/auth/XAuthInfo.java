/*
 * Holds the parameters of an X11 forwarding request (display, host and port, screen, auth protocol
 * and cookie, single-connection flag) as a plain mutable bean. It can be filled through the
 * all-arguments constructor or field by field through setters; nothing is computed, checked or
 * defaulted beyond Java's own field defaults.
 */
package com.zentario.desktop.api.sshd.auth;

/**
 * Wraps the x11 authentication information 
 * of an x11-req request
 */
public class XAuthInfo {

    private String display;
    private String host;
    private int port;
    private boolean singleConnection;
    private String authenticationProtocol;
    /**
     * The cookie is kept as a String exactly as passed; no encoding or decoding happens here.
     */
    private String authenticationCookie;
    private int screen;

    /**
     * Leaves every String field null, port and screen at 0 and singleConnection false until the
     * setters are called.
     */
    public XAuthInfo() {
        super();
    }

    /**
     * Copies each argument into its field as given; port and screen are not range-checked and the
     * strings may be null.
     */
    public XAuthInfo(String display, String host, int port, boolean singleConnection,
        String authenticationProtocol, String authenticationCookie, int screen) {
        super();
        this.display = display;
        this.host = host;
        this.port = port;
        this.singleConnection = singleConnection;
        this.authenticationProtocol = authenticationProtocol;
        this.authenticationCookie = authenticationCookie;
        this.screen = screen;
    }

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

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

    public boolean isSingleConnection() {
        return singleConnection;
    }

    public void setSingleConnection(boolean singleConnection) {
        this.singleConnection = singleConnection;
    }

    public String getAuthenticationProtocol() {
        return authenticationProtocol;
    }

    public void setAuthenticationProtocol(String authenticationProtocol) {
        this.authenticationProtocol = authenticationProtocol;
    }

    public String getAuthenticationCookie() {
        return authenticationCookie;
    }

    public void setAuthenticationCookie(String authenticationCookie) {
        this.authenticationCookie = authenticationCookie;
    }

    public int getScreen() {
        return screen;
    }

    public void setScreen(int screen) {
        this.screen = screen;
    }

}
