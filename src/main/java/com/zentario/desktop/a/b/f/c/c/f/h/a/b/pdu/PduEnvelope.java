package com.zentario.desktop.a.b.f.c.c.f.h.a.b.pdu;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;

/**
 * Share data PDU: share control header (type 7), share data header, then the body the subclass
 * writes. The uncompressed length counts the body and the last 4 bytes of the share data header.
 */
public abstract class PduEnvelope extends OutboundPacket {
	PduHeader header = null;
	PduDetails details = null;

	public PduEnvelope(RdpSession session) {
		super(session);
	}

	public abstract void writeDetail(PacketBuffer out) throws Exception;

	public abstract int getDetailType();

	@Override
	public void encode(PacketBuffer out) throws Exception {
		PacketBuffer body = newOutputBuffer();
		writeDetail(body);
		byte[] bytes = body.toByteArray();
		body.close();
		PduDetails d = getDetails();
		d.setSubType(getDetailType());
		d.setUncompressedLength(bytes.length + 4);
		PduHeader h = getHeader();
		h.setType(7);
		h.setLength(6 + 12 + bytes.length);
		h.encode(out);
		d.encode(out);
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

	public PduDetails getDetails() {
		if (details == null) {
			details = new PduDetails(getContext());
		}
		return details;
	}

	public void setDetails(PduDetails details) {
		this.details = details;
	}
}
