/*
 * Resizes an image with AWT's getScaledInstance using the stored hint, then draws the result into
 * a new RGB BufferedImage of the target size so callers always receive a buffered image.
 */
package com.zentario.desktop.util;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

public class AwtImageScaler implements ImageScaler {
	private String name;
	private int scaleHint;

	public AwtImageScaler(String name, int scaleHint) {
		this.name = name;
		this.scaleHint = scaleHint;
	}

	public BufferedImage scale(Image srcImage, int newW, int newH) {
		Image scaledInstance = srcImage.getScaledInstance(newW, newH, scaleHint);
		BufferedImage scaledBufferedImage = new BufferedImage(newW, newH, BufferedImage.TYPE_INT_RGB);
		Graphics g = scaledBufferedImage.getGraphics();
		g.drawImage(scaledInstance, 0, 0, null);
		g.dispose();
		return scaledBufferedImage;
	}

	public String getName() {
		return this.name;
	}
}
