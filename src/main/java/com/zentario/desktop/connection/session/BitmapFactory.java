package com.zentario.desktop.connection.session;

import java.awt.image.BufferedImage;

/**
 * Creates the images a session draws its screen into.
 */
public final class BitmapFactory {

	private BitmapFactory() {
	}

	/**
	 * type is a BufferedImage type, e.g. 1 (TYPE_INT_RGB).
	 */
	public static BufferedImage create(int width, int height, int type) {
		return new BufferedImage(width, height, type);
	}
}
