package com.zentario.desktop.command;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.CommandType;
import com.zentario.desktop.cache2.ByteArrayAllocator;
import com.zentario.desktop.io.DataWriter;
import com.zentario.desktop.quantize.CommandParser;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Combines several commands into a single command
 *
 * @see Command
 */
public class CombineCommand extends Command {
	public static final int VERSION_SHORT_LENGTHS = 0x0;
	public static final int VERSION_INT_LENGTHS = 0x1;
	/**
	 * Every command in this list holds a reference taken by addCommand; releaseCommands drops
	 * those references and empties the list.
	 */
	private List<Command> commands = new ArrayList<Command>();
	private int extraCursorCount = 0;
	Command cursorCommand = null;

	/** Default constructor **/
	public CombineCommand() {
		// New instances always use 4-byte item lengths. The short-length version is only met when
		// decoding.
		super(VERSION_INT_LENGTHS);
	}

	/**
	 * Creates a CombineCommand instance from an encoded byte array.
	 *
	 * @param byteData
	 *            - This parameter is an encoded command data. It must not be
	 *            null.
	 * @param offset
	 *            - This parameter is an index indicate the begin of the encoded
	 *            command data in the byteData.
	 */
	public CombineCommand(byte[] byteData, int offset) throws IOException {
		super(byteData, offset);

		decodeCommands();
	}

	@Override
	public CommandType getType() {
		return CommandType.SSH_COMBINE;
	}

	/**
	 * The reference is taken before the add so the command stays alive until releaseCommands frees
	 * it.
	 */
	public synchronized void addCommand(Command command) {
		command.addReference();
		commands.add(command);
	}

	public synchronized int getCommandCount() {
		return commands.size();
	}

	// remove duplicate cursor command, only keep cursor position and shape from
	// last cursor command
	public synchronized int collapseCursors() throws IOException {
		// Once encoded, the bytes are fixed and the list has already been released, so there is
		// nothing to collapse.
		if (encoded)
			return 0;

		// Walking from the end makes the last cursor command the one kept. Every earlier cursor
		// command is counted as extra and skipped on encode.
		for (int i = commands.size() - 1; i >= 0; i--) {
			Command command = commands.get(i);
			if (command.getType() == CommandType.SSH_CURSOR_CMD) {

				if (this.cursorCommand == null)
					this.cursorCommand = command;
				else
					extraCursorCount++;
			}
		}

		/* encode itself again */
		encodeByteData();

		// The sub-commands' bytes now live in this command's data, so their references are
		// dropped. After this the list is empty and getCommandCount returns 0.
		releaseCommands();

		return extraCursorCount;
	}

	@Override
	protected synchronized void encodeByteData() throws IOException {
		if (!encoded) {
			DataWriter writer = new DataWriter(byteDataOut);

			writer.writeShort(getType().getId());
			writer.writeByte(version);

			// The count must match what the loop below writes. For example, 5 commands holding 3
			// cursors give extraCursorCount 2, so 3 items are written.
			writer.writeShort(commands.size() - extraCursorCount);

			for (Command command : commands) {
				/* skip every cursor command except the kept one, when one was kept */
				if (command.getType() == CommandType.SSH_CURSOR_CMD && this.cursorCommand != null
						&& command != this.cursorCommand)
					continue;

				// The width of the length prefix follows the version and must match
				// readItemLength.
				writeItemLength(writer, command.getDataLen());
				command.writeDataTo(writer);
			}
			encoded = true;
		}
	}

	protected void decodeCommands() throws IOException {
		releaseCommands();

		DataInputStream in = getByteDataInputStream();

		// read command type
		in.readShort();
		// The version is read before the loop because it decides how wide each item length is.
		version = in.readByte();

		// read rendering items number
		int count = in.readUnsignedShort();
		for (int i = 0; i < count; i++) {
			int assumedLen = readItemLength(in);
			// This rejects a negative length (possible with int lengths) or one longer than the
			// bytes left, before any buffer is allocated.
			if (assumedLen < 0 || assumedLen > in.available())
				throw new IOException("Invalid item length: " + assumedLen);
			byte[] subBytes = ByteArrayAllocator.get(assumedLen);

			in.readFully(subBytes, 0, assumedLen);
			Command cmd = CommandParser.createCommand(subBytes, assumedLen, null, 0);
			commands.add(cmd);
		}
	}

	private synchronized void releaseCommands() {
		for (Command command : commands) {
			command.removeReferenceAndTryFree();
		}
		commands.clear();
	}

	/**
	 * @return the commands kept
	 */
	public List<Command> getCommands() {
		// This returns the live list, not a copy. It is empty after collapseCursors.
		return commands;
	}

	private int readItemLength(DataInputStream in) throws IOException {
		if (version == VERSION_INT_LENGTHS)
			return in.readInt();
		else
			return in.readUnsignedShort();
	}

	private void writeItemLength(DataWriter writer, int len) throws IOException {
		if (version == VERSION_INT_LENGTHS)
			writer.writeInt(len);
		else
			writer.writeShort(len);
	}
}
