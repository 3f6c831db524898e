package com.zentario.desktop.cache;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * Drawing surface interface.
 *
 */
public interface Surface {
    /**
     * The width of the drawing surface in pixels.
     */
    int getWidth();

    /**
     * The height of the drawing surface in pixels.
     */
    int getHeight();

    /**
     * Provides the {@link BufferedImage} backing this surface.
     *
     * @return <code>BufferedImage</code> backing the drawing surface.
     */
    BufferedImage getImage();

    /**
     * Provides a {@code Graphics} object for drawing on this surface.
     *
     * @return a <code>Graphics</code> object for this surface.
     */
    Graphics getGraphics();

    /**
     * Fills a region of the surface with the specified color.
     *
     * @param size number of pixels to fill
     * @param rgb  color for filling
     */
    void fillPixels(int size, int rgb, int x);

    /**
     * Draw a block of pixels on to the drawing surface upon the specified point with the size of specified rectangle.
     * This method assumes the source array of RGB color valued packed as <tt>0xff<i>RR</i><i>GG</i><i>BB</i></tt>, one
     * integer per pixel.
     *
     * @param x        the x-coordinate of the upper left point of the rectangle.
     * @param y        the y-coordinate of the upper left point of the rectangle.
     * @param w        the width of the rectangle.
     * @param h        the height of the rectangle.
     * @param rgbArray array of RGB color valued packed as <tt>0xff<i>RR</i><i>GG</i><i>BB</i></tt>, one
     *                 integer per pixel.
     * @param offset   the start index in the rgbArray (where to begin copying data).
     * @param scansize the width of the screen represented in the rgbArray.
     */
    void drawPixels(int x, int y, int w, int h, int[] rgbArray, int offset, int scansize);

    /**
     * Reads a single RGB pixel value from the drawing surface at the specified point.
     *
     * @param destX the x-coordinate of the target point.
     * @param destY the y-coordinate of the target point.
     * @return the RGB pixel reading at the specified point.
     */
    int getPixel(int destX, int destY);

    /**
     * Reads a block of pixel values from the drawing surface started from the specified point.
     *
     * @param destX    the x-coordinate of the top left point of reading.
     * @param destY    the y-coordinate of the top left point of reading.
     * @param w        the width of the rectangle.
     * @param h        the height of the rectangle.
     * @param rgbArray array of RGB color valued packed as <tt>0xff<i>RR</i><i>GG</i><i>BB</i></tt>, one
     *                 integer per pixel.
     * @param offset   the start index to write data into the rgbArray.
     * @param scanline the width to read from the screen.
     */
    int[] readPixels(int destX, int destY, int w, int h, int[] rgbArray, int offset, int scanline);

    /**
     * Fills a rectangle with the specified color.
     *
     * @param x1    the x-coordinate of the upper left point of the rectangle.
     * @param y1    the y-coordinate of the upper left point of the rectangle.
     * @param x2    the x-coordinate of the lower right point of the rectangle.
     * @param y2    the y-coordinate of the lower right point of the rectangle.
     * @param color the color to fill this rectangle.
     */
    void fillRect(int x1, int y1, int x2, int y2, int color);

    /**
     * Copy an area to another with the specified width and height of the area.
     *
     * @param sx the x-coordinate of the source point.
     * @param sy the y-coordinate of the source point.
     * @param w  the width being copied
     * @param h  the height being copied
     * @param tx the x-coordinate of the destination point.
     * @param ty the y-coordinate of the destination point.
     */
    void copyArea3(int sx, int sy, int w, int h, int tx, int ty);

    /**
     * This method and readImageRow are the only drawing calls that declare IOException.
     */
    void drawImageRow(int destX, int destY, int imageWidthPixels, int[] rowData) throws IOException;

    int[] readImageRow(int destX, int destY, int imageWidthPixels) throws IOException;

    /**
     * The pixel buffer is an area that calling code can buffer pixel data, for instance for building
     * image rows before calling #drawImageRow.
     *
     * @return the pixel buffer.
     */
    int[] getPixelBuffer();


    void drawText(String text, int x, int y, Color bg, Color fg);

    BufferedImage cropImage(int srcX, int srcY, int cropW, int cropH);

    Font getFont();

    void setFont(Font font);

    /**
     * Takes a single point, where copyArea3 takes a source point, a size and a destination.
     */
    void moveTo(int msx, int msy);

    void flush();

    /**
     * Takes a width and a height, whereas fillRect takes two corner points.
     */
    void clearRect(int x, int y, int width, int height);

    void dispose();

    /**
     * Declared separately from dispose and flush.
     */
    void reset();
}
