package com.zentario.desktop.rdp.client.integer;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.a.b.f.c.c.f.d.i.b.container.ContainerBlock;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public class TripleIntData extends ContainerBlock {
	int first = 0;
	int second = 0;
	int third = 0;

	public TripleIntData(RdpSession session) {
		super(session);
	}

	@Override
	public void writeBody(PacketBuffer buffer) throws IOException {	
		buffer.write(intToBytesQuad(getFirst(), true));	
		buffer.write(intToByteArray(getSecond()));
		buffer.write(intToBytesPair(getThird(), true));
	}

	@Override
	public int getType() {
		return 24;
	}

	@Override
	public void decode(byte[] data, Counter cursor) {
		setFirst(readLongLow(data, cursor, true));
		setSecond(readByteValue(data, cursor));
		setThird(readIntCursor(data, cursor, true));
	}

	public int getFirst() {
		return this.first;
	}

	public void setFirst(int value) {
		this.first = value;
	}

	public int getSecond() {
		return this.second;
	}

	public void setSecond(int value) {
		this.second = value;
	}
	
	public int getThird() {
		return this.third;
	}
	
	public void setThird(int third) {
		this.third = third;
	}
}
