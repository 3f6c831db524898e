/*
 * Container record of type 21 holding three integers with mixed encodings. The first uses the same
 * write and read calls as the composite record's integers, and the other two use the pair
 * record's.
 */
package com.zentario.desktop.rdp.client.protocol.codec.messages.graphics.records;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.a.b.f.c.c.f.d.i.b.container.ContainerBlock;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public class TripleRecord extends ContainerBlock {
	
	int first = 0;
	int second = 0;
	int third = 0;
	
	public TripleRecord(RdpSession context) {
		super(context);
	}
	
	@Override
	public void writeBody(PacketBuffer b) throws IOException {
		b.write(intToBytesQuad(getFirst(), true));
		b.write(intToBytesPair(getSecond(), true));
		b.write(intToBytesPair(getThird(), true));
	}
	
	@Override
	public int getType() {
		return 21;
	}
	
	@Override
	public void decode(byte[] b, Counter c) {
		// The reads mirror writeBody field by field: intToBytesQuad pairs with readLongLow and
		// intToBytesPair with readIntCursor. Swapping the order or the method on one side throws
		// the other out of step.
		setFirst(readLongLow(b, c, true));
		setSecond(readIntCursor(b, c, true));
		setThird(readIntCursor(b, c, true));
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
	
	public int getThird() {
		return third;
	}
	
	public void setThird(int third) {
		this.third = third;
	}
	
}
