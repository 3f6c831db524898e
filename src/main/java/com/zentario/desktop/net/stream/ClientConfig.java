/*
 * Mutable holder for a host and port, a username, a password and a command string, filled through
 * setters and read through getters with no validation.
 */
package com.zentario.desktop.net.stream;

public class ClientConfig {

    private String tsHost;

    private int tsPort;

    private String username;

    private String password;

    private String command;

    public String getTsHost() {
        return tsHost;
    }

    public void setTsHost(String tsHost) {
        this.tsHost = tsHost;
    }

    /**
     * Stays 0 until setTsPort is called; the String fields start as null.
     */
    public int getTsPort() {
        return tsPort;
    }

    public void setTsPort(int tsPort) {
        this.tsPort = tsPort;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setCommand(String command) {
        this.command = command;

    }

    public String getCommand() {
        return this.command;
    }

    @Override
    public String toString() {
        // Lists all five fields in declaration order, unformatted.
        return "ClientConfig [tsHost=" + tsHost + ", tsPort=" + tsPort + ", username=" + username + ", password=" + password + ", command=" + command
                + "]";
    }

}
