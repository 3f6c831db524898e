package com.zentario.desktop.connection.session;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;

/**
 * A screen held in a BufferedImage, with pixel access in 0xRRGGBB ints.
 */
public class ImageBuffer {
	protected BufferedImage image;

	public ImageBuffer(int width, int height, int imageType) {
		this(new BufferedImage(width, height, imageType));
	}

	public ImageBuffer(int width, int height, int imageType, IndexColorModel cm) {
		this(new BufferedImage(width, height, imageType, cm));
	}

	public ImageBuffer(BufferedImage image) {
		this.image = image;
	}

	public int getWidth() {
		return image.getWidth();
	}

	public int getHeight() {
		return image.getHeight();
	}

	public BufferedImage getImage() {
		return image;
	}

	public Graphics getGraphics() {
		return image.getGraphics();
	}

	public void fillPixels(int x, int y, int rgb) {
		if (x >= 0 && y >= 0 && x < image.getWidth() && y < image.getHeight()) {
			image.setRGB(x, y, rgb);
		}
	}

	/**
	 * Draws the part of the rectangle that lies on the screen.
	 */
	public void drawPixels(int x, int y, int w, int h, int[] rgbArray, int offset, int scansize) {
		int x0 = Math.max(x, 0);
		int y0 = Math.max(y, 0);
		int x1 = Math.min(x + w, image.getWidth());
		int y1 = Math.min(y + h, image.getHeight());
		if (x1 > x0 && y1 > y0) {
			image.setRGB(x0, y0, x1 - x0, y1 - y0, rgbArray, offset + (y0 - y) * scansize + (x0 - x), scansize);
		}
	}

	public int getPixel(int x, int y) {
		return image.getRGB(x, y) & 0xFFFFFF;
	}

	public int[] readPixels(int x, int y, int w, int h, int[] rgbArray, int offset, int scansize) {
		return image.getRGB(x, y, w, h, rgbArray, offset, scansize);
	}

	/**
	 * The image draws no pointer of its own; the pointer is drawn by the player from CursorInfo.
	 */
	public void moveTo(int x, int y) {
	}

	public void flush() {
		image.flush();
	}

	public void clearRect(int x, int y, int width, int height) {
		Graphics g = image.getGraphics();
		g.clearRect(x, y, width, height);
		g.dispose();
	}

	public void dispose() {
		image.flush();
	}
}
