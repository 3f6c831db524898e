package com.zentario.desktop.a.b.f.c.c.f.d.k.a.status;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public class TypedDataBlock extends OutboundPacket {

	int type = this.defaultType();
	byte[] data = EMPTY_BYTES;

	public TypedDataBlock(RdpSession ctx) {
		super(ctx);
	}

	public int defaultType() {
		return 0x01;
	}

	@Override
	public void encode(PacketBuffer out) throws IOException {

		int type = this.getType();
		out.write(intToBytesPair(type, true));

		byte[] data = this.getData();
		int length = data.length;
		out.write(intToBytesPair(length, true));

		out.write(data);

	}

	@Override
	public void decode(byte[] frame, Counter cursor) {
		this.setType(readIntCursor(frame, cursor, true));
		int length = readIntCursor(frame, cursor, true);
		byte[] payload = readBytes(frame, cursor, length);
		this.setData(payload);
	}

	public void append4(byte[] data) {
		byte[] existing = this.getData();
		byte[] result = xorBytes(existing, data);
		this.setData(result);
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	@Override
	public String toString() {
		String data = this.toBase64(this.getData());
		StringBuilder sb = new StringBuilder();
		sb.append("Type = ").append(this.getType()).append("\r\n");
		sb.append("Data = ").append("\r\n").append(data);
		return sb.toString();
	}

}
