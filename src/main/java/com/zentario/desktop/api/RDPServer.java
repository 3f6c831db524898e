/*
 * Settings for an RDP server, run through start() and stop(); create() returns a new
 * RdpProxyServer.
 */
package com.zentario.desktop.api;

import com.zentario.desktop.rdp.RdpProxyServer;

public interface RDPServer {

    void setPort(int port);

    void setColorDepth(int colorDepth);

    void setKeyPath(String keyPath);

    void setCertPath(String certPath);

    void start() throws Exception;

    void stop();

    static RDPServer create() {
        return new RdpProxyServer();
    }
}
