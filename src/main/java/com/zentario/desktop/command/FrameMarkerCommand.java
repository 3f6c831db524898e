package com.zentario.desktop.command;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.CommandType;
import com.zentario.desktop.io.DataWriter;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * <pre>
 * RDP frame marker
 *  FRAME_MARKER
 *  ----------------------------------------------
 *  | 2B Command ID | 1B Version                 |
 *  | 2B frame action (0 begin, 1 end) | 4B id   |
 * </pre>
 */
public class FrameMarkerCommand extends Command {
	private int frameAction;

	public FrameMarkerCommand(byte[] byteData, int len) throws IOException {
		super(byteData, len);
		DataInputStream in = getByteDataInputStream();
		in.readShort();
		version = in.readByte();
		frameAction = in.readShort();
	}

	/**
	 * A marker to send: 0 opens a frame, 1 ends it.
	 */
	protected FrameMarkerCommand(int frameAction) {
		super(VERSION_0, 9);
		this.frameAction = frameAction;
	}

	@Override
	public CommandType getType() {
		return CommandType.FRAME_MARKER;
	}

	@Override
	protected void encodeByteData() throws IOException {
		if (encoded) {
			return;
		}
		encoded = true;
		DataWriter out = new DataWriter(byteDataOut);
		encodeHeader(out);
		out.writeShort(frameAction);
		out.writeInt(0);
		out.flush();
	}

	public int getFrameAction() {
		return frameAction;
	}
}
