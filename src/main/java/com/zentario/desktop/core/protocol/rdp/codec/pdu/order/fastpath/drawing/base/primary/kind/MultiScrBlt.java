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
 * Nine-slot decoder in which six fields, slots 0 to 3, 5 and 6, are offset reads.
 */
public class MultiScrBlt extends ResidualBlock {
	int firstValue = 0;
	int secondValue = 0;
	int thirdValue = 0;
	int fourthValue = 0;
	int fifthValue = 0;
	int sixthValue = 0;
	int seventhValue = 0;
	int eighthValue = 0;
	byte[] payload = EMPTY_BYTES;
	SizedRectangle[] segments = null;

	public MultiScrBlt(RdpSession session) {
		super(session);
	}

	@Override
	public int getOffset() {
		return 17;
	}

	@Override
	public int getLength() {
		return 2;
	}

	@Override
	public int getCount() {
		// Matches slots 0 to 8 in decodeItem.
		return 9;
	}

	/**
	 * The cases read in index order from one shared position. Any other index reads nothing.
	 */
	@Override
	public void decodeItem(int counter, int fieldValue, boolean offsetMode,
			byte[] buffer, Counter position) {
		switch (counter) {
		// Each offset slot passes its own field's current value to readOffset, so that value
		// carries into the next read.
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
			setFifthValue(ByteValueBlock.readByteValue(this, buffer, position));
			break;
		}
		case 5: {
			// Slots 5 and 6 are offset reads like slots 0 to 3, not byte reads. Each passes its
			// own current value.
			setSixthValue(OffsetValueBlock.readOffset(this, buffer, position,
					getSixthValue(), offsetMode));
			break;
		}
		case 6: {
			setSeventhValue(OffsetValueBlock.readOffset(this, buffer, position,
					getSeventhValue(), offsetMode));
			break;
		}
		case 7: {
			// eighthValue, read just before the payload, is the count nextBlock gives
			// decodeBlocks.
			setEighthValue(readUnsignedByte(buffer, position));
			break;
		}
		case 8: {
			setPayload(VarByteArrayBlock.readVarBytes(this, buffer, position));
			break;
		}
		}
	}

	/**
	 * Copies the fields into a new block that shares the payload array. Only the returned block
	 * gets segments.
	 */
	@Override
	public ResidualBlock nextBlock() {
		MultiScrBlt result = new MultiScrBlt(getSession());
		result.setFirstValue(getFirstValue());
		result.setSecondValue(getSecondValue());
		result.setThirdValue(getThirdValue());
		result.setFourthValue(getFourthValue());
		result.setFifthValue(getFifthValue());
		result.setSixthValue(getSixthValue());
		result.setSeventhValue(getSeventhValue());
		result.setEighthValue(getEighthValue());
		result.setPayload(getPayload());
		result.setSegments(PartitionDecoder.decodeBlocks(this,
				getEighthValue(), getPayload()));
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

	public int getSeventhValue() {
		return seventhValue;
	}

	public void setSeventhValue(int value) {
		this.seventhValue = value;
	}

	public int getEighthValue() {
		return eighthValue;
	}

	public void setEighthValue(int value) {
		this.eighthValue = value;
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
