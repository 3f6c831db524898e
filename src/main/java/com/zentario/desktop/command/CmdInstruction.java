package com.zentario.desktop.command;

import com.zentario.desktop.api.cmd.AbstractDiskCommand;
import com.zentario.desktop.api.constant.CommandType;

/**
 * <pre>
 * Reply to a disk operation of the client
 *  DISK
 *  ----------------------------------------------
 *  | 2B Command ID | 1B Version                 |
 *  | UTF operation | 4B request index           |
 *  | 1B success, then what the operation writes |
 * </pre>
 */
public class CmdInstruction extends AbstractDiskCommand {
	private final String op;
	private final int requestIndex;

	public CmdInstruction(String op, int requestIndex) {
		super(0, 64);
		this.op = op;
		this.requestIndex = requestIndex;
		writeHeader();
	}

	public CmdInstruction(byte[] byteData, int len, byte[] metaData, int metaLen) {
		super(byteData, len);
		this.op = null;
		this.requestIndex = 0;
	}

	private void writeHeader() {
		writeShort(getType().getId());
		writeByte(version);
		writeUTF(op);
		writeInt(requestIndex);
	}

	@Override
	public CommandType getType() {
		return CommandType.DISK;
	}

	@Override
	public void success() {
		writeBoolean(true);
	}

	/**
	 * Drops what was written after the header and marks the operation failed; the reason follows.
	 */
	public void reset() {
		byteDataOut.reset();
		writeHeader();
		writeBoolean(false);
	}
}
