/*
 * Resizes images with imgscalr using a fixed Scalr.Method, first copying any non-buffered image
 * into an RGB BufferedImage of its own size.
 */
package com.zentario.desktop.util;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;

import org.imgscalr.Scalr;

public class ScalrImageScaler implements ImageScaler {
	private Scalr.Method method;

	public ScalrImageScaler(Scalr.Method method) {
		this.method = method;
	}

	public String getName() {
		// The name embeds the method's enum name, e.g. "imgscalr-QUALITY".
		return "imgscalr-" + method;
	}

	public BufferedImage scale(Image srcImage, int newW, int newH) {
		BufferedImage simg = null;
		if (srcImage instanceof BufferedImage) {
			simg = (BufferedImage) srcImage;
		} else {
			// Copy the image into an RGB buffered image
			simg = new BufferedImage(srcImage.getWidth(null), srcImage.getHeight(null), BufferedImage.TYPE_INT_RGB);
			Graphics g = simg.getGraphics();
			g.drawImage(srcImage, 0, 0, null);
			g.dispose();
		}

		// An empty op list means no filters run after resizing.
		BufferedImageOp[] ops = {};

		return Scalr.resize(simg, method, newW, newH, ops);
	}
}
