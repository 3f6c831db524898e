package com.zentario.desktop.connection.session;

/**
 * Fixed-size packet buffer with a read/write position, an end mark, a data start and the offsets of
 * the protocol headers written into it.
 */
public class OutgoingPacket {
	private final byte[] data;
	private int position = 0;
	private int end = 0;
	private int start = 0;
	private final int[] headers = new int[8];

	public OutgoingPacket(int size) {
		data = new byte[size];
	}

	public int size() {
		return data.length;
	}

	public int getPosition() {
		return position;
	}

	public int position() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void skip(int length) {
		position += length;
	}

	public int getEnd() {
		return end;
	}

	public void markEnd() {
		end = position;
	}

	public void finish() {
		markEnd();
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	/**
	 * Remembers the current position as the start of the header of the given type.
	 */
	public void setHeader(int type) {
		headers[type] = position;
	}

	public int getHeader(int type) {
		return headers[type];
	}

	public int read8() {
		return data[position++] & 0xFF;
	}

	public int readBigEndian16() {
		return (read8() << 8) | read8();
	}

	public int readLittleEndian16() {
		return read8() | (read8() << 8);
	}

	public int readLittleEndian32() {
		return readLittleEndian16() | (readLittleEndian16() << 16);
	}

	public void write8(int value) {
		data[position++] = (byte) value;
	}

	public void writeBigEndian16(int value) {
		write8(value >> 8);
		write8(value);
	}

	public void writeShort(int value) {
		write8(value);
		write8(value >> 8);
	}

	public void writeInt(int value) {
		writeShort(value);
		writeShort(value >> 16);
	}

	/**
	 * Copies bytes to the given offset and moves the position past them.
	 */
	public void writeBytes(byte[] source, int sourceOffset, int offset, int length) {
		System.arraycopy(source, sourceOffset, data, offset, length);
		position = offset + length;
	}

	/**
	 * Copies bytes in without moving the position.
	 */
	public void copyFromByteArray(byte[] source, int sourceOffset, int offset, int length) {
		System.arraycopy(source, sourceOffset, data, offset, length);
	}

	/**
	 * Copies bytes of this packet into another one without moving either position.
	 */
	public void copyToPacket(OutgoingPacket target, int offset, int targetOffset, int length) {
		System.arraycopy(data, offset, target.data, targetOffset, length);
	}
}
