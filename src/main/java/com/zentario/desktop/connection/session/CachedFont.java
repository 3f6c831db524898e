package com.zentario.desktop.connection.session;

/**
 * A glyph of the RDP glyph cache: one bit per pixel, most significant bit first, each row padded
 * to whole bytes. Also used as the bitmap of a glyph found by OCR. The glyph carries no advance of
 * its own, so the pen moves on by its width.
 */
public class CachedFont {
	public int key;
	public long commandIndex;
	public int indexInCommand;
	public int length;

	private final int slot;
	private final int x;
	private final int y;
	private final int width;
	private final int height;
	private final byte[] pixels;
	private char character;

	public CachedFont(int cacheId, int slot, int x, int y, int width, int height, byte[] pixels) {
		this.slot = slot;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.pixels = pixels;
		this.length = pixels != null ? pixels.length : 0;
	}

	public int getIndex() {
		return slot;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getAdvance() {
		return width;
	}

	public byte[] getData() {
		return pixels;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public byte[] getPixels() {
		return pixels;
	}

	public byte[] getBitmap() {
		return pixels;
	}

	public char getCharacter() {
		return character;
	}

	public void setCharacter(char character) {
		this.character = character;
	}
}
