/*
 * Base for payloads nested in a RAIL PDU body, like system parameter values.
 */
package com.zentario.desktop.rail.body;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.RdpSession;

public abstract class RailBody extends OutboundPacket {
	public RailBody(RdpSession ctx) {
		super(ctx);
	}
}
