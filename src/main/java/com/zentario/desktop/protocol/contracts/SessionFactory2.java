package com.zentario.desktop.protocol.contracts;

import com.zentario.desktop.a.b.f.c.c.f.h.a.b.option.OptionBase;
import com.zentario.desktop.codec.OutboundPacket;

/**
 * Prepares a packet for sending on a channel and returns the security header it goes out with
 * (null for none).
 */
public interface SessionFactory2 {
	OptionBase open(OutboundPacket packet, OutboundPacket lastPacket) throws Exception;
}
