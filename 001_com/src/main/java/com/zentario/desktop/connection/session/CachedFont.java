package com.zentario.desktop.connection.session;

/**
 * A glyph of the RDP glyph cache: one bit per pixel, most significant bit first, each row padded
 * to whole bytes. Also used as the bitmap of a glyph found by OCR. The cache slot and the glyph's
 * origin are given at construction; the callers keep them themselves.
 */
public class CachedFont {
	public int key;
	public long commandIndex;
	public int indexInCommand;
	public int length;

	private final int width;
	private final int height;
	private final byte[] pixels;
	private char character;

	public CachedFont(int cacheId, int slot, int x, int y, int width, int height, byte[] pixels) {
		this.width = width;
		this.height = height;
		this.pixels = pixels;
		this.length = pixels != null ? pixels.length : 0;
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
