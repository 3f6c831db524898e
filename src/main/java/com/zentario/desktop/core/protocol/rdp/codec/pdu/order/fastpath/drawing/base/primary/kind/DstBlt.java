package com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.primary.kind;

import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.ResidualBlock;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs.ByteValueBlock;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs.OffsetValueBlock;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

/**
 * Same layout as DrawNineGrid except for getOffset and the fifth field, which is read with
 * ByteValueBlock and gets no previous value.
 */
public class DstBlt extends ResidualBlock {
	
	int first = 0;
	int second = 0;
	int third = 0;
	int fourth = 0;
	int fifth = 0;

	public DstBlt(RdpSession rdpSession) {
		super(rdpSession);
	}

	@Override
	public int getOffset() {
		return 0;
	}

	@Override
	public int getLength() {
		return 1;
	}

	@Override
	public int getCount() {
		// Must match the decodeItem cases 0 to 4. Any other index reads nothing and changes no
		// field.
		return 5;
	}

	@Override
	public void decodeItem(int immediate, int controlFlag, boolean secondBytePresent, byte[] b, Counter counter) {
		switch(immediate) {
			case 0:
				// The field's current value goes in with secondBytePresent, so the result may
				// depend on it.
				setFirst(OffsetValueBlock.readOffset(this,b, counter, getFirst(), secondBytePresent));
				break;
			case 1:
				setSecond(OffsetValueBlock.readOffset(this,b, counter, getSecond(), secondBytePresent));
				break;
			case 2:
				setThird(OffsetValueBlock.readOffset(this,b, counter, getThird(), secondBytePresent));
				break;
			case 3:
				setFourth(OffsetValueBlock.readOffset(this,b, counter, getFourth(), secondBytePresent));
				break;
			case 4:
				setFifth(ByteValueBlock.readByteValue(this,b, counter));
				break;
		}
	}

	@Override
	public ResidualBlock nextBlock() {
		// Copies every field, so a field the next decode skips keeps this record's value.
		DstBlt fiveRecord = new DstBlt(getContext());
		fiveRecord.setFirst(getFirst());
		fiveRecord.setSecond(getSecond());
		fiveRecord.setThird(getThird());
		fiveRecord.setFourth(getFourth());
		fiveRecord.setFifth(getFifth());
		return fiveRecord;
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

	public void setFifth(int five) {
		this.fifth = five;
	}

}
