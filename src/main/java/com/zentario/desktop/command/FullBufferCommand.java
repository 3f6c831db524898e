/*
 * Builds a full-buffer command whose header is written in the constructor: type id, version,
 * buffer id, buffer length and a mode byte. A reserved length slot follows, covering the entries
 * appended later with writeEntry. The byte-data constructor instead decodes id, length and mode
 * from the same header layout.
 */
package com.zentario.desktop.command;

import com.zentario.desktop.api.constant.CommandType;

import java.awt.Rectangle;
import java.io.DataInputStream;
import java.io.IOException;

public class FullBufferCommand extends BufferedCommand {
	private int mode = 0x0;
	private int bufferId;
	private int bufferLength;
	private int reserved1;
	private int reserved2;
	
	public FullBufferCommand(int id, int bufferLength, int reserved1, int reserved2, int mode) {
		super(0, 512);
		
		this.bufferId = id;
		this.bufferLength = bufferLength;
		this.reserved1 = reserved1;
		this.reserved2 = reserved2;
		this.mode = mode;
		
		this.writeShort(getType().getId());
		this.writeByte(version);
		this.writeShort(bufferId);
		this.writeInt(bufferLength);
		this.write(mode);
		// Must come last in the header so the length counts only the entries that follow.
		this.markWriteIntDataLen();
	}
	
	public FullBufferCommand(byte[] byteData, int offset, byte[] metaDataArray, int metaDataOffset) 
			throws IOException {
		super(byteData, offset);
		
		restoreMetaData(metaDataArray, metaDataOffset);
	}
	
	/**
	 * Decode id, buffer length and mode from the beginning of this
	 * command byte data
	 * 
	 * @throws IOException
	 *             If an I/O error occurs
	 */
	@Override
	public void restoreMetaData(byte[] arr, int offset) throws IOException {
		DataInputStream in = getByteDataInputStream();
		// read the type
		in.readShort();
		version = in.readByte();
		
		// Decoding stops after the mode byte; the reserved length slot and the entries are not
		// read here.
		bufferId = in.readShort();
		bufferLength = in.readInt();
		mode = in.readByte();
	}

	@Override
	public CommandType getType() {
		return CommandType.SSH_FULL_BUFFER;
	}
	
	/**
	 * Each entry is three shorts, two single bytes and a string; alias must not be null because
	 * writeUTF rejects it.
	 */
	public void writeEntry(int relativeOffset, int clientLen, 
			int serverLen, int justify, int arrangement, String alias) {
		this.writeShort(relativeOffset);
		this.writeShort(clientLen);
		this.writeShort(serverLen);
		this.write(justify);
		this.write(arrangement);
		this.writeUTF(alias);
	}

	@Override
	public Rectangle getBounds() {
		return new Rectangle(0, 0, 0, 0);
	}

	@Override
	public boolean isDrawable() {
		return true;
	}
}
