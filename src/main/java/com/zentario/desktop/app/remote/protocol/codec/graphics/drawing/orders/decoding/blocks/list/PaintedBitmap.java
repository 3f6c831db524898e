package com.zentario.desktop.app.remote.protocol.codec.graphics.drawing.orders.decoding.blocks.list;

import com.zentario.desktop.connection.session.BitmapData;

/**
 * A cached bitmap or brush as decoded pixels: its cache id and index, row stride and, for
 * bitmaps, the data sent on to the client.
 */
public interface PaintedBitmap {
	BitmapData getBitmap();

	int[] getPixels();

	int getSourceX();

	int getSourceY();

	int getStride();
}
