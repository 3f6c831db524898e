package com.zentario.common.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtil {

	private static final Logger log = LoggerFactory.getLogger(IOUtil.class);

	private static final int BUFFER_SIZE = 8192;

	/**
	 * Told the byte count copied so far after each block.
	 */
	public interface ProcessListener {
		void onProcess(long copied);
	}

	private IOUtil() {
	}

	/**
	 * Closes c if it is not null; an error on close is logged, not thrown.
	 */
	public static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				log.debug("error closing {}", c, e);
			}
		}
	}

	/**
	 * Closes c if it is not null, ignoring any error.
	 */
	public static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {
				// ignore
			}
		}
	}

	/**
	 * Copies in to out until the end of in and returns the byte count. The listener (may be null)
	 * is told the count after each block. speedLimit is in KB per second; 0 or less copies at full
	 * speed. Neither stream is closed.
	 */
	public static long copyProcess(InputStream in, OutputStream out, ProcessListener listener, int speedLimit)
			throws IOException {
		byte[] buf = new byte[BUFFER_SIZE];
		long total = 0;
		long start = System.currentTimeMillis();
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
			total += n;
			if (listener != null) {
				listener.onProcess(total);
			}
			if (speedLimit > 0) {
				// sleep until the average speed is down to the limit
				long expectedMs = total * 1000L / (speedLimit * 1024L);
				long elapsed = System.currentTimeMillis() - start;
				if (expectedMs > elapsed) {
					try {
						Thread.sleep(expectedMs - elapsed);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						throw new IOException("copy interrupted", e);
					}
				}
			}
		}
		out.flush();
		return total;
	}
}
