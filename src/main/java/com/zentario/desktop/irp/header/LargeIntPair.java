package com.zentario.desktop.irp.header;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public class LargeIntPair extends OutboundPacket {

	public LargeIntPair(RdpSession session) {
		super(session);
	}

	long low = 0;
	long high = 0;

	@Override
	public void encode(PacketBuffer out) throws IOException {
		// Low comes first, then high. Decode reads them back with readLongHigh in the same order.
		out.write(longToBytes(this.getLow(), true));
		out.write(longToBytes(this.getHigh(), true));
	}

	@Override
	public void decode(byte[] data, Counter position) {
		setLow(readLongHigh(data, position, true));
		setHigh(readLongHigh(data, position, true));
	}

	public long getLow() {
		return low;
	}

	public void setLow(long low) {
		this.low = low;
	}

	public long getHigh() {
		return high;
	}

	public void setHigh(long high) {
		this.high = high;
	}

}
