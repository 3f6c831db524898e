package com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.primary.kind;

import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.ResidualBlock;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs.OffsetValueBlock;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs.PackedColorBlock;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs.SingleByteBlock;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs.SingleValueBlock;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

/**
 * Its first seven indices read the same fields with the same codecs as EllipseSc. Indices 7
 * to 12 add a second packed value, four ints and a seven-byte payload.
 */
public class EllipseCb extends ResidualBlock {
	
	int first = 0;
	int second = 0;
	int third = 0;
	int fourth = 0;
	int fifth = 0;
	int sixth = 0;
	int seventh = 0;
	int eighth = 0;
	int ninth = 0;
	int tenth = 0;
	int eleventh = 0;
	int twelfth = 0;
	/**
	 * Sized to match the seven bytes that index 12 reads, so a record whose payload is never
	 * decoded still holds seven zero bytes.
	 */
	byte[] payload = new byte[7];

	public EllipseCb(RdpSession rdpSession) {
		super(rdpSession);
	}

	@Override
	public int getOffset() {
		return 26;
	}

	@Override
	public int getLength() {
		return 2;
	}

	@Override
	public int getCount() {
		// Must match the decodeItem cases 0 to 12. Any other index reads nothing and changes no
		// field.
		return 13;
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
				setFifth(SingleByteBlock.readByte(this,b, counter));
				break;
			case 5:
				setSixth(SingleValueBlock.readValue(this,b, counter));
				break;
			case 6:
				setSeventh(PackedColorBlock.readPacked(this,b, counter));
				break;
			case 7:
				setEighth(PackedColorBlock.readPacked(this,b, counter));
				break;
			case 8:
				setNinth(readIntValue(b, counter));
				break;
			case 9:
				setTenth(readIntValue(b, counter));
				break;
			case 10:
				setEleventh(readIntValue(b, counter));
				break;
			case 11:
				setTwelfth(readIntValue(b, counter));
				break;
			case 12:
				// Replaces the array rather than filling the old one, so copies made earlier by
				// nextBlock keep the bytes they had.
				setPayload(readByteArray(b, counter, 7));
				break;
		}
	}

	@Override
	public ResidualBlock nextBlock() {
		EllipseCb mixedRecord = new EllipseCb(getContext());
		mixedRecord.setFirst(getFirst());
		mixedRecord.setSecond(getSecond());
		mixedRecord.setThird(getThird());
		mixedRecord.setFourth(getFourth());
		mixedRecord.setFifth(getFifth());
		mixedRecord.setSixth(getSixth());
		mixedRecord.setSeventh(getSeventh());
		mixedRecord.setEighth(getEighth());
		mixedRecord.setNinth(getNinth());
		mixedRecord.setTenth(getTenth());
		mixedRecord.setEleventh(getEleventh());
		mixedRecord.setTwelfth(getTwelfth());
		// The payload array is shared with the copy, not duplicated, so changing its contents
		// changes both records.
		mixedRecord.setPayload(getPayload());
		return mixedRecord;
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

	public int getEighth() {
		return eighth;
	}

	public void setEighth(int eight) {
		this.eighth = eight;
	}

	public int getNinth() {
		return ninth;
	}

	public void setNinth(int nine) {
		this.ninth = nine;
	}

	public int getTenth() {
		return tenth;
	}

	public void setTenth(int ten) {
		this.tenth = ten;
	}

	public int getEleventh() {
		return eleventh;
	}

	public void setEleventh(int eleven) {
		this.eleventh = eleven;
	}

	public int getTwelfth() {
		return twelfth;
	}

	public void setTwelfth(int twelve) {
		this.twelfth = twelve;
	}
	public byte[] getPayload() {
		return payload;
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}

}
