package com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.primary.kind;

import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.ResidualBlock;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs.ByteArrayBlock;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs.OffsetValueBlock;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs.PackedColorBlock;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

/**
 * Decodes exactly like FastGlyph and differs only in getOffset.
 */
public class FastIndex extends ResidualBlock {
	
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
	int thirteenth = 0;
	int fourteenth = 0;
	/**
	 * Starts out as the shared DEFAULT_BYTES array, not a private one. Writing into it before a
	 * payload is decoded affects every record still holding it.
	 */
	byte[] payload = FastIndex.DEFAULT_BYTES;

	public FastIndex(RdpSession rdpSession) {
		super(rdpSession);
	}

	@Override
	public int getOffset() {
		return 19;
	}

	@Override
	public int getLength() {
		return 2;
	}

	@Override
	public int getCount() {
		// Fifteen, not fourteen: indices 0 to 13 are the ints and 14 is the payload. Any other
		// index reads nothing.
		return 15;
	}

	@Override
	public void decodeItem(int immediate, int controlFlag, boolean secondBytePresent, byte[] b, Counter counter) {
		switch(immediate) {
			case 0:
				// cacheId, one byte
				setFirst(readValue(b, counter));
				break;
			case 1:
				// Passes no previous value, so second is replaced outright. Indices 4 to 13
				// instead hand their current value to readOffset together with secondBytePresent.
				setSecond(readEncodedInt(b, counter, true));
				break;
			case 2:
				setThird(PackedColorBlock.readPacked(this,b, counter));
				break;
			case 3:
				setFourth(PackedColorBlock.readPacked(this,b, counter));
				break;
			case 4:
				setFifth(OffsetValueBlock.readOffset(this,b, counter, getFifth(), secondBytePresent));
				break;
			case 5:
				setSixth(OffsetValueBlock.readOffset(this,b, counter, getSixth(), secondBytePresent));
				break;
			case 6:
				setSeventh(OffsetValueBlock.readOffset(this,b, counter, getSeventh(), secondBytePresent));
				break;
			case 7:
				setEighth(OffsetValueBlock.readOffset(this,b, counter, getEighth(), secondBytePresent));
				break;
			case 8:
				setNinth(OffsetValueBlock.readOffset(this,b, counter, getNinth(), secondBytePresent));
				break;
			case 9:
				setTenth(OffsetValueBlock.readOffset(this,b, counter, getTenth(), secondBytePresent));
				break;
			case 10:
				setEleventh(OffsetValueBlock.readOffset(this,b, counter, getEleventh(), secondBytePresent));
				break;
			case 11:
				setTwelfth(OffsetValueBlock.readOffset(this,b, counter, getTwelfth(), secondBytePresent));
				break;
			case 12:
				setThirteenth(OffsetValueBlock.readOffset(this,b, counter, getThirteenth(), secondBytePresent));
				break;
			case 13:
				setFourteenth(OffsetValueBlock.readOffset(this,b, counter, getFourteenth(), secondBytePresent));
				break;
			case 14:
				// Replaces the array rather than filling the old one, so copies made earlier by
				// nextBlock keep the bytes they had.
				setPayload(ByteArrayBlock.readBytes(this,b,counter));
				break;
		}
	}

	@Override
	public ResidualBlock nextBlock() {
		// Copies every field, so a field the next decode skips keeps this record's value.
		FastIndex fourteenRecord = new FastIndex(getContext());
		fourteenRecord.setFirst(getFirst());
		fourteenRecord.setSecond(getSecond());
		fourteenRecord.setThird(getThird());
		fourteenRecord.setFourth(getFourth());
		fourteenRecord.setFifth(getFifth());
		fourteenRecord.setSixth(getSixth());
		fourteenRecord.setSeventh(getSeventh());
		fourteenRecord.setEighth(getEighth());
		fourteenRecord.setNinth(getNinth());
		fourteenRecord.setTenth(getTenth());
		fourteenRecord.setEleventh(getEleventh());
		fourteenRecord.setTwelfth(getTwelfth());
		fourteenRecord.setThirteenth(getThirteenth());
		fourteenRecord.setFourteenth(getFourteenth());
		// The payload array is shared with the copy, not duplicated, so changing its contents
		// changes both records.
		fourteenRecord.setPayload(getPayload());
		return fourteenRecord;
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

	public int getThirteenth() {
		return thirteenth;
	}

	public void setThirteenth(int thirteen) {
		this.thirteenth = thirteen;
	}

	public int getFourteenth() {
		return fourteenth;
	}

	public void setFourteenth(int fourteen) {
		this.fourteenth = fourteen;
	}

	public byte[] getPayload() {
		return payload;
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}

}
