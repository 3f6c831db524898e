/*
 * Renders ASCII codes 32 to 127 in one monospace font onto an off-screen strip, run-length encodes
 * each glyph's pixels and writes the results as a JavaScript array literal to a file. main must
 * call initGraphics before writeFontTable, since it sets up the font, image, cell metrics and
 * output writer that every later step shares. writeFontTable then calls writeGlyph once per
 * character on the same image.
 */
package com.zentario.desktop.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.zentario.desktop.io.DataWriter;

public final class AsciiFontExporter {
	private static String defaultFontName = "WenQuanYi Zen Hei Mono-plain";
	private Logger log = LoggerFactory.getLogger(AsciiFontExporter.class);
	private static int fontSize = 14;
	private Font font;

	private int verticalPadding = -2;
	private int descent = 0;
	private int charWidth;
	private int cellHeight;

	private Color background = Color.white;
	private Color foreground = Color.black;
	private ByteArrayOutputStream byteStream;
	private DataWriter encoder;

	private PrintWriter output;

	static {
		ImageIO.setUseCache(false);
	}

	private AsciiFontExporter() {
	}

	/**
	 * Entry point
	 */
	public static void main(String[] args) throws IOException {
		AsciiFontExporter exporter = new AsciiFontExporter();
		exporter.initGraphics();
		exporter.writeFontTable();
	}

	private BufferedImage image;
	private Graphics2D graphics;

	private void writeFontTable() throws IOException {
		// A new RGB image starts black, so the strip is painted with the background before any
		// glyph is drawn.
		this.fillRect(0, 0, 1280, 50);
		output.append("var cloud_ssh_ascii_fonts = [\n");
		// empty zone, first 32 blocks
		for (int i = 0; i < 32; i++) {
			output.append("0,");
		}
		output.append("\n");
		// With the 32 placeholders this gives 128 entries, so each entry's index equals its
		// character code.
		for (int i = 32; i < 128; i++) {
			writeGlyph(i);
			if (i < 127)
				output.append(",\n");
		}
		output.append("\n];");
		output.flush();
		output.close();
	}

	private void initGraphics() {
		// Font.decode reads the string as family-style-size, here plain at 14; an unknown family
		// falls back to a default font instead of failing.
		loadFont(defaultFontName + "-" + fontSize);
		image = new BufferedImage(1280, 50, BufferedImage.TYPE_INT_RGB);
		graphics = (Graphics2D) image.getGraphics();
		graphics.setFont(this.font);
		FontMetrics fontMetrics = graphics.getFontMetrics();
		descent = fontMetrics.getDescent();
		charWidth = fontMetrics.charWidth('@');
		// Negative padding trims the cell on both sides and shifts the baseline by one side, e.g.
		// height 17 and descent 4 give a 13-pixel cell with the baseline at y = 13 - 2 = 11.
		cellHeight = fontMetrics.getHeight() + verticalPadding * 2;
		descent += verticalPadding;
		// enable text antialiasing
		Object antialias = RenderingHints.VALUE_TEXT_ANTIALIAS_ON;
		RenderingHints renderingHints = new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING, antialias);
		graphics.setRenderingHints(renderingHints);
		try {
			output = new PrintWriter(new File("/dev/shm/temp/fonts"));
		} catch (FileNotFoundException ex) {
			log.error("File not found,url : " + "/dev/shm/temp/fonts" + ex.getMessage(), ex);
			throw new IllegalStateException("Cannot open output file /dev/shm/temp/fonts", ex);
		}
	}

	private void loadFont(String name) {
		this.font = Font.decode(name);
	}

	private void fillRect(int x1, int y1, int x2, int y2) {
		graphics.setColor(background);
		graphics.fillRect(x1, y1, x2 - x1, y2 - y1);
		graphics.setColor(foreground);
	}

	/** Draws one character and appends its run-length encoded pixels to the output. */
	private void writeGlyph(int index) throws IOException {
		byteStream = new ByteArrayOutputStream();
		encoder = new DataWriter(new BufferedOutputStream(byteStream));
		graphics.setColor(foreground);
		byte[] codes = new byte[] { (byte) index };
		// Character 127 lands at x = 1270, so the crop below stays inside the 1280-pixel strip
		// only while glyphs are at most 10 pixels wide and cells at most 50 high.
		graphics.drawBytes(codes, 0, 1, index * 10, this.cellHeight - descent);
		BufferedImage subImage = this.image.getSubimage(index * 10, 0, this.charWidth, this.cellHeight);

		int remainingBytesInPixelInfo = 1;
		// MAX_VALUE marks "no pixel yet"; getRGB returns opaque, negative values that never equal
		// it. For white, white, black the first pixel sets the color, the second raises the count
		// to 2, and the third emits (2, white) and starts (1, black).
		int pixelsOfPreviousColor = Integer.MAX_VALUE;
		int rgb, lastRgb;
		for (int h = 0; h < cellHeight; h++) {
			for (int w = 0; w < charWidth; w++) {
				rgb = subImage.getRGB(w, h);
				if (rgb == pixelsOfPreviousColor || pixelsOfPreviousColor == Integer.MAX_VALUE) {
					if (rgb == pixelsOfPreviousColor) {
						remainingBytesInPixelInfo++;
					} else {
						pixelsOfPreviousColor = rgb;
					}
				} else {
					// new color
					encoder.write(remainingBytesInPixelInfo);
					encoder.writeMedium(pixelsOfPreviousColor);
					remainingBytesInPixelInfo = 1;
					pixelsOfPreviousColor = rgb;
				}
			}
		}
		// The last run is never emitted inside the loop, so it is written here.
		encoder.write(remainingBytesInPixelInfo);
		encoder.writeMedium(pixelsOfPreviousColor);
		lastRgb = 0;
		encoder.flush();

		String encodedRuns = ByteEncoder.encode(this.byteStream.toByteArray());
		output.append("'" + encodedRuns + "'");
	}

}
