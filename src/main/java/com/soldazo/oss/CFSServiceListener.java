/*
 * Callback for per-session capacity changes and outgoing traffic byte counts.
 */
package com.soldazo.oss;

public interface CFSServiceListener {

    void onCapacityChange(int sessionId, long addedLen);

    void onTrafficOut(int sessionId, String path, long length);
}
