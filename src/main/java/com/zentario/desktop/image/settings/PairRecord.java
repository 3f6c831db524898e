/*
 * Encodes two integer values in a fixed order, each through intToBytesPair, and decodes them back
 * in the same order with readIntCursor from the shared cursor.
 */
package com.zentario.desktop.image.settings;

import com.zentario.desktop.a.b.f.c.c.f.d.i.b.container.ContainerBlock;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public class PairRecord  extends ContainerBlock {
	
	/**
	 * A new record starts with first at 1 and second at 0, so encoding an untouched record writes
	 * those values.
	 */
	int first=1;
	int second=0;
	
	public PairRecord(RdpSession fx) {
		super(fx);
	}

	@Override
	public void writeBody(PacketBuffer pb) throws IOException {
		pb.write(intToBytesPair(getFirst(), true));
		pb.write(intToBytesPair(getSecond(), true));
	}

	@Override
	public int getType() {
		return 12;
	}

	@Override
	public void decode(byte []data, Counter cnt) {
		// These two reads must stay in writeBody's order, or first and second swap on a round
		// trip.
		setFirst(readIntCursor(data, cnt, true));
		setSecond(readIntCursor(data, cnt, true));
	}

	/**
	 * @return the first
	 */
	public int getFirst() {
		return first;
	}

	/**
	 * @param first the first to set
	 */
	public void setFirst(int first) {
		this.first = first;
	}

	/**
	 * @return the second
	 */
	public int getSecond() {
		return second;
	}

	/**
	 * @param second the second to set
	 */
	public void setSecond(int second) {
		this.second = second;
	}

}
