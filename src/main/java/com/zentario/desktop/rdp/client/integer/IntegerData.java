package com.zentario.desktop.rdp.client.integer;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.a.b.f.c.c.f.d.i.b.container.ContainerBlock;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public class IntegerData extends ContainerBlock{
	int value = 0;
	
	public IntegerData(RdpSession session) {
		super(session);
	}

	@Override
	public void writeBody(PacketBuffer buffer) throws IOException {
		buffer.write(intToBytesQuad(getValue(), true));
	}

	@Override
	public int getType() {
		return 23;
	}

	@Override
	public void decode(byte[] data, Counter cursor) {
		setValue(readLongLow(data, cursor, true));
	}
	
	public int getValue() {
		return value;
	}
	
	public void setValue(int realValue) {
		this.value = realValue;
	}
}
