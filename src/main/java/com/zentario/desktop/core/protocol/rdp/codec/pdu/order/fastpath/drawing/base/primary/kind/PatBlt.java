package com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.primary.kind;

import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.ResidualBlock;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs.ByteValueBlock;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs.OffsetValueBlock;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs.PackedColorBlock;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.protocol.contracts.PatBltOrder;

/**
 * Twelve-slot decoder that exposes its fields through PatBltOrder. The first to eleventh values
 * back getStatus through getDelay, and the header backs getKey.
 */
public class PatBlt extends ResidualBlock implements PatBltOrder {
	int firstValue = 0;
	int secondValue = 0;
	int thirdValue = 0;
	int fourthValue = 0;
	int fifthValue = 0;
	int sixthValue = 0;
	int seventhValue = 0;
	int eighthValue = 0;
	int ninthValue = 0;
	int tenthValue = 0;
	int eleventhValue = 0;
	/**
	 * The default has the same 7-byte length that slot 11 reads.
	 */
	byte[] header = new byte[7];

	public PatBlt(RdpSession session) {
		super(session);
	}

	@Override
	public int getOffset() {
		return 1;
	}

	@Override
	public int getLength() {
		return 2;
	}

	@Override
	public int getCount() {
		// Matches slots 0 to 11 in decodeItem.
		return 12;
	}

	@Override
	public void decodeItem(int counter, int fieldValue, boolean offsetMode,
			byte[] buffer, Counter position) {
		switch (counter) {
		// Slots 0 to 3 pass getStatus, getMode, getLevel and getIndex as the current value. These
		// return the first to fourth fields, so renaming either side must keep that pairing.
		case 0: {
			setFirstValue(OffsetValueBlock.readOffset(this, buffer, position,
					getStatus(), offsetMode));
			break;
		}
		case 1: {
			setSecondValue(OffsetValueBlock.readOffset(this, buffer, position,
					getMode(), offsetMode));
			break;
		}
		case 2: {
			setThirdValue(OffsetValueBlock.readOffset(this, buffer, position,
					getLevel(), offsetMode));
			break;
		}
		case 3: {
			setFourthValue(OffsetValueBlock.readOffset(this, buffer, position,
					getIndex(), offsetMode));
			break;
		}
		case 4: {
			setFifthValue(ByteValueBlock.readByteValue(this, buffer, position));
			break;
		}
		case 5: {
			// Slots 5 and 6 use PackedColorBlock, unlike the byte slots 7 to 10.
			setSixthValue(PackedColorBlock.readPacked(this, buffer, position));
			break;
		}
		case 6: {
			setSeventhValue(PackedColorBlock.readPacked(this, buffer, position));
			break;
		}
		case 7: {
			setEighthValue(readUnsignedByte(buffer, position));
			break;
		}
		case 8: {
			setNinthValue(readUnsignedByte(buffer, position));
			break;
		}
		case 9: {
			setTenthValue(readUnsignedByte(buffer, position));
			break;
		}
		case 10: {
			setEleventhValue(readUnsignedByte(buffer, position));
			break;
		}
		case 11: {
			setHeader(readBytes(buffer, position, 7));
			break;
		}
		}
	}

	/**
	 * Copies through the PatBltOrder getters in slot order. The header array is shared with the
	 * new block, and no segments are built.
	 */
	@Override
	public ResidualBlock nextBlock() {
		PatBlt result = new PatBlt(getSession());
		result.setFirstValue(getStatus());
		result.setSecondValue(getMode());
		result.setThirdValue(getLevel());
		result.setFourthValue(getIndex());
		result.setFifthValue(getTotal());
		result.setSixthValue(getLimit());
		result.setSeventhValue(getMinimum());
		result.setEighthValue(getMaximum());
		result.setNinthValue(getTimeout());
		result.setTenthValue(getRetries());
		result.setEleventhValue(getDelay());
		result.setHeader(getKey());
		return result;
	}

	/**
	 * This is always the opposite of isEnabled, so both depend only on tenthValue.
	 */
	@Override
	public boolean isActive() {
		return !(isEnabled());
	}

	@Override
	public boolean isEnabled() {
		// Checks 128 against tenthValue through hasFlag. tenthValue is the byte read in slot 9 and
		// returned by getRetries.
		return hasFlag(getRetries(), 128);
	}

	@Override
	public int getStatus() {
		return firstValue;
	}

	public void setFirstValue(int value) {
		this.firstValue = value;
	}

	@Override
	public int getMode() {
		return secondValue;
	}

	public void setSecondValue(int value) {
		this.secondValue = value;
	}

	@Override
	public int getLevel() {
		return thirdValue;
	}

	public void setThirdValue(int value) {
		this.thirdValue = value;
	}

	@Override
	public int getIndex() {
		return fourthValue;
	}

	public void setFourthValue(int value) {
		this.fourthValue = value;
	}

	@Override
	public int getTotal() {
		return fifthValue;
	}

	public void setFifthValue(int value) {
		this.fifthValue = value;
	}

	@Override
	public int getLimit() {
		return sixthValue;
	}

	public void setSixthValue(int value) {
		this.sixthValue = value;
	}

	@Override
	public int getMinimum() {
		return seventhValue;
	}

	public void setSeventhValue(int value) {
		this.seventhValue = value;
	}

	@Override
	public int getMaximum() {
		return eighthValue;
	}

	public void setEighthValue(int value) {
		this.eighthValue = value;
	}

	@Override
	public int getTimeout() {
		return ninthValue;
	}

	public void setNinthValue(int value) {
		this.ninthValue = value;
	}

	@Override
	public int getRetries() {
		return tenthValue;
	}

	public void setTenthValue(int value) {
		this.tenthValue = value;
	}

	@Override
	public int getDelay() {
		return eleventhValue;
	}

	public void setEleventhValue(int value) {
		this.eleventhValue = value;
	}

	@Override
	public byte[] getKey() {
		return header;
	}

	public void setHeader(byte[] value) {
		this.header = value;
	}
}
