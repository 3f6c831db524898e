package com.zentario.desktop.core.remote.rdp.codec.packet.data.container.body;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

/**
 * Channel PDU header: the total length of the channel data (kind) and the chunk flags (value:
 * 1 first, 2 last, plus the show-protocol and suspend/resume bits).
 */
public class FlagsRecord extends OutboundPacket {

	int kind;
	int value;

	public FlagsRecord(RdpSession session) {
		super(session);
	}

	@Override
	public void encode(PacketBuffer buffer) throws IOException {
		buffer.write(intToBytesQuad(kind, true));
		buffer.write(intToBytesQuad(value, true));
	}

	@Override
	public void decode(byte[] data, Counter cursor) {
		kind = readLongLow(data, cursor, true);
		value = readLongLow(data, cursor, true);
	}

	public int getKind() {
		return kind;
	}

	public void setKind(int kind) {
		this.kind = kind;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public void setFlags(int flags) {
		this.value = flags;
	}
}
