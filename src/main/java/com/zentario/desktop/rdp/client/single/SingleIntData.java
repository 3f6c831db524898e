package com.zentario.desktop.rdp.client.single;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.a.b.f.c.c.f.d.i.b.container.ContainerBlock;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public class SingleIntData extends ContainerBlock {
	int value = 0;
	
	public SingleIntData(RdpSession session) {
		super(session);
	}
	
	@Override
	public void writeBody(PacketBuffer buffer) throws IOException {	
		buffer.write(intToBytesQuad(getValue(), true));
	}

	@Override
	public int getType() {
		return 30;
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
