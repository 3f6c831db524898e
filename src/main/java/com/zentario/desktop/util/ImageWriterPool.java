/*
 * Keeps idle ImageIO writers for one format up to poolSize, creating a new one when none is idle
 * and disposing any returned past the limit. write borrows a writer, writes the image to a file
 * with default settings, closes the file stream and returns the writer even when writing fails.
 */
package com.zentario.desktop.util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class ImageWriterPool {

	private BlockingQueue<ImageWriter> writerPool = new ArrayBlockingQueue<ImageWriter>(2 << 10);
	private String formatName;
	private int poolSize;

	public ImageWriterPool(String formatName, int poolSize) {
		this.formatName = formatName;
		this.poolSize = poolSize;
	}

	synchronized ImageWriter acquire() {
		if (writerPool.isEmpty()) {
			return ImageIO.getImageWritersByFormatName(formatName).next();
		}
		return writerPool.poll();
	}

	synchronized void release(ImageWriter writer) {
		if (writerPool.size() < poolSize) {
			writerPool.offer(writer);
		} else {
			writer.dispose();
		}
	}

	public void write(BufferedImage image, File file) throws Exception {
		ImageWriter writer = acquire();
		ImageOutputStream outputStream = null;
		try {
			outputStream = ImageIO.createImageOutputStream(file);
			// A pooled writer may still point at an earlier output, so it is reset first.
			writer.reset();
			writer.setOutput(outputStream);
			writer.write(image);
		} finally {
			try {
				if (outputStream != null) {
					outputStream.close();
				}
			} finally {
				release(writer);
			}
		}
	}

}
