/*
 * Groups commands into one batch whose summed data length stays within MAX_DATA_LEN bytes. add
 * takes a reference on each command it accepts. encodeByteData writes a header with the command
 * count, then each command's length followed by its bytes. free releases the base data and then
 * drops the reference held on each member.
 */
package com.zentario.desktop.command;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.CommandType;
import com.zentario.desktop.io.DataWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BatchCommand extends Command {
	public static final int MAX_DATA_LEN = 1024 * 1024;

	private List<Command> commands = new ArrayList<Command>();
	private int dataLen;

	@Override
	public CommandType getType() {
		return CommandType.BATCH_CMD;
	}

	public boolean add(Command command) {
		// A command that would push the total past the cap is refused, and no reference is taken
		// on it. For example, at a total of 1048000 bytes a 600-byte command gives 1048600, which
		// is over 1048576, so it is rejected.
		if (dataLen + command.getDataLen() > MAX_DATA_LEN) {
			return false;
		}

		command.addReference();
		commands.add(command);
		dataLen += command.getDataLen();
		return true;
	}

	@Override
	protected void encodeByteData() throws IOException {
		if (encoded) {
			return;
		}

		// The loop walks a snapshot copy of the list, so it iterates a fixed set of entries.
		List<Command> commands = new ArrayList<Command>(this.commands);

		DataWriter writer = new DataWriter(byteDataOut);
		writer.writeShort(getType().getId());
		writer.writeByte(version);
		writer.writeInt(commands.size());

		for (Command command : commands) {
			writer.writeInt(command.getDataLen());
			writer.write(command.getDataBuffer(), 0, command.getDataLen());
		}
		writer.flush();
		encoded = true;
	}

	@Override
	public synchronized void free() {
		super.free();
		// Each member got one reference in add, and each gets one removal here.
		for (Command command : commands) {
			command.removeReferenceAndTryFree();
		}
	}

	public List<Command> getCommands() {
		return commands;
	}
}
