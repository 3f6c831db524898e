package com.zentario.desktop.a.b.f.c.c.f.d.k.a.status;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public class HeaderBlock extends OutboundPacket {

	int type = 0x01; /* 1 byte: type */
	int upperBits = 0x00;  /* 1 byte: flags */
	int length = 0x0000;  /* 2 bytes: size */
	int lowBits = 0x03; /* lower bits of the flags byte */

	public HeaderBlock(RdpSession ctx) {
		super(ctx);
	}

	@Override
	public void encode(PacketBuffer out) throws IOException {
		out.write(intToByteArray(this.getType()));  /*type*/
		int flagBits = (this.getUpperBits() | (this.getLowBits() & 0x000F)); /*lower bits constrained to 4 bits*/
		out.write(intToByteArray(flagBits));
		out.write(intToBytesPair(this.getLength(), true)); /*size*/
	}

	@Override
	public void decode(byte[] frame, Counter cursor) {
		int type = readByteValue(frame, cursor);
		this.setType(type);
		int flagBits = readByteValue(frame, cursor);
		this.setUpperBits(flagBits);
		int lowerBits = flagBits & 0x0007;  /*lower 3 bits extracted*/
		this.setLowBits(lowerBits);
		this.setLength(readIntCursor(frame, cursor, true));
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getUpperBits() {
		return upperBits;
	}

	public void setUpperBits(int upperBits) {
		this.upperBits = upperBits;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getLowBits() {
		return lowBits;
	}

	public void setLowBits(int lowBits) {
		this.lowBits = lowBits;
	}

}
