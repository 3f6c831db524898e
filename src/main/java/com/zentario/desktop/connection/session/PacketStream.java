package com.zentario.desktop.connection.session;

/**
 * Reads little-endian fields of a received packet. The position is an index into the whole array,
 * so it can be handed to copyBytes as the source offset.
 */
public class PacketStream {
	private final byte[] data;
	private int position;

	public PacketStream(byte[] data, int offset) {
		this.data = data;
		this.position = offset;
	}

	public int position() {
		return position;
	}

	public void skip(int length) {
		position += length;
	}

	public int readByte() {
		return data[position++] & 0xFF;
	}

	public int readInt() {
		return readByte() | readByte() << 8 | readByte() << 16 | readByte() << 24;
	}

	/**
	 * Copies length bytes from offset into target without moving the position.
	 */
	public void copyBytes(byte[] target, int targetOffset, int offset, int length) {
		System.arraycopy(data, offset, target, targetOffset, length);
	}
}
