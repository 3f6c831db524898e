/*
 * Marks the start or end of a numbered batch with a fixed layout: type id, version, one kind byte,
 * then the batch id, size, checksum, timestamp and flags as ints. Instances come from createStart
 * or createEnd, or from the decoding constructor, which reads the same fields back through
 * restoreMetaData. The encoder and the decoder must keep the same field order.
 */
package com.zentario.desktop.command;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.CommandType;
import com.zentario.desktop.io.DataWriter;

import java.io.DataInputStream;
import java.io.IOException;

public class BatchEnd extends Command {
	public static final int KIND_START = 0;
	public static final int KIND_END = 1;
	/**
	 * Computed once at class load from a throwaway end marker: its encoded length plus four. With
	 * two-byte shorts and four-byte ints that length is 2 + 1 + 1 + 5 * 4 = 24, so SIZE is 28.
	 */
	public static final int SIZE = createEnd(1).getDataLen() + 4;

	private int kind;
	private int batchId;

	private int size;
	private int checksum;
	private int timestamp;
	private int flags;

	private BatchEnd(int kind, int batchId) {
		super(0);
		this.kind = kind;
		this.batchId = batchId;
	}

	public BatchEnd(byte[] dataBuffer, int dataLen, byte[] metaBuffer, int metaDataLen) throws IOException {
		super(dataBuffer, dataLen);
		restoreMetaData(metaBuffer, metaDataLen);
	}

	public static BatchEnd createStart(int batchId) {
		return new BatchEnd(KIND_START, batchId);
	}

	public static BatchEnd createEnd(int batchId) {
		return new BatchEnd(KIND_END, batchId);
	}

	@Override
	public CommandType getType() {
		return CommandType.BATCH_END;
	}

	public int getKind() {
		return kind;
	}

	public int getBatchId() {
		return batchId;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getChecksum() {
		return checksum;
	}

	public void setChecksum(int checksum) {
		this.checksum = checksum;
	}

	public int getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	@Override
	protected synchronized void encodeByteData() throws IOException {
		// The bytes are produced once and then cached, so size, checksum, timestamp and flags must
		// be set before the first encode; later setter calls do not change the output.
		if (encoded) {
			return;
		}

		DataWriter writer = new DataWriter(byteDataOut);
		writer.writeShort(getType().getId());
		writer.writeByte(version);
		// Only the low eight bits of kind are written, and decoding reads the byte back signed.
		writer.writeByte(kind);
		writer.writeInt(batchId);
		writer.writeInt(size);
		writer.writeInt(checksum);
		writer.writeInt(timestamp);
		writer.writeInt(flags);

		writer.flush();
		encoded = true;
	}

	@Override
	public void restoreMetaData(byte[] bytes, int length) throws IOException {
		// Reads from the command's own data stream rather than the bytes argument.
		DataInputStream in = getByteDataInputStream();
		// The leading type id is read and discarded; the reads after it must mirror encodeByteData
		// field for field.
		in.readShort();
		this.version = in.readByte();

		this.kind = in.readByte();
		this.batchId = in.readInt();
		this.size = in.readInt();
		this.checksum = in.readInt();
		this.timestamp = in.readInt();
		this.flags = in.readInt();
	}

}
