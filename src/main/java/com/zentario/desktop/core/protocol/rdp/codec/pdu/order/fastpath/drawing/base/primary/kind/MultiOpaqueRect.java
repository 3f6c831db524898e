package com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.primary.kind;

import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.ResidualBlock;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs.OffsetValueBlock;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs.PartitionDecoder;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs.VarByteArrayBlock;
import com.zentario.desktop.app.clipboard.model.SizedRectangle;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

/**
 * Nine-slot decoder. eighthValue has no slot of its own and is set only in nextBlock, from the
 * fifth to seventh values.
 */
public class MultiOpaqueRect extends ResidualBlock {
	int firstValue = 0;
	int secondValue = 0;
	int thirdValue = 0;
	int fourthValue = 0;
	int fifthValue = 0;
	int sixthValue = 0;
	int seventhValue = 0;
	int eighthValue = 0;
	int ninthValue = 0;
	byte[] payload = EMPTY_BYTES;
	SizedRectangle[] segments = null;

	public MultiOpaqueRect(RdpSession session) {
		super(session);
	}

	@Override
	public int getOffset() {
		return 18;
	}

	@Override
	public int getLength() {
		return 2;
	}

	@Override
	public int getCount() {
		// Matches slots 0 to 8 in decodeItem, even though the class holds nine ints plus payload.
		return 9;
	}

	/**
	 * The cases share one position, so case order is the wire order. Any other index reads
	 * nothing.
	 */
	@Override
	public void decodeItem(int counter, int fieldValue, boolean offsetMode,
			byte[] buffer, Counter position) {
		switch (counter) {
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
			setFifthValue(readUnsignedByte(buffer, position));
			break;
		}
		case 5: {
			setSixthValue(readUnsignedByte(buffer, position));
			break;
		}
		case 6: {
			setSeventhValue(readUnsignedByte(buffer, position));
			break;
		}
		// Slot 7 fills ninthValue because eighthValue is derived. nextBlock later uses ninthValue
		// as the segment count.
		case 7: {
			setNinthValue(readUnsignedByte(buffer, position));
			break;
		}
		case 8: {
			setPayload(VarByteArrayBlock.readVarBytes(this, buffer, position));
			break;
		}
		}
	}

	/**
	 * Builds a new block that shares the payload array. Its segments come from decodeBlocks with
	 * ninthValue as the count.
	 */
	@Override
	public ResidualBlock nextBlock() {
		MultiOpaqueRect result = new MultiOpaqueRect(getSession());
		result.setFirstValue(getFirstValue());
		result.setSecondValue(getSecondValue());
		result.setThirdValue(getThirdValue());
		result.setFourthValue(getFourthValue());
		result.setFifthValue(getFifthValue());
		result.setSixthValue(getSixthValue());
		// For inputs in 0 to 255 the masks below drop nothing, so the result is fifth | sixth << 8
		// | seventh << 16. For example, 0x12, 0x34 and 0x56 give 0x563412.
		result.setSeventhValue(getSeventhValue());
		// packs the three components into one value, one byte each
		result.setEighthValue((getFifthValue() & ~0xffff00)
				| ((getSixthValue() << 8) & ~0xff00ff) | ((getSeventhValue() << 16) & ~0xffff));
		result.setNinthValue(getNinthValue());
		result.setPayload(getPayload());
		result.setSegments(PartitionDecoder.decodeBlocks(this,
				getNinthValue(), getPayload()));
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

	public int getNinthValue() {
		return ninthValue;
	}

	public void setNinthValue(int value) {
		this.ninthValue = value;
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
