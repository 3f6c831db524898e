package com.soldazo.rtunnel.client;

/**
 * Callback for RTunnelClientConnectionEvent notifications, one call per dispatched event.
 */
public interface RTunnelClientConnectionListener {
    public void dispatchRTunnelConnectionEvent(RTunnelClientConnectionEvent event);
}
