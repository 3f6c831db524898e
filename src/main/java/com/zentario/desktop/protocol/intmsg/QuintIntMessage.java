package com.zentario.desktop.protocol.intmsg;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

/**
 * Five ints in a fixed wire order, first to fifth. encode and decode must keep the same order, or
 * values shift into neighbouring fields.
 */
public class QuintIntMessage extends OutboundPacket {

	int first = 0;
	int second = 0;
	int third = 0;
	int fourth = 0;
	int fifth = 0;

	public QuintIntMessage(RdpSession session) {
		super(session);
	}

	@Override
	public void encode(PacketBuffer buf) throws IOException {
		// Every field uses the same true flag that decode passes to readIntCursor. Changing it on
		// one side only breaks the round trip.
		buf.write(intToBytesPair(getFirst(), true));
		buf.write(intToBytesPair(getSecond(), true));
		buf.write(intToBytesPair(getThird(), true));
		buf.write(intToBytesPair(getFourth(), true));
		buf.write(intToBytesPair(getFifth(), true));
	}

	@Override
	public void decode(byte[] data, Counter c) {
		// The cursor c moves forward with each read, so fifth is only correct if the four reads
		// before it consumed their fields.
		setFirst(readIntCursor(data, c, true));
		setSecond(readIntCursor(data, c, true));
		setThird(readIntCursor(data, c, true));
		setFourth(readIntCursor(data, c, true));
		setFifth(readIntCursor(data, c, true));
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

	public int getFifth() {
		return fifth;
	}

	public void setFifth(int fifth) {
		this.fifth = fifth;
	}

}
