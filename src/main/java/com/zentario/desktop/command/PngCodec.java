/*
 * Turns a BufferedImage into PNG bytes at construction and keeps the image size alongside them;
 * separately, it decodes PNG data from a stream back to an image. Both directions take the first
 * PNG writer or reader that ImageIO offers and fail with ZentarioException when none is
 * registered.
 */
package com.zentario.desktop.command;

import com.zentario.desktop.api.exception.ZentarioException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * Simple PNG encoding/decoding functionality. Uses built-in Java library
 * classes.
 * 
 */
public class PngCodec {

	static {
		// Buffer in memory instead of a disk cache.
		ImageIO.setUseCache(false);
	}

	private int width;

	private int height;

	/**
	 * The encoded PNG file bytes, filled once by the constructor.
	 */
	private byte[] data;

	/**
	 * Encodes to PNG at construction. Width and height come from the source image, and any I/O
	 * failure is rethrown as ZentarioException.
	 */
	public PngCodec(BufferedImage img) throws ZentarioException {
		width = img.getWidth();
		height = img.getHeight();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			writeImage(img, out);
			out.flush();
		} catch ( IOException e ) {
			throw new ZentarioException("I/O Error while creating PNG.", e);
		}
		// Reached only when writing succeeded; on failure the constructor throws and no instance
		// exists.
		data = out.toByteArray();
	}

	public byte[] getData() {
		return data;
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	private static void writeImage(BufferedImage img, OutputStream out) throws ZentarioException, IOException {
		Iterator<?> it = ImageIO.getImageWritersByMIMEType("image/png");
		if ( !it.hasNext() )
			throw new ZentarioException("No useful image writers found.");
		ImageWriter writer = (ImageWriter) it.next();
		ImageOutputStream output = ImageIO.createImageOutputStream(out);
		writer.setOutput(output);
		// Null stream metadata and null write parameters leave every setting at the writer's
		// defaults, and the image is wrapped without thumbnails or metadata.
		writer.write(null, new IIOImage(img, null, null), null);
		writer.dispose();
		output.flush();
	}

	public static BufferedImage readImage(InputStream in) throws IOException {
		Iterator<?> it = ImageIO.getImageReadersByMIMEType("image/png");
		if ( !it.hasNext() )
			throw new ZentarioException("No useful image writers found.");
		ImageReader reader = (ImageReader) it.next();
		ImageInputStream input = ImageIO.createImageInputStream(in);
		reader.setInput(input);
		// Index 0 reads just the first image in the stream.
		BufferedImage img = reader.read(0);
		reader.dispose();
		return img;
	}

}
