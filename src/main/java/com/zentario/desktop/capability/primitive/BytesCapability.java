package com.zentario.desktop.capability.primitive;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.clipboard.pdu.ClipboardPdu;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public class BytesCapability extends ClipboardPdu {

	/**
	 * Starts as EMPTY_BYTES, so getBytes returns null only after setBytes(null).
	 */
	byte[] bytes = EMPTY_BYTES;
	
	public BytesCapability(RdpSession session) {
		super(session);
	}

	@Override
	public void writeBody(PacketBuffer out) throws IOException {
		// The raw bytes are written with no length prefix of their own.
		out.write(getBytes());
	}

	@Override
	public int getType() {
		return 0x05;
	}

	@Override
	public void decode(byte[] data, Counter position) {
		// Decode passes no length, because the body carries none.
		setBytes(this.readBytes(data, position));
	}

	public byte[] getBytes() {
		return bytes;
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

}
