package com.zentario.desktop.command;

import com.zentario.desktop.api.constant.CommandType;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Statement command
 * <pre>
 * STATEMENT_CMD
 * -------------------------------
 * |2B command ID                |
 * |1B Version
 * |String Statement             |
 * --------------------------------
 * </pre>
 * @see Command
 */
public class StatementCommand extends BufferedCommand {

	private String statement;

	public StatementCommand(String statement) {
		// The bytes are written at construction. No length slot is marked, so BufferedCommand's
		// encode leaves them unchanged.
		super(0, 32);

		this.statement = statement;
		this.writeShort(getType().getId());
		this.writeByte(version);
		// statement must not be null, because BufferedCommand.writeUTF throws
		// NullPointerException.
		this.writeUTF(statement);
	}

	public StatementCommand(byte[] byteData, int offset,
			byte[] metaDataArray, int metaDataOffset) throws IOException  {
		super(byteData, offset);
		restoreMetaData(metaDataArray, metaDataOffset);
	}

	@Override
	public CommandType getType() {
		return CommandType.STATEMENT_CMD;
	}

	/**
	 * Decode statement from the beginning of this command byte data
	 * 
	 * @param arr metaer data
	 * @param offset offset for arr
	 * @throws IOException If an I/O error occurs
	 */
	@Override
	public void restoreMetaData(byte[] arr, int offset) throws IOException {
		// The type id is skipped, then the version and statement are read in the order the
		// constructor wrote them.
		DataInputStream in = getByteDataInputStream();
		in.readShort();
		this.version = in.readByte();
		statement = in.readUTF();
	}
	
	public String getStatement() {
		return statement;
	}
}
