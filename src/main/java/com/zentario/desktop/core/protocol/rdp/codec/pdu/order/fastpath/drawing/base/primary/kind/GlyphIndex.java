package com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.primary.kind;

import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.ResidualBlock;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs.ByteArrayBlock;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs.PackedColorBlock;
import com.zentario.desktop.counter.api.Counter;

/**
 * Extended status block with 22 fields at packed offset 27
 */
public class GlyphIndex extends ResidualBlock {

	/**
	 * Index 4 fills startTime and index 5 fills limit, which is not the order of this list. Match
	 * setters to the switch, not to the declarations.
	 */
	int mode = 0;
	int level = 0;
	int count = 0;
	boolean enabled = false;
	int limit = 0;
	int startTime = 0;
	int endTime = 0;
	int interval = 0;
	int offset = 0;
	int gain = 0;
	int bias = 0;
	int range = 0;
	int scale = 0;
	int delay = 0;
	int holdTime = 0;
	int repeat = 0;
	int divisor = 0;
	int phase = 0;
	/**
	 * Sized for the 7 bytes read at index 18. nextBlock passes this array on by reference, so the
	 * next block shares it until index 18 is decoded again.
	 */
	byte[] payload = new byte[7];
	int slot = 0;
	int index = 0;
	/**
	 * Also shared by reference with the next block. A block that never decodes index 21 keeps
	 * EMPTY_BYTES.
	 */
	byte[] template = EMPTY_BYTES;

	public GlyphIndex(RdpSession session) {
		super(session);
	}

	/**
	 * getOffset, getLength and getCount report the block layout. That is why the offset and count
	 * fields are read through getOffset2 and getCount2.
	 */
	@Override
	public int getOffset() {
		return 27;
	}

	@Override
	public int getLength() {
		return 3;
	}

	@Override
	public int getCount() {
		return 22;
	}

	/**
	 * i selects one of the 22 fields, 0 to 21. Any other value falls through the switch and
	 * changes nothing.
	 */
	@Override
	public void decodeItem(int i, int j, boolean flag, byte[] data, Counter counter) {
		switch (i) {
		case 0: // '\0'
			setMode(readValue(data, counter));
			break;

		case 1: // '\001'
			setLevel(readValue(data, counter));
			break;

		case 2: // '\002'
			setCount(readValue(data, counter));
			break;

		case 3: // '\003'
			// Only a decoded value of exactly 1 enables. A value of 0, 2 or anything else gives
			// false.
			setEnabled(readValue(data, counter) == 1);
			break;

		case 4: // '\004'
			setStartTime(PackedColorBlock.readPacked(this, data, counter));
			break;

		case 5: // '\005'
			setLimit(PackedColorBlock.readPacked(this, data, counter));
			break;

		case 6: // '\006'
			setEndTime(readCompactValue(data, counter, true));
			break;

		case 7: // '\007'
			setInterval(readCompactValue(data, counter, true));
			break;

		case 8: // '\b'
			setOffset(readCompactValue(data, counter, true));
			break;

		case 9: // '\t'
			setGain(readCompactValue(data, counter, true));
			break;

		case 10: // '\n'
			setBias(readCompactValue(data, counter, true));
			break;

		case 11: // '\013'
			setRange(readCompactValue(data, counter, true));
			break;

		case 12: // '\f'
			setScale(readCompactValue(data, counter, true));
			break;

		case 13: // '\r'
			setDelay(readCompactValue(data, counter, true));
			break;

		case 14: // '\016'
			setHoldTime(readValue(data, counter));
			break;

		case 15: // '\017'
			setRepeat(readValue(data, counter));
			break;

		case 16: // '\020'
			setDivisor(readValue(data, counter));
			break;

		case 17: // '\021'
			setPhase(readValue(data, counter));
			break;

		case 18: // '\022'
			setPayload(readByteArray(data, counter, 7));
			break;

		case 19: // '\023'
			setSlot(readCompactValue(data, counter, true));
			break;

		case 20: // '\024'
			setIndex(readCompactValue(data, counter, true));
			break;

		case 21: // '\025'
			setTemplate(ByteArrayBlock.readBytes(this, data, counter));
			break;
		}
	}

	/**
	 * The next block starts from this block's values, so fields missing from its next decode keep
	 * their previous contents. getCount2 and getOffset2 are needed here because getCount and
	 * getOffset return the constants 22 and 27.
	 */
	@Override
	public ResidualBlock nextBlock() {
		GlyphIndex extendedstatus = new GlyphIndex(getSession());
		extendedstatus.setMode(getMode());
		extendedstatus.setLevel(getLevel());
		extendedstatus.setCount(getCount2());
		extendedstatus.setEnabled(getEnabled());
		extendedstatus.setLimit(getLimit());
		extendedstatus.setStartTime(getStartTime());
		extendedstatus.setEndTime(getEndTime());
		extendedstatus.setInterval(getInterval());
		extendedstatus.setOffset(getOffset2());
		extendedstatus.setGain(getGain());
		extendedstatus.setBias(getBias());
		extendedstatus.setRange(getRange());
		extendedstatus.setScale(getScale());
		extendedstatus.setDelay(getDelay());
		extendedstatus.setHoldTime(getHoldTime());
		extendedstatus.setRepeat(getRepeat());
		extendedstatus.setDivisor(getDivisor());
		extendedstatus.setPhase(getPhase());
		extendedstatus.setPayload(getPayload());
		extendedstatus.setSlot(getSlot());
		extendedstatus.setIndex(getIndex());
		extendedstatus.setTemplate(getTemplate());
		return extendedstatus;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int value) {
		mode = value;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int value) {
		level = value;
	}

	public int getCount2() {
		return count;
	}

	public void setCount(int value) {
		count = value;
	}

	public boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(boolean value) {
		enabled = value;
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

	public int getOffset2() {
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

	public int getBias() {
		return bias;
	}

	public void setBias(int value) {
		bias = value;
	}

	public int getRange() {
		return range;
	}

	public void setRange(int value) {
		range = value;
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int value) {
		scale = value;
	}

	public int getDelay() {
		return delay;
	}

	public void setDelay(int value) {
		delay = value;
	}

	public int getHoldTime() {
		return holdTime;
	}

	public void setHoldTime(int value) {
		holdTime = value;
	}

	public int getRepeat() {
		return repeat;
	}

	public void setRepeat(int value) {
		repeat = value;
	}

	public int getDivisor() {
		return divisor;
	}

	public void setDivisor(int value) {
		divisor = value;
	}

	public int getPhase() {
		return phase;
	}

	public void setPhase(int value) {
		phase = value;
	}

	public byte[] getPayload() {
		return payload;
	}

	public void setPayload(byte[] value) {
		payload = value;
	}

	public int getSlot() {
		return slot;
	}

	public void setSlot(int value) {
		slot = value;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int value) {
		index = value;
	}

	public byte[] getTemplate() {
		return template;
	}

	public void setTemplate(byte[] value) {
		template = value;
	}
}
