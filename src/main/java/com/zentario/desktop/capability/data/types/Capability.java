package com.zentario.desktop.capability.data.types;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.RdpSession;

public abstract class Capability extends OutboundPacket {

	public Capability(RdpSession session) {
		super(session);
	}

	/**
	 * This is the type code that CapabilityBlock.encode writes ahead of the payload.
	 */
	public abstract int getType();

}
