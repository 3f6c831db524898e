/*
 * Carries a start time, a looping flag and a rate, encoded as id, version, long, boolean and int
 * and read back in that same order by restoreMetaData.
 */
package com.zentario.desktop.command;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.CommandType;
import com.zentario.desktop.io.DataReader;
import com.zentario.desktop.io.DataWriter;

import java.io.IOException;

public class PlayInfoCommand extends Command {

	private long startTime;
	private boolean looping;
	private int rate;

	public PlayInfoCommand(long startTime, boolean looping, int rate) {
		super(0);
		this.startTime = startTime;
		this.looping = looping;
		this.rate = rate;
	}

	/**
	 * Defaults the rate to 0.
	 */
	public PlayInfoCommand(long startTime, boolean looping) {
		this(startTime, looping, 0);
	}

	/**
	 * Parses the given bytes through restoreMetaData, which reads from getByteDataInputStream
	 * rather than from its arguments.
	 */
	public PlayInfoCommand(byte[] byteData, int offset) throws IOException {
		super(byteData, offset);
		this.restoreMetaData(byteData, offset);
	}

	@Override
	public CommandType getType() {
		return CommandType.PLAY_INFO;
	}

	/**
	 * Returns false unconditionally, so this command is never reported as reducible.
	 */
	@Override
	public boolean isReducible() {
		return false;
	}

	@Override
	protected synchronized void encodeByteData() throws IOException {
		if (encoded) {
			return;
		}

		DataWriter headerOut = new DataWriter(byteDataOut);

		headerOut.writeShort(getType().getId());
		headerOut.writeByte(version);
		headerOut.writeLong(startTime);
		headerOut.writeBoolean(looping);
		headerOut.writeInt(rate);

		headerOut.flush();

		encoded = true;
	}

	@Override
	public void restoreMetaData(byte[] metaData, int metaOffset)
			throws IOException {
		DataReader in = getByteDataInputStream();
		// Two bytes match the short id written first by encodeByteData.
		in.skipBytes(2); // command id
		version = in.readByte();

		startTime = in.readLong();
		looping = in.readBoolean();
		rate = in.readInt();
	}

}
