/*
 * Base for CommonHandler subclasses whose inbound messages are Packets.
 */
package com.zentario.stunnel.handler;

import com.zentario.stunnel.packet.Packet;

public abstract class STunnelProxyHandler extends CommonHandler<Packet> {
	
}
