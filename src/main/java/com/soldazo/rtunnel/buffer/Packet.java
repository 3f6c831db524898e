package com.soldazo.rtunnel.buffer;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * Binary frame of the rtunnel: a 5-byte head [protocol:byte][data length:int], then the data.
 * Data is appended with the feed* methods and read in order with the extract* methods.
 * Protocols: 0 heartbeat, 1 heartbeat ack, 2/3 tunnel request/reply, 4 new socket (bind),
 * 5 ACK_NEW_TCP_SOCKET, 6 data, 10/11 mode hello/ack.
 * The bytes live in a heap array, so a packet needs no release.
 */
public class Packet {

	public static final int HEAD_SIZE = 5;

	public static final Packet HEARTBEAT = control(0);

	public static final Packet ACK_HEARTBEAT = control(1);

	private byte[] buf;

	/** end of the written bytes, head included */
	private int index;

	/** next byte the extract* methods read */
	private int readerIndex;

	public Packet(int initSize) {
		buf = new byte[HEAD_SIZE + Math.max(initSize, 0)];
		clear();
	}

	private static Packet control(int protocol) {
		Packet p = new Packet(0);
		p.setProtocol(protocol);
		return p;
	}

	public static void setControlPacket(Packet p, int protocol, int value) {
		p.clear();
		p.setProtocol(protocol);
		p.feedInt(value);
	}

	public void clear() {
		buf[0] = 0;
		index = HEAD_SIZE;
		readerIndex = HEAD_SIZE;
		writeLength();
	}

	public void setProtocol(int protocol) {
		buf[0] = (byte) protocol;
	}

	public int getProtocol() {
		return buf[0] & 0xFF;
	}

	public boolean isProtocol(int protocol) {
		return getProtocol() == protocol;
	}

	public boolean isHeartBeat() {
		return isProtocol(0);
	}

	public boolean isAckHeartBeat() {
		return isProtocol(1);
	}

	public void feedBytes(byte[] bytes) {
		ensure(index + bytes.length);
		System.arraycopy(bytes, 0, buf, index, bytes.length);
		index += bytes.length;
		writeLength();
	}

	public void feedInt(int v) {
		feedBytes(new byte[] { (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v });
	}

	public void extractBytes(byte[] dst) {
		if (readerIndex + dst.length > index) {
			throw new IndexOutOfBoundsException("packet has " + (index - readerIndex) + " bytes left, " + dst.length + " wanted");
		}
		System.arraycopy(buf, readerIndex, dst, 0, dst.length);
		readerIndex += dst.length;
	}

	public int extractInt() {
		byte[] b = new byte[4];
		extractBytes(b);
		return (b[0] & 0xFF) << 24 | (b[1] & 0xFF) << 16 | (b[2] & 0xFF) << 8 | (b[3] & 0xFF);
	}

	/**
	 * Data byte at i (0 is the first byte after the head); the read position does not move.
	 */
	public byte byteAt(int i) {
		return buf[HEAD_SIZE + i];
	}

	public int getDataLen() {
		return index - HEAD_SIZE;
	}

	/**
	 * Length of the whole packet, head included.
	 */
	public int getIndex() {
		return index;
	}

	public String getTypeDesc() {
		switch (getProtocol()) {
		case 0: return "HEARTBEAT";
		case 1: return "ACK_HEARTBEAT";
		case 2: return "TUNNEL_REQUEST";
		case 3: return "TUNNEL_REPLY";
		case 4: return "NEW_TCP_SOCKET";
		case 5: return "ACK_NEW_TCP_SOCKET";
		case 6: return "DATA";
		case 10: return "MODE_HELLO";
		case 11: return "MODE_ACK";
		default: return "UNKNOWN(" + getProtocol() + ")";
		}
	}

	/**
	 * Head and data, sharing this packet's bytes.
	 */
	public ByteBuf wrapPacket() {
		return Unpooled.wrappedBuffer(buf, 0, index);
	}

	/**
	 * The data alone, sharing this packet's bytes.
	 */
	public ByteBuf wrapPacketData() {
		return Unpooled.wrappedBuffer(buf, HEAD_SIZE, index - HEAD_SIZE);
	}

	/**
	 * Reads one whole packet of totalLength bytes (head included) from in.
	 */
	public void readPacket(ByteBuf in, int totalLength) {
		ensure(totalLength);
		in.readBytes(buf, 0, totalLength);
		index = totalLength;
		readerIndex = HEAD_SIZE;
	}

	/**
	 * Takes every readable byte of in as the data; the protocol stays as set.
	 */
	public void readData(ByteBuf in) {
		int len = in.readableBytes();
		ensure(HEAD_SIZE + len);
		in.readBytes(buf, HEAD_SIZE, len);
		index = HEAD_SIZE + len;
		readerIndex = HEAD_SIZE;
		writeLength();
	}

	private void ensure(int size) {
		if (size > buf.length) {
			byte[] n = new byte[Math.max(size, buf.length * 2)];
			System.arraycopy(buf, 0, n, 0, index);
			buf = n;
		}
	}

	private void writeLength() {
		int len = index - HEAD_SIZE;
		buf[1] = (byte) (len >>> 24);
		buf[2] = (byte) (len >>> 16);
		buf[3] = (byte) (len >>> 8);
		buf[4] = (byte) len;
	}

	@Override
	public String toString() {
		return "Packet[" + getTypeDesc() + ", dataLen=" + getDataLen() + "]";
	}
}
