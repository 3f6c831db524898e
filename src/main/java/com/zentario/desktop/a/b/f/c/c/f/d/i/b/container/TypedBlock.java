package com.zentario.desktop.a.b.f.c.c.f.d.i.b.container;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public class TypedBlock extends OutboundPacket {

	int type = 0;
	int length = 0;
	byte[] data = EMPTY_BYTES;

	public TypedBlock(RdpSession ctx) {
		super(ctx);
	}

	@Override
	public void encode(PacketBuffer out) throws IOException {

		int type = this.getType();
		out.write(intToBytesPair(type, true));

		byte[] data = this.getData();
		int length = data.length + 4; /*account for the type and length fields*/
		out.write(intToBytesPair(length, true));

		out.write(data);

	}

	@Override
	public void decode(byte[] frame, Counter cursor) {

		this.setType(readIntCursor(frame, cursor, true));
		this.setLength(readIntCursor(frame, cursor, true));
		int length = this.getLength() - 4; /*account for the type and length fields*/
		byte[] payload = readBytes(frame, cursor, length);
		this.setData(payload);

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

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

}
