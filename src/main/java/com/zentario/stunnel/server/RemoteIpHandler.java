/*
 * Receives the remote IP address resolved for a client identifier.
 */
package com.zentario.stunnel.server;

public interface RemoteIpHandler {

	void onRemoteIp(String identifier, String ip);
}
