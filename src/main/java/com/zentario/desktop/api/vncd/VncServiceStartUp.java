/*
 * Wraps a VncServer around a VncServiceConfig. setConfig must come before start, because start
 * builds a new server from whatever config is set at that moment, and stop does nothing if start
 * never ran.
 */
package com.zentario.desktop.api.vncd;

import com.zentario.desktop.protocol.VncServer;

import io.netty.handler.logging.LogLevel;

import java.util.concurrent.CountDownLatch;

public class VncServiceStartUp {

    private VncServer server;

    private VncServiceConfig config;

    public void start() throws InterruptedException {
        server = new VncServer(config);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    public VncServiceConfig getConfig() {
        return config;
    }

    public void setConfig(VncServiceConfig config) {
        this.config = config;
    }

    public static void main(String[] args) throws InterruptedException {
        VncServiceStartUp start = new VncServiceStartUp();

        VncServiceConfig config = new VncServiceConfig();
        config.setHost("0.0.0.0");
        if (args.length > 0 && "debug".equals(args[0])) {
            config.setLogLevel(LogLevel.DEBUG);
        }
        
        start.setConfig(config);
        start.start();

        // The latch is never counted down, so the main thread keeps waiting while the server runs.
        new CountDownLatch(1).await();
    }

}
