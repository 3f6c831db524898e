package com.zentario.desktop.app.gateway.rdp.protocol.message.rdpdr.base;

import com.zentario.desktop.irp.header.ComponentPacket;

/**
 * An RDPDR PDU that keeps the header it was received with.
 */
public interface HeaderAware {
	void setHeader(ComponentPacket header);
}
