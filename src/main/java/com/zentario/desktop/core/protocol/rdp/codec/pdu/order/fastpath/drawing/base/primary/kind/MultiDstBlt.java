package com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.primary.kind;

import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.ResidualBlock;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs.ByteValueBlock;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs.OffsetValueBlock;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs.PartitionDecoder;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs.VarByteArrayBlock;
import com.zentario.desktop.app.clipboard.model.SizedRectangle;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

/**
 * Seven-slot decoder. decodeItem fills one field per slot index, and nextBlock builds a new block
 * from the decoded state, including its segments.
 */
public class MultiDstBlt extends ResidualBlock {
	int firstValue = 0;
	int secondValue = 0;
	int thirdValue = 0;
	int fourthValue = 0;
	int fifthValue = 0;
	int sixthValue = 0;
	byte[] payload = EMPTY_BYTES;
	SizedRectangle[] segments = null;

	public MultiDstBlt(RdpSession session) {
		super(session);
	}

	@Override
	public int getOffset() {
		return 15;
	}

	@Override
	public int getLength() {
		return 1;
	}

	/**
	 * Matches slots 0 to 6 in decodeItem, so adding a field means changing both.
	 */
	@Override
	public int getCount() {
		return 7;
	}

	/**
	 * The cases share buffer and position, so the case order is the read order. An index outside 0
	 * to 6 reads nothing and changes no field.
	 */
	@Override
	public void decodeItem(int counter, int fieldValue, boolean offsetMode,
			byte[] buffer, Counter position) {
		switch (counter) {
		// Slots 0 to 3 pass the field's current value and offsetMode to readOffset, so the value
		// this block already holds is an input to the read.
		case 0: {
			setFirstValue(OffsetValueBlock.readOffset(this, buffer, position,
					getFirstValue(), offsetMode));
			break;
		}
		case 1: {
			setSecondValue(OffsetValueBlock.readOffset(this, buffer, position,
					getSecondValue(), offsetMode));
			break;
		}
		case 2: {
			setThirdValue(OffsetValueBlock.readOffset(this, buffer, position,
					getThirdValue(), offsetMode));
			break;
		}
		case 3: {
			setFourthValue(OffsetValueBlock.readOffset(this, buffer, position,
					getFourthValue(), offsetMode));
			break;
		}
		case 4: {
			// Only slot 4 goes through ByteValueBlock. Slot 5 uses the plain unsigned byte read.
			setFifthValue(ByteValueBlock.readByteValue(this, buffer, position));
			break;
		}
		case 5: {
			setSixthValue(readUnsignedByte(buffer, position));
			break;
		}
		case 6: {
			setPayload(VarByteArrayBlock.readVarBytes(this, buffer, position));
			break;
		}
		}
	}

	/**
	 * Copies every field into a new block. The payload array is shared with the new block, not
	 * copied. Segments exist only on the returned block, because this block's own segments field
	 * is never set here.
	 */
	@Override
	public ResidualBlock nextBlock() {
		MultiDstBlt result = new MultiDstBlt(getSession());
		result.setFirstValue(getFirstValue());
		result.setSecondValue(getSecondValue());
		result.setThirdValue(getThirdValue());
		result.setFourthValue(getFourthValue());
		result.setFifthValue(getFifthValue());
		result.setSixthValue(getSixthValue());
		result.setPayload(getPayload());
		// sixthValue, read just before the payload, is the count handed to decodeBlocks.
		result.setSegments(PartitionDecoder.decodeBlocks(this,
				getSixthValue(), getPayload()));
		return result;
	}

	public int getFirstValue() {
		return firstValue;
	}

	public void setFirstValue(int value) {
		this.firstValue = value;
	}

	public int getSecondValue() {
		return secondValue;
	}

	public void setSecondValue(int value) {
		this.secondValue = value;
	}

	public int getThirdValue() {
		return thirdValue;
	}

	public void setThirdValue(int value) {
		this.thirdValue = value;
	}

	public int getFourthValue() {
		return fourthValue;
	}

	public void setFourthValue(int value) {
		this.fourthValue = value;
	}

	public int getFifthValue() {
		return fifthValue;
	}

	public void setFifthValue(int value) {
		this.fifthValue = value;
	}

	public int getSixthValue() {
		return sixthValue;
	}

	public void setSixthValue(int value) {
		this.sixthValue = value;
	}

	public byte[] getPayload() {
		return payload;
	}

	public void setPayload(byte[] value) {
		this.payload = value;
	}

	public SizedRectangle[] getSegments() {
		return segments;
	}

	public void setSegments(SizedRectangle[] value) {
		this.segments = value;
	}
}
