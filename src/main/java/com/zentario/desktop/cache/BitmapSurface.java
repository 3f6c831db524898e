/*
 * Backs a Surface with an image from ImageBuffer plus a flat int pixel cache. drawImageRow and
 * readImageRow copy width*height pixels into and out of an IntArrayCache at a given offset,
 * fetching the cache from PixelCacheFactory on first use. getPixelBuffer returns everything
 * written so far, with pixelCount as the state shared by writes, getPixelBuffer and reset. The
 * drawing methods act on the image through a fresh Graphics context that each call disposes before
 * returning.
 */
package com.zentario.desktop.cache;

import com.zentario.desktop.connection.session.ImageBuffer;
import com.zentario.desktop.util.IntArrayCache;
import com.zentario.desktop.util.PixelCacheFactory;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.IOException;

public class BitmapSurface extends ImageBuffer implements Surface {
	
	private IntArrayCache pixelStore = null;
	/**
	 * High-water mark of cache positions written; getPixelBuffer returns exactly this many pixels.
	 */
	private int pixelCount = 0;
	private Font font;
	
	public BitmapSurface(int imageWidth, int imageHeight, int imageType) {
		super(imageWidth, imageHeight, imageType);
	}
	
	public BitmapSurface(int imageWidth, int imageHeight, int imageType, IndexColorModel cm) {
		super(imageWidth, imageHeight, imageType, cm);
	}

	public BitmapSurface(BufferedImage image) {
		super(image);
	}


	@Override
	public void drawImageRow(int offset, int width, int height, int[] pixels) throws IOException {
		if (pixelStore == null) {
			pixelStore = PixelCacheFactory.getCache();
		}

		int len = width * height;
		int min = 0;
		

		// 921600 is the capacity of the pixel cache; offsets beyond it restart at the beginning
		if (offset > 921600) {
			offset = min;
		}

		if (offset + len > 921600) {
			throw new IOException("Could not put Desktop");
		}
		// Math.max keeps the mark from shrinking when a later write lands lower in the cache.
		pixelCount = Math.max(offset + len, pixelCount);
		pixelStore.write(pixels, min, offset, len);
	}


	@Override
	public int[] readImageRow(int offset, int width, int height) throws IOException {
		if (pixelStore == null) {
			pixelStore = PixelCacheFactory.getCache();
		}
		int len = width * height;
		int min = 0;

		int[] pixels = new int[len];

		if (offset > 921600) {
			offset = min;
		}

		if (offset + len > 921600) {
			throw new IOException("Could not get Bitmap");
		}
		pixelStore.read(pixels, min, offset, len);
		return pixels;		
	}

	@Override
	public int[] getPixelBuffer() {
		int[] pd = new int[0];
		if (pixelStore != null) {
			pd = new int[pixelCount];
			if (pixelCount > 0) {
				pixelStore.read(pd, 0, 0, pixelCount);
			}
		}
		return pd;
	}

	
	@Override
	public void reset() {
		pixelCount = 0;
	}

	
	@Override
	public void fillRect(int x, int y, int w, int h, int rgb) {
		Graphics g = getGraphics();
		Color bgc = new Color(rgb);
		g.setColor(bgc);
		g.fillRect(x, y, w, h);
		g.dispose();
	}

	

	
	@Override
	public void copyArea3(int x, int y, int w, int h, int dx, int dy) {
		if (dx==0&&dy==0){
			return;
		}
		if (x<0){
			x = 0;
		}
		
		if (x>image.getWidth()){
			x = image.getWidth();
		}
		
		if (y<0){
			y = 0;
		}
		
		if (y>image.getHeight()){
			y = image.getHeight();
		}

		Graphics g =getGraphics();
		g.copyArea(x, y, w, h, dx, dy);
		g.dispose();
		
	}


	
	@Override
	public void drawText(String chars, int x, int y, Color fg, Color bg) {
		Graphics g =getGraphics();
		if (font!=null){
			g.setFont(font);
		}
		Graphics2D g2d = (Graphics2D)g;
		 g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
		 g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		 g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		 g2d.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);
		g2d.setColor(fg);
		g2d.drawString(chars, x, y);
		g2d.dispose();
	}

	
	@Override
	public BufferedImage cropImage(int x, int y, int w, int h) {
		if (x < 0 || y < 0 || x + w > image.getWidth() || y + h > image.getHeight()) {
			return null;
		}
		BufferedImage region = image.getSubimage(x, y, w, h);
        BufferedImage inverted = new BufferedImage(w, h, region.getType());
        for (int x1 = 0; x1 < inverted.getWidth(); x1++) {
            for (int y1 = 0; y1 < inverted.getHeight(); y1++) {
                int rgb = region.getRGB(x1, y1);
                int orgb= (rgb & 0xFF000000) | 
						(255 - ((rgb >>> 16) & 255)) << 16 |
						(255 - ((rgb >>> 8) & 255)) << 8 | 
						(255 - ((rgb >>> 0) & 255)) << 0;
                inverted.setRGB(x1, y1, orgb);
            }
        }
        return inverted;
	}

	
	@Override
	public Font getFont() {
		return font;
	}

	
	@Override
	public void setFont(Font font) {
		this.font = font;
	}

}
