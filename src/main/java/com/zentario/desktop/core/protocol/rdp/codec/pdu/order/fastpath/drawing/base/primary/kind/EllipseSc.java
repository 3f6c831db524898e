package com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.primary.kind;

import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.ResidualBlock;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs.OffsetValueBlock;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs.PackedColorBlock;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs.SingleByteBlock;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs.SingleValueBlock;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

/**
 * Seven ints decoded by index. Every field starts at zero, which is the value the first readOffset
 * receives.
 */
public class EllipseSc extends ResidualBlock {
	
	int first = 0;
	int second = 0;
	int third = 0;
	int fourth = 0;
	int fifth = 0;
	int sixth = 0;
	int seventh = 0;

	public EllipseSc(RdpSession rdpSession) {
		super(rdpSession);
	}

	@Override
	public int getOffset() {
		return 25;
	}

	@Override
	public int getLength() {
		return 1;
	}

	@Override
	public int getCount() {
		// Must match the decodeItem cases 0 to 6. Any other index reads nothing and changes no
		// field.
		return 7;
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
				// Indices 4 to 6 pass no previous value, so these fields are read outright each
				// time they appear.
				setFifth(SingleByteBlock.readByte(this,b, counter));
				break;
			case 5:
				setSixth(SingleValueBlock.readValue(this,b, counter));
				break;
			case 6:
				setSeventh(PackedColorBlock.readPacked(this,b, counter));
				break;
		}
	}

	@Override
	public ResidualBlock nextBlock() {
		// Copies every field, so a field the next decode skips keeps this record's value.
		EllipseSc sevenRecord = new EllipseSc(getContext());
		sevenRecord.setFirst(getFirst());
		sevenRecord.setSecond(getSecond());
		sevenRecord.setThird(getThird());
		sevenRecord.setFourth(getFourth());
		sevenRecord.setFifth(getFifth());
		sevenRecord.setSixth(getSixth());
		sevenRecord.setSeventh(getSeventh());
		return sevenRecord;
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

	public int getSixth() {
		return sixth;
	}

	public void setSixth(int six) {
		this.sixth = six;
	}

	public int getSeventh() {
		return seventh;
	}

	public void setSeventh(int seven) {
		this.seventh = seven;
	}
}
