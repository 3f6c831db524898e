package com.zentario.desktop.protocol.intmsg;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

/**
 * Three ints in a fixed wire order, first to third. encode and decode must agree on this order.
 */
public class TripleIntMessage extends OutboundPacket {

	int first = 0;
	int second = 0;
	int third = 0;

	public TripleIntMessage(RdpSession session) {
		super(session);
	}

	@Override
	public void encode(PacketBuffer buf) throws IOException {
		// The flag here must match the one decode passes to readIntCursor.
		buf.write(intToBytesPair(getFirst(), true));
		buf.write(intToBytesPair(getSecond(), true));
		buf.write(intToBytesPair(getThird(), true));
	}

	@Override
	public void decode(byte[] data, Counter c) {
		// The reads share cursor c and must stay in field order.
		setFirst(readIntCursor(data, c, true));
		setSecond(readIntCursor(data, c, true));
		setThird(readIntCursor(data, c, true));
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
