package com.zentario.desktop.a.b.f.c.c.f.h.a.b.pdu;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

/**
 * Share control header (MS-RDPBCGR 2.2.8.1.1.1.1): total length, the PDU type with the protocol
 * version in bits 4-15, and the MCS user id of the source.
 */
public class PduHeader extends OutboundPacket {
	int length = 0;
	int type = 0;
	int version = 1;
	int source = 0;

	public PduHeader(RdpSession session) {
		super(session);
	}

	@Override
	public void encode(PacketBuffer out) throws IOException {
		out.write(intToBytesPair(getLength(), true));
		out.write(intToBytesPair((getVersion() << 4) | (getType() & 0x0F), true));
		out.write(intToBytesPair(getSource(), true));
	}

	/**
	 * A 4-byte header (flow control PDU, length 0x8000) carries no source.
	 */
	@Override
	public void decode(byte[] data, Counter cursor) {
		setLength(readIntCursor(data, cursor, true) & 0xFFFF);
		int pduType = readIntCursor(data, cursor, true) & 0xFFFF;
		setType(pduType & 0x0F);
		setVersion(pduType >> 4);
		if (getLength() != 0x8000) {
			setSource(readIntCursor(data, cursor, true) & 0xFFFF);
		}
	}

	/**
	 * @return the total length the header announces
	 */
	public int getHeaderSize() {
		return length;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getSource() {
		return source;
	}

	public void setSource(int source) {
		this.source = source;
	}
}
