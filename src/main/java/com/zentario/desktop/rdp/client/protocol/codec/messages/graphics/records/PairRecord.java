/*
 * Container record of type 10 holding two integers. They are written with intToBytesPair and read
 * back with readIntCursor, first then second.
 */
package com.zentario.desktop.rdp.client.protocol.codec.messages.graphics.records;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.a.b.f.c.c.f.d.i.b.container.ContainerBlock;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public class PairRecord extends ContainerBlock {
	
	int first = 0;
	int second = 0;
	
	public PairRecord(RdpSession context) {
		super(context);
	}
	
	@Override
	public void writeBody(PacketBuffer b) throws IOException {
		b.write(intToBytesPair(getFirst(), true));
		b.write(intToBytesPair(getSecond(), true));
	}
	
	@Override
	public int getType() {
		return 10;
	}
	
	@Override
	public void decode(byte[] b, Counter c) {
		// Both reads share the cursor c, so first must be read before second to match writeBody.
		setFirst(readIntCursor(b, c, true));
		setSecond(readIntCursor(b, c, true));
	}
	
	public int getFirst() {
		return first;
	}
	
	public void setFirst(int first) {
		this.first = first;
	}
	
	public int getSecond() {
		return second;
	}
	
	public void setSecond(int second) {
		this.second = second;
	}
	
}
