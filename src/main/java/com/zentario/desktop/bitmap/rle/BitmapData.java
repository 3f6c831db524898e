package com.zentario.desktop.bitmap.rle;

import com.zentario.desktop.codec.ColorDepthValidator;
import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.protocol.contracts.BitmapFragment;

/**
 * A bitmap rectangle update: bounding box, size, pixel depth,
 * flags and pixel data.
 */
public class BitmapData extends OutboundPacket implements BitmapFragment {

	/** Left edge of the bitmap rectangle */
	int left = 0;

	/** Top edge of the bitmap rectangle */
	int top = 0;

	/** Right edge of the bitmap rectangle */
	int right = 0;

	/** Bottom edge of the bitmap rectangle */
	int bottom = 0;

	/** Bitmap width in pixels */
	int width = 0;

	/** Bitmap height in pixels */
	int height = 0;

	/** Bits per pixel */
	int bpp = 0;

	/** Bitmap flags */
	int flags = 0;

	/** Data length */
	int dataLength = 0;

	/** Margins of the bitmap, created on first use */
	Margins insets = null;

	/** Pixel data */
	byte[] data = DEFAULT_DATA;

	/** Pixel array */
	int[] pixels = null;

	/** Bitmap built from the decoded data */
	com.zentario.desktop.connection.session.BitmapData bitmap = null;

	/**
	 * Create a BitmapData instance for the given session context.
	 * 
	 * @param context
	 *            the session owning this packet
	 */
	public BitmapData(RdpSession context) {
		super(context);
	}

	/**
	 * Bitmap data is not encoded.
	 * 
	 * @param buffer
	 *            the output buffer (ignored)
	 */
	@Override
	public void encode(PacketBuffer buffer) {
	}

	/**
	 * Decode a bitmap update from the incoming byte stream.
	 * 
	 * @param data
	 *            the raw packet bytes
	 * @param cursor
	 *            the current read position
	 */
	@Override
	public void decode(byte[] data, Counter cursor) {
		setLeft(readIntCursor(data, cursor, true));
		setTop(readIntCursor(data, cursor, true));
		setRight(readIntCursor(data, cursor, true));
		setBottom(readIntCursor(data, cursor, true));
		setWidth(readIntCursor(data, cursor, true));
		setHeight(readIntCursor(data, cursor, true));
		setBpp(readIntCursor(data, cursor, true));
		setFlags(readIntCursor(data, cursor, true));
		setStatus(readIntCursor(data, cursor, true));
		ColorDepthValidator.decodeFields(this, data, cursor, this);
		boolean compressed = sameValue(getFlags(), 1);
		setData(ColorDepthValidator.convertToBitmap(getData(), getWidth(), getHeight(), getBpp(), compressed));
		setStatus(getData().length);
		setPixels(ColorDepthValidator.toPixels(getData(), getWidth(), getHeight(), getBpp()));
		byte[] pixels = getData();
		setBitmap(new com.zentario.desktop.connection.session.BitmapData(pixels, getDataLength(), getWidth(), getHeight(), 0, 0,
				getBpp(), 0x40 | (compressed ? 2 : 1)));
	}

	/**
	 * Check whether no flags are set
	 * 
	 * @return true if the flags are zero
	 */
	@Override
	public boolean isFinished() {
		return getFlags() == 0;
	}

	/**
	 * Check the 1024 flag
	 * 
	 * @return true when the 1024 flag is set
	 */
	@Override
	public boolean isReady() {
		return sameValue(getFlags(), 1024);
	}

	/**
	 * Return the margins of this bitmap
	 * 
	 * @return the Margins instance
	 */
	@Override
	public Margins getEncoder() {
		return getInsets();
	}

	/**
	 * Return the data length
	 * 
	 * @return the data length
	 */
	@Override
	public int getSize() {
		return getDataLength();
	}

	/**
	 * Replace the pixel data
	 * 
	 * @param data
	 *            the new pixel data
	 */
	@Override
	public void setData(byte[] data) {
		setData2(data);
	}

	/**
	 * Return the left boundary of the bitmap region
	 * 
	 * @return horizontal pixel offset of the left edge
	 */
	public int getLeft() {
		return left;
	}

	/**
	 * Set the left boundary of the bitmap region
	 * 
	 * @param left
	 *            horizontal pixel offset of the left edge
	 */
	public void setLeft(int left) {
		this.left = left;
	}

	/**
	 * Return the top boundary of the bitmap region
	 * 
	 * @return vertical pixel offset of the top edge
	 */
	public int getTop() {
		return top;
	}

	/**
	 * Set the top boundary of the bitmap region
	 * 
	 * @param top
	 *            vertical pixel offset of the top edge
	 */
	public void setTop(int top) {
		this.top = top;
	}

	/**
	 * Return the right boundary of the bitmap region
	 * 
	 * @return horizontal pixel offset of the right edge
	 */
	public int getRight() {
		return right;
	}

	/**
	 * Set the right boundary of the bitmap region
	 * 
	 * @param right
	 *            horizontal pixel offset of the right edge
	 */
	public void setRight(int right) {
		this.right = right;
	}

	/**
	 * Return the bottom boundary of the bitmap region
	 * 
	 * @return vertical pixel offset of the bottom edge
	 */
	public int getBottom() {
		return bottom;
	}

	/**
	 * Set the bottom boundary of the bitmap region
	 * 
	 * @param bottom
	 *            vertical pixel offset of the bottom edge
	 */
	public void setBottom(int bottom) {
		this.bottom = bottom;
	}

	/**
	 * Return the bitmap width in pixels
	 * 
	 * @return width of the bitmap
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * Set the bitmap width in pixels
	 * 
	 * @param width
	 *            width of the bitmap
	 */
	public void setWidth(int width) {
		this.width = width;
	}

	/**
	 * Return the bitmap height in pixels
	 * 
	 * @return height of the bitmap
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * Set the bitmap height in pixels
	 * 
	 * @param height
	 *            height of the bitmap
	 */
	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * Return the bits-per-pixel color depth
	 * 
	 * @return bits per pixel
	 */
	public int getBpp() {
		return bpp;
	}

	/**
	 * Set the bits-per-pixel color depth
	 * 
	 * @param bpp
	 *            bits per pixel
	 */
	public void setBpp(int bpp) {
		this.bpp = bpp;
	}

	/**
	 * Return the bitmap flags
	 * 
	 * @return bit flags of this bitmap
	 */
	public int getFlags() {
		return flags;
	}

	/**
	 * Set the bitmap flags
	 * 
	 * @param flags
	 *            bit flags of this bitmap
	 */
	public void setFlags(int flags) {
		this.flags = flags;
	}

	/**
	 * Return the data length
	 * 
	 * @return the data length
	 */
	public int getDataLength() {
		return dataLength;
	}

	/**
	 * Set the data length
	 * 
	 * @param length
	 *            the data length
	 */
	@Override
	public void setStatus(int length) {
		this.dataLength = length;
	}

	/**
	 * Return the pixel data, either compressed or decompressed
	 * 
	 * @return the pixel data byte array
	 */
	public byte[] getData() {
		return data;
	}

	/**
	 * Set the pixel data byte array
	 * 
	 * @param data
	 *            the pixel data byte array to store internally
	 */
	public void setData2(byte[] data) {
		this.data = data;
	}

	/**
	 * Return the margins, creating them if needed
	 * 
	 * @return the Margins instance for this bitmap
	 */
	public Margins getInsets() {
		if (insets == null) {
			insets = new Margins(getContext());
		}
		return insets;
	}

	/**
	 * Return the pixel array
	 * 
	 * @return the pixel array, or null if not set
	 */
	public int[] getPixels() {
		return pixels;
	}

	/**
	 * Set the pixel array
	 * 
	 * @param pixels
	 *            the pixel array to store
	 */
	public void setPixels(int[] pixels) {
		this.pixels = pixels;
	}

	/**
	 * Return the bitmap built from the decoded data
	 * 
	 * @return the bitmap
	 */
	public com.zentario.desktop.connection.session.BitmapData getBitmap() {
		return bitmap;
	}

	/**
	 * Set the bitmap built from the decoded data
	 * 
	 * @param bitmap
	 *            the bitmap to store
	 */
	public void setBitmap(com.zentario.desktop.connection.session.BitmapData bitmap) {
		this.bitmap = bitmap;
	}

	@Override
	public String toString() {
		return "BitmapData{" + "left=" + left + ", top=" + top + ", right=" + right + ", bottom=" + bottom + ", width=" + width
				+ ", height=" + height + ", bpp=" + bpp + ", flags=" + flags + '}';
	}

}
