package com.zentario.desktop.protocol.parts;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

public class GccDataHeader extends OutboundPacket {
	int size = 0;
	byte[] data = new byte[] {0, 20, 124, 0, 1};

	public GccDataHeader(RdpSession session) {
		super(session);
	}

	@Override
	public void encode(PacketBuffer buffer) throws Exception {
		buffer.write(intToByte(getSize() << 7));
		byte[] bytes = getData();
		buffer.write(encodeShortLength(bytes.length));
		buffer.write(bytes);
	}

	@Override
	public void decode(byte[] data, Counter cursor) throws Exception {
		setSize(readByteValue(data, cursor) >> 7);
		setData(readBytes(data, cursor, readTagValue(data, cursor)));
		readTagValue(data, cursor);
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
