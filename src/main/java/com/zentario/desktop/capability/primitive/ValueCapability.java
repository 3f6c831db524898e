package com.zentario.desktop.capability.primitive;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.clipboard.pdu.ClipboardPdu;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public class ValueCapability extends ClipboardPdu {

	int value = 0;
	
	public ValueCapability(RdpSession session) {
		super(session);
	}

	@Override
	public void writeBody(PacketBuffer out) throws IOException {
		// The body is a single value with no prefix of its own, read back by decode.
		out.write(intToBytesQuad(this.getValue(), true));
	}

	@Override
	public int getType() {
		// This code tells the body apart from BytesCapability, which returns 0x05.
		return 0x04;
	}

	@Override
	public void decode(byte[] data, Counter position) {
		this.setValue(readLongLow(data, position, true));
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
	
}
