/*
 * Carries per-packet statistics: a command count, data lengths before and after processing, three
 * timing values and a file offset. The field constructor fills values for encodeByteData to write.
 * The byte-array constructor hands the bytes to Command, and restoreMetaData then reads the same
 * fields back in the same order, so the two methods must change together.
 */
package com.zentario.desktop.command;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.CommandType;
import com.zentario.desktop.io.DataWriter;

import java.io.DataInputStream;
import java.io.IOException;

public class PacketInfoCommand extends Command {

	private float cmdCount;
	private int originDataLen;
	private int finalDataLen;
	private int procTime;
	private int compressTime;
	private int sendTime;
	private long offsetInFile;

	public PacketInfoCommand(float cmdCount, int originDataLen,
			int finalDataLen, int procTime, int compressTime, int sendTime,
			long offsetInFile) {
		super(0);
		this.cmdCount = cmdCount;
		this.originDataLen = originDataLen;
		this.finalDataLen = finalDataLen;
		this.procTime = procTime;
		this.compressTime = compressTime;
		this.sendTime = sendTime;
		this.offsetInFile = offsetInFile;
	}

	/**
	 * Decoding path: Command keeps the bytes, then restoreMetaData parses them; the metaData and
	 * metaOffset arguments are passed on but not read there.
	 */
	public PacketInfoCommand(byte[] byteData, int offset, byte[] metaData,
			int metaOffset) throws IOException {
		super(byteData, offset);
		this.restoreMetaData(metaData, metaOffset);
	}

	@Override
	public CommandType getType() {
		return CommandType.PACKET_INFO;
	}

	@Override
	protected synchronized void encodeByteData() throws IOException {
		if (encoded) {
			return;
		}

		DataWriter headerOut = new DataWriter(byteDataOut);

		// Layout is 35 bytes: short id (2), version byte (1), float (4), five ints (20) and a long
		// (8).
		headerOut.writeShort(getType().getId());
		headerOut.writeByte(version);

		headerOut.writeFloat(cmdCount);
		headerOut.writeInt(originDataLen);
		headerOut.writeInt(finalDataLen);
		headerOut.writeInt(procTime);
		headerOut.writeInt(compressTime);
		headerOut.writeInt(sendTime);
		headerOut.writeLong(offsetInFile);

		encoded = true;
	}

	@Override
	public void restoreMetaData(byte[] metaData, int metaOffset)
			throws IOException {
		DataInputStream in = getByteDataInputStream();
		// Discards the type id, which getType already fixes for this class.
		in.readShort();
		version = in.readByte();

		// Read order matches encodeByteData exactly; swapping any two reads shifts every later
		// field.
		cmdCount = in.readFloat();
		originDataLen = in.readInt();
		finalDataLen = in.readInt();
		procTime = in.readInt();
		compressTime = in.readInt();
		sendTime = in.readInt();
		offsetInFile = in.readLong();
	}

	public float getCmdCount() {
		return cmdCount;
	}

	public int getOriginDataLen() {
		return originDataLen;
	}

	public int getFinalDataLen() {
		return finalDataLen;
	}

	public int getProcTime() {
		return procTime;
	}

	public long getOffsetInFile() {
		return offsetInFile;
	}

	public int getCompressTime() {
		return compressTime;
	}

	public int getSendTime() {
		return sendTime;
	}

	@Override
	public String toString() {
		return "PacketInfoCommand{" + "cmdCount=" + cmdCount
				+ ", originDataLen=" + originDataLen + ", finalDataLen="
				+ finalDataLen + ", procTime=" + procTime + ", compressTime="
				+ compressTime + ", sendTime=" + sendTime + ", offsetInFile="
				+ offsetInFile + '}';
	}

}
