/*
 * Builds a command's bytes step by step. Subclass constructors and callers push values through the
 * write methods into the inherited byte buffer, and encoding only finishes what is already there.
 * After its header, a subclass may call markWriteIntDataLen to reserve a four-byte length slot.
 * encodeByteData later fills that slot with the number of bytes written after it. Stream failures
 * come out as the unchecked SessionException, so callers need no throws clauses.
 */
package com.zentario.desktop.command;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.exception.SessionException;
import com.zentario.desktop.io.DataWriter;

import java.io.IOException;

public abstract class BufferedCommand extends Command {
	private DataWriter out;
	private int dataLenStartPos;

	public BufferedCommand(int version, int initialBufferSz) {
		super(version, initialBufferSz);
		out = new DataWriter(byteDataOut);
	}

	protected BufferedCommand(byte[] byteData, int offset) {
		super(byteData, offset);
	}

	@Override
	protected synchronized void encodeByteData() throws IOException {
		if (!encoded) {
			// The mark stays 0 unless markWriteIntDataLen ran after the two-byte type id, so this
			// skips patching when no length slot was reserved; the encoded flag keeps a later call
			// from patching again.
			if (dataLenStartPos >= 2)
				rewriteDataLen();
			encoded = true;
		}
	}

	// the length counts only the bytes after the reserved int
	protected void rewriteDataLen() {
		// Example: a mark at 3 reserves bytes 3 to 6; if writing then reaches position 17, the
		// stored length is 17 - 3 - 4 = 10.
		int val = byteDataOut.getPosition() - dataLenStartPos - 4;
		writeInt(dataLenStartPos, val);
	}

	protected void markWriteIntDataLen() {
		this.dataLenStartPos = byteDataOut.getPosition();
		writeInt(0); // reserve the space
	}

	public void write(int b) {
		try {
			out.write(b);
		} catch (IOException e) {
			throw new SessionException(e);
		}
	}

	public void writeByte(int v) {
		try {
			out.write(v);
		} catch (IOException e) {
			throw new SessionException(e);
		}
	}

	public void writeBoolean(boolean v) {
		try {
			out.writeBoolean(v);
		} catch (IOException e) {
			throw new SessionException(e);
		}
	}

	public void writeInt(int v) {
		try {
			out.writeInt(v);
		} catch (IOException e) {
			throw new SessionException(e);
		}
	}

	public void writeLong(long v) {
		try {
			out.writeLong(v);
		} catch (IOException e) {
			throw new SessionException(e);
		}
	}

	public void writeShort(int v) {
		try {
			out.writeShort(v);
		} catch (IOException e) {
			throw new SessionException(e);
		}
	}

	public void write(byte b[]) {
		try {
			out.write(b);
		} catch (IOException e) {
			throw new SessionException(e);
		}
	}

	public void write(byte b[], int off, int len) {
		try {
			out.write(b, off, len);
		} catch (IOException e) {
			throw new SessionException(e);
		}
	}

	/**
	 * Null and empty arrays both encode as a lone count of 0, so a reader cannot tell them apart.
	 */
	public void writeIntWithLen(int[] arr) {
		try {
			if (arr != null && arr.length != 0) {
				out.writeInt(arr.length);
				for (int i : arr) {
					out.writeInt(i);
				}
			} else {
				out.writeInt(0);
			}
		} catch (IOException e) {
			throw new SessionException(e);
		}
	}

	/**
	 * The count is a full four-byte int while each element takes three bytes.
	 */
	public void writeInt24WithLen(int[] arr) {
		try {
			if (arr != null && arr.length != 0) {
				out.writeInt(arr.length);
				for (int i : arr) {
					out.writeInt24(i);
				}
			} else {
				out.writeInt(0);
			}
		} catch (IOException e) {
			throw new SessionException(e);
		}
	}

	public void writeInt24(int v) {
		try {
			out.writeInt24(v);
		} catch (IOException e) {
			throw new SessionException(e);
		}
	}

	public void writeUTF(String str) {
		// Null is rejected before the stream is touched, as a NullPointerException rather than a
		// SessionException.
		if (str == null)
			throw new NullPointerException("str is null");
		try {
			out.writeUTF(str);
		} catch (IOException e) {
			throw new SessionException(e);
		}
	}

}
