package com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.primary.kind;

import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.ResidualBlock;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs.OffsetValueBlock;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

/**
 * Seven-slot decoder with no payload and no segments. eighthValue is never read from the buffer
 * and is derived in nextBlock.
 */
public class OpaqueRect extends ResidualBlock {
	int firstValue = 0;
	int secondValue = 0;
	int thirdValue = 0;
	int fourthValue = 0;
	int fifthValue = 0;
	int sixthValue = 0;
	int seventhValue = 0;
	int eighthValue = 0;

	public OpaqueRect(RdpSession session) {
		super(session);
	}

	@Override
	public int getOffset() {
		return 10;
	}

	@Override
	public int getLength() {
		return 1;
	}

	@Override
	public int getCount() {
		// Seven, not eight, because eighthValue has no slot. This matches cases 0 to 6.
		return 7;
	}

	/**
	 * The slots share one position and are read in index order. An index outside 0 to 6 reads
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
		// Slots 4 to 6 are the three byte values that nextBlock packs into eighthValue.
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
		}
	}

	/**
	 * Copies the decoded fields into a new block and fills only its eighthValue from them.
	 */
	@Override
	public ResidualBlock nextBlock() {
		OpaqueRect result = new OpaqueRect(getSession());
		result.setFirstValue(getFirstValue());
		result.setSecondValue(getSecondValue());
		result.setThirdValue(getThirdValue());
		result.setFourthValue(getFourthValue());
		result.setFifthValue(getFifthValue());
		result.setSixthValue(getSixthValue());
		// For inputs in 0 to 255 the masks below remove nothing. For example, 0x12, 0x34 and 0x56
		// pack to 0x563412.
		result.setSeventhValue(getSeventhValue());
		// packs the three components into one value, one byte each
		result.setEighthValue((getFifthValue() & ~0xffff00)
				| ((getSixthValue() << 8) & ~0xff00ff) | ((getSeventhValue() << 16) & ~0xffff));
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
}
