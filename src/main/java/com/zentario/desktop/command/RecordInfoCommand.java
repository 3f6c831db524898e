/*
 * Carries recording metadata: a name, start and end times, a frame count and the desk protocol.
 * encodeByteData writes them after id and version as a UTF string, long, int, long and the
 * protocol's string value. restoreMetaData reads the same sequence and maps the string back
 * through DeskProtocol.byValue.
 */
package com.zentario.desktop.command;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.CommandType;
import com.zentario.desktop.api.constant.DeskProtocol;
import com.zentario.desktop.io.DataReader;
import com.zentario.desktop.io.DataWriter;

import java.io.IOException;

public class RecordInfoCommand extends Command {

	private String name;
	private long startTime;
	private int frames;
	private long endTime;
	private DeskProtocol protocol;

	public RecordInfoCommand(String name, long startTime, int frames,
			long endTime, DeskProtocol protocol) {
		super(0);
		this.name = name;
		this.startTime = startTime;
		this.frames = frames;
		this.endTime = endTime;
		this.protocol = protocol;
	}

	/**
	 * Parses the bytes through restoreMetaData, which reads the stream from getByteDataInputStream
	 * instead of its arguments.
	 */
	public RecordInfoCommand(byte[] byteData, int offset) throws IOException {
		super(byteData, offset);
		this.restoreMetaData(byteData, offset);
	}

	@Override
	public CommandType getType() {
		return CommandType.RECORD_INFO;
	}

	@Override
	protected synchronized void encodeByteData() throws IOException {
		if (encoded) {
			return;
		}

		DataWriter headerOut = new DataWriter(byteDataOut);

		headerOut.writeShort(getType().getId());
		headerOut.writeByte(version);
		headerOut.writeUTF(name);
		headerOut.writeLong(startTime);
		headerOut.writeInt(frames);
		headerOut.writeLong(endTime);
		// The protocol travels as its value string, so decoding relies on DeskProtocol.byValue
		// accepting what value returns.
		headerOut.writeUTF(protocol.value());

		headerOut.flush();

		encoded = true;
	}

	@Override
	public void restoreMetaData(byte[] metaData, int metaOffset)
			throws IOException {
		DataReader in = getByteDataInputStream();
		in.skipBytes(2); // command id
		version = in.readByte();

		name = in.readUTF();
		startTime = in.readLong();
		frames = in.readInt();
		endTime = in.readLong();
		protocol = DeskProtocol.byValue(in.readUTF());
	}

}
