package com.zentario.desktop.irp.header;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;

/**
 * Holds a request header that stays null until set. Encode writes nothing.
 */
public abstract class IrpHeaderHolder extends OutboundPacket {

	public IrpHeaderHolder(RdpSession session) {
		super(session);
	}

	IrpRequestHeader irpHeader = null;

	@Override
	public void encode(PacketBuffer out) {

	}

	public IrpRequestHeader getIrpHeader() {
		return irpHeader;
	}

	public void setIrpHeader(IrpRequestHeader header) {
		this.irpHeader = header;
	}

}
