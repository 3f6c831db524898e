package com.zentario.common.io;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Reads the big-endian primitive values of a CFS response.
 */
public class CloudDataInputStream extends DataInputStream {

	public CloudDataInputStream(InputStream in) {
		super(in);
	}
}
