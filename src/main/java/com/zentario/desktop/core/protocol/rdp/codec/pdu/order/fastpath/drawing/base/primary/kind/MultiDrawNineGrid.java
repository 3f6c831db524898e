package com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.primary.kind;

import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.app.clipboard.model.SizedRectangle;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.ResidualBlock;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs.OffsetValueBlock;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs.PartitionDecoder;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs.VarByteArrayBlock;
import com.zentario.desktop.counter.api.Counter;

/**
 * Entry table block with 7 fields at packed offset 8
 */
public class MultiDrawNineGrid extends ResidualBlock {

	int channel = 0;
	int level = 0;
	int count = 0;
	/**
	 * Read and written through getFlag and setFlag. It has no link to the boolean flag parameter
	 * of decodeItem.
	 */
	int flag2 = 0;
	int limit = 0;
	int offset = 0;
	byte[] payload = EMPTY_BYTES;
	/**
	 * decodeItem never sets this. nextBlock sets it only on the block it returns, so a block that
	 * has only been decoded still holds null here.
	 */
	SizedRectangle[] entries = null;

	public MultiDrawNineGrid(RdpSession session) {
		super(session);
	}

	/**
	 * getOffset and getCount return the layout constants 8 and 7. That is why the offset and count
	 * fields use getOffset4 and getCount4.
	 */
	@Override
	public int getOffset() {
		return 8;
	}

	@Override
	public int getLength() {
		return 1;
	}

	@Override
	public int getCount() {
		return 7;
	}

	/**
	 * i selects one of the 7 fields, 0 to 6, and other values change nothing. Indices 0 to 3
	 * decode against the field's current value.
	 */
	@Override
	public void decodeItem(int i, int j, boolean flag, byte[] data, Counter counter) {
		switch (i) {
		case 0: // '\0'
			setChannel(OffsetValueBlock.readOffset(this, data, counter, getChannel(), flag));
			break;

		case 1: // '\001'
			setLevel(OffsetValueBlock.readOffset(this, data, counter, getLevel(), flag));
			break;

		case 2: // '\002'
			setCount(OffsetValueBlock.readOffset(this, data, counter, getCount4(), flag));
			break;

		case 3: // '\003'
			setFlag(OffsetValueBlock.readOffset(this, data, counter, getFlag(), flag));
			break;

		case 4: // '\004'
			setLimit(readExtendedValue(data, counter, true));
			break;

		case 5: // '\005'
			setOffset(readValue(data, counter));
			break;

		case 6: // '\006'
			setPayload(VarByteArrayBlock.readVarBytes(this, data, counter));
			break;
		}
	}

	/**
	 * The new block's entries come from this block's offset and payload, copied unchanged, so the
	 * three agree at creation. The payload array is shared by reference. If the new block later
	 * decodes a new offset or payload, its entries stay stale until its own nextBlock.
	 */
	@Override
	public ResidualBlock nextBlock() {
		MultiDrawNineGrid entrytable = new MultiDrawNineGrid(getSession());
		entrytable.setChannel(getChannel());
		entrytable.setLevel(getLevel());
		entrytable.setCount(getCount4());
		entrytable.setFlag(getFlag());
		entrytable.setLimit(getLimit());
		entrytable.setOffset(getOffset4());
		entrytable.setPayload(getPayload());
		SizedRectangle[] decodedEntries = PartitionDecoder.decodeBlocks(this, getOffset4(), getPayload());
		entrytable.setEntries(decodedEntries);
		return entrytable;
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

	public int getCount4() {
		return count;
	}

	public void setCount(int value) {
		count = value;
	}

	public int getFlag() {
		return flag2;
	}

	public void setFlag(int value) {
		flag2 = value;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int value) {
		limit = value;
	}

	public int getOffset4() {
		return offset;
	}

	public void setOffset(int value) {
		offset = value;
	}

	public byte[] getPayload() {
		return payload;
	}

	public void setPayload(byte[] value) {
		payload = value;
	}

	public SizedRectangle[] getEntries() {
		return entries;
	}

	public void setEntries(SizedRectangle[] value) {
		entries = value;
	}
}
