package com.zentario.desktop.a.b.f.c.c.f.d.j.counters;

import com.zentario.desktop.a.b.f.c.c.f.h.a.b.pdu.PduEnvelope;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public class CounterBlock extends PduEnvelope {

	int first = 0;
	int second = 0;
	int third = 0x0003;
	int fourth = 0x0004;

	public CounterBlock(RdpSession ctx) {
		super(ctx);
	}

	@Override
	public void writeDetail(PacketBuffer out) throws IOException {

		out.write(intToBytesPair(this.getFirst(), true));
		out.write(intToBytesPair(this.getSecond(), true));
		out.write(intToBytesPair(this.getThird(), true));
		out.write(intToBytesPair(this.getFourth(), true));

	}

	@Override
	public void decode(byte[] frame, Counter cursor) {

		if (cursor.get() < frame.length) {
			this.setFirst(readIntCursor(frame, cursor, true));
			this.setSecond(readIntCursor(frame, cursor, true));
			this.setThird(readIntCursor(frame, cursor, true));
			this.setFourth(readIntCursor(frame, cursor, true));
		}

	}

	@Override
	public int getDetailType() {
		return 0x28;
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
