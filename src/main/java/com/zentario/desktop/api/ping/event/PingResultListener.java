package com.zentario.desktop.api.ping.event;

import java.util.Map;

/**
 * Receives the delays a ping server measured, keyed by name ("delay" in milliseconds), in the form
 * CloudDesktopHandler.reportTransitPing takes.
 */
public interface PingResultListener {
    void onPingResult(String identify, Map<String, Integer> result);
}
