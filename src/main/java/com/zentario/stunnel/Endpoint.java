package com.zentario.stunnel;

import com.zentario.stunnel.packet.Packet;

/**
 * Sends packets to another endpoint of the tunnel. A reply with the packet's request id goes to the
 * callback, or is returned by the waiting form.
 */
public interface Endpoint {
	void fire(EndpointAddress target, Packet packet, EndpointCallback callback);

	/** Waits up to timeoutMs for the reply; throws STunnelException when none comes. */
	Packet fire(EndpointAddress target, Packet packet, long timeoutMs);

	void fire(EndpointAddress target, Packet packet);
}
