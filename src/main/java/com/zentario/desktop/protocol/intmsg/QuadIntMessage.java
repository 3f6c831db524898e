package com.zentario.desktop.protocol.intmsg;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

/**
 * Four ints in a fixed wire order, first to fourth. encode and decode must list them in the same
 * order, or values land in the wrong fields.
 */
public class QuadIntMessage extends OutboundPacket {

	int first = 0;
	int second = 0;
	int third = 0;
	int fourth = 0;

	public QuadIntMessage(RdpSession session) {
		super(session);
	}

	@Override
	public void encode(PacketBuffer buf) throws IOException {
		// Keep this flag equal to the one decode passes to readIntCursor, so both directions use
		// the same byte layout.
		buf.write(intToBytesPair(getFirst(), true));
		buf.write(intToBytesPair(getSecond(), true));
		buf.write(intToBytesPair(getThird(), true));
		buf.write(intToBytesPair(getFourth(), true));
	}

	@Override
	public void decode(byte[] data, Counter c) {
		// Each read advances the shared cursor c, so the setters must run in this order.
		setFirst(readIntCursor(data, c, true));
		setSecond(readIntCursor(data, c, true));
		setThird(readIntCursor(data, c, true));
		setFourth(readIntCursor(data, c, true));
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

	public int getFourth() {
		return fourth;
	}

	public void setFourth(int fourth) {
		this.fourth = fourth;
	}

}
