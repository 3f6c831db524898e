package com.zentario.desktop.connection.session;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;

/**
 * A screen held in a BufferedImage, with pixel access in 0xRRGGBB ints. Drawing can be moved by an
 * offset (moveTo) and kept inside a clip (clearRect) until dispose, as key frames replay commands
 * at other places than where they were first drawn.
 */
public class ImageBuffer {
	protected BufferedImage image;
	private int offsetX;
	private int offsetY;
	private Rectangle clip;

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
		Graphics g = image.getGraphics();
		if (clip != null) {
			g.setClip(clip);
		}
		g.translate(offsetX, offsetY);
		return g;
	}

	public void fillPixels(int x, int y, int rgb) {
		drawPixels(x, y, 1, 1, new int[] { rgb }, 0, 1);
	}

	/**
	 * Draws the part of the rectangle that lies on the screen and in the clip.
	 */
	public void drawPixels(int x, int y, int w, int h, int[] rgbArray, int offset, int scansize) {
		x += offsetX;
		y += offsetY;
		Rectangle area = clip != null ? clip : new Rectangle(0, 0, image.getWidth(), image.getHeight());
		int x0 = Math.max(x, Math.max(area.x, 0));
		int y0 = Math.max(y, Math.max(area.y, 0));
		int x1 = Math.min(x + w, Math.min(area.x + area.width, image.getWidth()));
		int y1 = Math.min(y + h, Math.min(area.y + area.height, image.getHeight()));
		if (x1 > x0 && y1 > y0) {
			image.setRGB(x0, y0, x1 - x0, y1 - y0, rgbArray, offset + (y0 - y) * scansize + (x0 - x), scansize);
		}
	}

	public int getPixel(int x, int y) {
		return image.getRGB(x + offsetX, y + offsetY) & 0xFFFFFF;
	}

	public int[] readPixels(int x, int y, int w, int h, int[] rgbArray, int offset, int scansize) {
		return image.getRGB(x + offsetX, y + offsetY, w, h, rgbArray, offset, scansize);
	}

	/**
	 * Moves later drawing by this offset.
	 */
	public void moveTo(int x, int y) {
		offsetX = x;
		offsetY = y;
	}

	public void flush() {
		image.flush();
	}

	/**
	 * Keeps later drawing inside this rectangle of the screen.
	 */
	public void clearRect(int x, int y, int width, int height) {
		clip = new Rectangle(x, y, width, height);
	}

	/**
	 * Drops the offset and the clip.
	 */
	public void dispose() {
		offsetX = 0;
		offsetY = 0;
		clip = null;
	}
}
