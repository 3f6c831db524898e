package com.zentario.common.util.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read through it and tells the listener the total once, when the end of the
 * stream is reached.
 */
public class LengthListenerInputStream extends FilterInputStream {

	public interface LengthListener {
		void onLength(long length);
	}

	private final LengthListener listener;

	private long length;

	private boolean reported;

	public LengthListenerInputStream(InputStream in, LengthListener listener) {
		super(in);
		this.listener = listener;
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		if (b == -1) {
			onEnd();
		} else {
			length++;
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = super.read(b, off, len);
		if (n == -1) {
			onEnd();
		} else {
			length += n;
		}
		return n;
	}

	@Override
	public long skip(long n) throws IOException {
		long skipped = super.skip(n);
		length += skipped;
		return skipped;
	}

	@Override
	public boolean markSupported() {
		return false;
	}

	private void onEnd() {
		if (!reported) {
			reported = true;
			if (listener != null) {
				listener.onLength(length);
			}
		}
	}
}
