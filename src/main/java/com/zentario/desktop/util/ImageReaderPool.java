/*
 * Keeps idle ImageIO readers for one format so decoders are reused, holding up to poolSize and
 * creating a new one from ImageIO whenever none is idle. read borrows a reader, decodes the
 * stream's first image, then closes the stream and returns the reader.
 */
package com.zentario.desktop.util;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class ImageReaderPool {

	/**
	 * 2 << 10 is 2048, a hard cap above any larger poolSize.
	 */
	private BlockingQueue<ImageReader> readerPool = new ArrayBlockingQueue<ImageReader>(2 << 10);
	private String formatName;
	private int poolSize;

	public ImageReaderPool(String formatName, int poolSize) {
		this.formatName = formatName;
		this.poolSize = poolSize;
	}

	synchronized ImageReader acquire() {
		if (readerPool.isEmpty()) {
			return ImageIO.getImageReadersByFormatName(formatName).next();
		}
		return readerPool.poll();
	}

	synchronized void release(ImageReader writer) {
		if (readerPool.size() < poolSize) {
			readerPool.offer(writer);
		} else {
			writer.dispose();
		}
	}

	public BufferedImage read(InputStream input) throws IOException {
		ImageInputStream imageInputStream = ImageIO.createImageInputStream(input);
		ImageReader reader = acquire();
		ImageReadParam readParam = reader.getDefaultReadParam();
		// Forward-only seeking and ignored metadata let the reader discard data it has passed.
		reader.setInput(imageInputStream, true, true);
		try {
			return reader.read(0, readParam);
		} finally {
			imageInputStream.close();
			release(reader);
		}
	}
}
