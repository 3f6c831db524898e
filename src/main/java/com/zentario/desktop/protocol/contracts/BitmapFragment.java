package com.zentario.desktop.protocol.contracts;

/**
 * One bitmap of a bitmap update: flags, margins and its pixel data.
 */
public interface BitmapFragment {
	boolean isFinished();

	boolean isReady();

	// the compression header (bitmap.rle.Margins)
	Object getEncoder();

	int getSize();

	void setData(byte[] data);

	void setStatus(int length);
}
