package com.zentario.stunnel.client;

import com.zentario.stunnel.EndpointAddress;
import com.zentario.stunnel.packet.Packet;

/** A packet fired to target got no reply in time. */
public class STunnelTimeoutEvent {
	private final EndpointAddress target;
	private final Packet packet;

	public STunnelTimeoutEvent(EndpointAddress target, Packet packet) {
		this.target = target;
		this.packet = packet;
	}

	public EndpointAddress getTarget() {
		return target;
	}

	public Packet getPacket() {
		return packet;
	}
}
