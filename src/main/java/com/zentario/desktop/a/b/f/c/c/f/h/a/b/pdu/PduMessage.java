package com.zentario.desktop.a.b.f.c.c.f.h.a.b.pdu;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;

/**
 * Share control PDU: the share control header followed by the body the subclass writes.
 */
public abstract class PduMessage extends OutboundPacket {
	PduHeader header = null;

	public PduMessage(RdpSession session) {
		super(session);
	}

	public abstract void writeBody(PacketBuffer out) throws Exception;

	public abstract int getPduType();

	@Override
	public void encode(PacketBuffer out) throws Exception {
		PacketBuffer body = newOutputBuffer();
		writeBody(body);
		byte[] bytes = body.toByteArray();
		body.close();
		PduHeader h = getHeader();
		h.setType(getPduType());
		h.setLength(6 + bytes.length);
		h.encode(out);
		out.write(bytes);
	}

	public PduHeader getHeader() {
		if (header == null) {
			header = new PduHeader(getContext());
		}
		return header;
	}

	public void setHeader(PduHeader header) {
		this.header = header;
	}
}
