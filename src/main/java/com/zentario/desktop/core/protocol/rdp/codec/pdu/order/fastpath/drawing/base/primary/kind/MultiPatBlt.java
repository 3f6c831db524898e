package com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.primary.kind;

import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.ResidualBlock;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs.ByteValueBlock;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs.OffsetValueBlock;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs.PackedColorBlock;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs.PartitionDecoder;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs.VarByteArrayBlock;
import com.zentario.desktop.app.clipboard.model.SizedRectangle;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

/**
 * Fourteen-slot decoder with a 7-byte header and variable-length data. Segments are built only in
 * nextBlock, from twelfthValue and data.
 */
public class MultiPatBlt extends ResidualBlock {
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
	 * Starts at the same 7-byte length that slot 11 reads, so in this class the header is 7 bytes
	 * whether or not slot 11 was decoded.
	 */
	byte[] header = new byte[7];
	int twelfthValue = 0;
	byte[] data = EMPTY_BYTES;
	SizedRectangle[] segments = null;

	public MultiPatBlt(RdpSession session) {
		super(session);
	}

	@Override
	public int getOffset() {
		return 16;
	}

	@Override
	public int getLength() {
		return 2;
	}

	@Override
	public int getCount() {
		// Matches slots 0 to 13 in decodeItem. The header counts as one slot.
		return 14;
	}

	/**
	 * All cases advance one shared position, so reordering them changes which bytes each field
	 * gets. An index outside 0 to 13 reads nothing.
	 */
	@Override
	public void decodeItem(int counter, int fieldValue, boolean offsetMode,
			byte[] buffer, Counter position) {
		switch (counter) {
		// Slots 0 to 3 hand their current value and offsetMode to readOffset, so the earlier value
		// is an input to the new one.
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
			// Slots 5 and 6 use PackedColorBlock, unlike the single-byte slots 7 to 10.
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
		// twelfthValue is read right before data and is the count nextBlock passes to
		// decodeBlocks.
		case 12: {
			setTwelfthValue(readUnsignedByte(buffer, position));
			break;
		}
		case 13: {
			setData(VarByteArrayBlock.readVarBytes(this, buffer, position));
			break;
		}
		}
	}

	/**
	 * Copies all fields into a new block. The header and data arrays are shared by reference with
	 * it, so changing one block's array changes the other's.
	 */
	@Override
	public ResidualBlock nextBlock() {
		MultiPatBlt result = new MultiPatBlt(getSession());
		result.setFirstValue(getFirstValue());
		result.setSecondValue(getSecondValue());
		result.setThirdValue(getThirdValue());
		result.setFourthValue(getFourthValue());
		result.setFifthValue(getFifthValue());
		result.setSixthValue(getSixthValue());
		result.setSeventhValue(getSeventhValue());
		result.setEighthValue(getEighthValue());
		result.setNinthValue(getNinthValue());
		result.setTenthValue(getTenthValue());
		result.setEleventhValue(getEleventhValue());
		result.setHeader(getHeader());
		result.setTwelfthValue(getTwelfthValue());
		result.setData(getData());
		result.setSegments(PartitionDecoder.decodeBlocks(this,
				getTwelfthValue(), getData()));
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

	public int getTenthValue() {
		return tenthValue;
	}

	public void setTenthValue(int value) {
		this.tenthValue = value;
	}

	public int getEleventhValue() {
		return eleventhValue;
	}

	public void setEleventhValue(int value) {
		this.eleventhValue = value;
	}

	public byte[] getHeader() {
		return header;
	}

	public void setHeader(byte[] value) {
		this.header = value;
	}

	public int getTwelfthValue() {
		return twelfthValue;
	}

	public void setTwelfthValue(int value) {
		this.twelfthValue = value;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] value) {
		this.data = value;
	}

	public SizedRectangle[] getSegments() {
		return segments;
	}

	public void setSegments(SizedRectangle[] value) {
		this.segments = value;
	}
}
