package com.soldazo.rtunnel.client;

/**
 * Tells whether the control tunnel to the transit server is up (true) or gone (false).
 */
public class RTunnelClientConnectionEvent {

    private final boolean tunnelEstablished;

    public RTunnelClientConnectionEvent(boolean tunnelEstablished) {
        this.tunnelEstablished = tunnelEstablished;
    }

    public boolean isTunnelEstablished() {
        return tunnelEstablished;
    }
}
