package com.zentario.desktop.irp.header;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

/**
 * The order is type, length, then version. Encode and decode must keep the same order and field
 * widths.
 */
public class CapabilityHeader extends OutboundPacket {

	public CapabilityHeader(RdpSession session) {
		super(session);
	}

	int type = 0;
	int length = 0;
	int version = 0;

	@Override
	public void encode(PacketBuffer out) throws IOException {
		out.write(intToBytesPair(this.getType(), true));
		// The length is written as stored and not computed from any body here, so callers must set
		// it first.
		out.write(intToBytesPair(this.getLength(), true));
		out.write(intToBytesQuad(this.getVersion(), true));

	}

	@Override
	public void decode(byte[] data, Counter pointer) {
		setType(readIntCursor(data, pointer, true));
		setLength(readIntCursor(data, pointer, true));
		// The version is read with readLongLow, to pair with intToBytesQuad in encode.
		setVersion(readLongLow(data, pointer, true));
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}
	
	@Override
	public String toString() {
		return "Capability Type=" + getType() + ", Capability Length=" + getLength() + ", Version=" + getVersion(); 
	}

}
