package com.zentario.desktop.protocol.contracts;

/**
 * A binary raster operation (ROP2): combines the destination pixel with the pen colour.
 */
public interface ChannelProcessor {
	int apply(int destination, int pen);
}
