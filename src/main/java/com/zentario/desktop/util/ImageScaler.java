/*
 * Contract for named resizers returning a BufferedImage at a requested width and height.
 */
package com.zentario.desktop.util;

import java.awt.Image;
import java.awt.image.BufferedImage;

public interface ImageScaler {
	public String getName();
	
	public BufferedImage scale(Image image, int w, int h);
	
}
