package com.zentario.desktop.protocol.contracts;

import com.zentario.desktop.counter.api.Counter;

/**
 * Wraps an element's bytes for the wire (for example in a TPKT header) and reads that wrapping
 * back.
 */
public interface Transformer {
	byte[] transform(byte[] bytes) throws Exception;

	void writeBlock(byte[] bytes, Counter cursor) throws Exception;
}
