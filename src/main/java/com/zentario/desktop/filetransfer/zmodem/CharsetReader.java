package com.zentario.desktop.filetransfer.zmodem;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/**
 * Decodes a shell's byte stream with a charset that can be switched while reading. Each read
 * takes from the stream no more bytes than it returns characters for (a multi-byte character cut
 * at the end waits for the next read), so the bytes that follow stay in the stream for a reader
 * of raw bytes such as a ZModem relay.
 */
public class CharsetReader extends Reader {
	private final InputStream in;
	private volatile CharsetDecoder decoder;
	private final ByteBuffer bytes = ByteBuffer.allocate(8192);

	public CharsetReader(InputStream in, String charset) {
		this.in = in;
		setCharset(charset);
	}

	public void setCharset(String charset) {
		decoder = Charset.forName(charset).newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
				.onUnmappableCharacter(CodingErrorAction.REPLACE);
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		CharBuffer out = CharBuffer.wrap(cbuf, off, len);
		while (out.position() == off) {
			int room = Math.min(bytes.remaining(), Math.max(1, len - bytes.position()));
			int n = in.read(bytes.array(), bytes.position(), room);
			if (n < 0) {
				if (bytes.position() > 0) {
					// a cut character at the end of the stream
					bytes.clear();
					cbuf[off] = '\ufffd';
					return 1;
				}
				return -1;
			}
			bytes.position(bytes.position() + n);
			bytes.flip();
			decoder.decode(bytes, out, false);
			bytes.compact();
		}
		return out.position() - off;
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
