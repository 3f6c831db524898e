package com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.primary.kind;

import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.ResidualBlock;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs.OffsetValueBlock;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs.PackedColorBlock;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs.SingleByteBlock;
import com.zentario.desktop.counter.api.Counter;

/**
 * Basic status block with 10 fields at packed offset 9
 */
public class LineTo extends ResidualBlock {

	int channel = 0;
	int level = 0;
	int count = 0;
	int flagA = 0;
	int limit = 0;
	int startTime = 0;
	int endTime = 0;
	int interval = 0;
	int offset = 0;
	int gain = 0;

	public LineTo(RdpSession session) {
		super(session);
	}

	/**
	 * The layout overrides use the names getOffset and getCount. The offset and count fields are
	 * therefore read through getOffset3 and getCount3.
	 */
	@Override
	public int getOffset() {
		return 9;
	}

	@Override
	public int getLength() {
		return 2;
	}

	@Override
	public int getCount() {
		return 10;
	}

	/**
	 * i selects one of the 10 fields, 0 to 9, and other values change nothing. Indices 1 to 4 pass
	 * the field's current value and flag to readOffset, so each result can depend on what the
	 * block already held.
	 */
	@Override
	public void decodeItem(int i, int j, boolean flag, byte[] data, Counter counter) {
		switch (i) {
		case 0: // '\0'
			setChannel(readExtendedValue(data, counter, true));
			break;

		case 1: // '\001'
			setLevel(OffsetValueBlock.readOffset(this, data, counter, getLevel(), flag));
			break;

		case 2: // '\002'
			setCount(OffsetValueBlock.readOffset(this, data, counter, getCount3(), flag));
			break;

		case 3: // '\003'
			setFlagA(OffsetValueBlock.readOffset(this, data, counter, getFlagA(), flag));
			break;

		case 4: // '\004'
			setLimit(OffsetValueBlock.readOffset(this, data, counter, getLimit(), flag));
			break;

		case 5: // '\005'
			setStartTime(PackedColorBlock.readPacked(this, data, counter));
			break;

		case 6: // '\006'
			setEndTime(SingleByteBlock.readByte(this, data, counter));
			break;

		case 7: // '\007'
			setInterval(readValue(data, counter));
			break;

		case 8: // '\b'
			setOffset(readValue(data, counter));
			break;

		case 9: // '\t'
			setGain(PackedColorBlock.readPacked(this, data, counter));
			break;
		}
	}

	/**
	 * Copies every field, so indices 1 to 4 of the next block's decode start from these values
	 * instead of 0.
	 */
	@Override
	public ResidualBlock nextBlock() {
		LineTo basicstatus = new LineTo(getSession());
		basicstatus.setChannel(getChannel());
		basicstatus.setLevel(getLevel());
		basicstatus.setCount(getCount3());
		basicstatus.setFlagA(getFlagA());
		basicstatus.setLimit(getLimit());
		basicstatus.setStartTime(getStartTime());
		basicstatus.setEndTime(getEndTime());
		basicstatus.setInterval(getInterval());
		basicstatus.setOffset(getOffset3());
		basicstatus.setGain(getGain());
		return basicstatus;
	}

	public int getChannel() {
		return channel;
	}

	public void setChannel(int value) {
		channel = value;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int value) {
		level = value;
	}

	public int getCount3() {
		return count;
	}

	public void setCount(int value) {
		count = value;
	}

	public int getFlagA() {
		return flagA;
	}

	public void setFlagA(int value) {
		flagA = value;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int value) {
		limit = value;
	}

	public int getStartTime() {
		return startTime;
	}

	public void setStartTime(int value) {
		startTime = value;
	}

	public int getEndTime() {
		return endTime;
	}

	public void setEndTime(int value) {
		endTime = value;
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int value) {
		interval = value;
	}

	public int getOffset3() {
		return offset;
	}

	public void setOffset(int value) {
		offset = value;
	}

	public int getGain() {
		return gain;
	}

	public void setGain(int value) {
		gain = value;
	}
}
