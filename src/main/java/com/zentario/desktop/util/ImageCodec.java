/*
 * Encodes BufferedImages as JPEG or WebP and decodes them, borrowing ImageIO writers and readers
 * from per-format pools that keep up to 200 each. The static block builds WebP first and probes it
 * by borrowing and returning one writer and one reader, so a missing WebP plugin is logged instead
 * of breaking class loading. Every encode method ends in writeImage; readImageAs and the read
 * methods go through the pools, while readImage calls ImageIO directly.
 */
package com.zentario.desktop.util;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 统一的编码解码类
 */
public final class ImageCodec {

	private static Logger log = LoggerFactory.getLogger(ImageCodec.class);
	private static ImageWriterPool jpegWriters;
	private static ImageReaderPool jpegReaders;

	private static ImageWriterPool webpWriters;
	private static ImageReaderPool webpReaders;

	static {
		 initWebpCodecs();

		jpegWriters = new ImageWriterPool("jpeg", 200);
		jpegReaders = new ImageReaderPool("jpeg", 200);
	}

	private static void initWebpCodecs() {
		ImageIO.setUseCache(false);
		try {
			webpWriters = new ImageWriterPool("webp", 200);
			// The ImageIO iterators throw when no WebP plugin exists; a failure after the writer
			// pool is built leaves webpReaders null.
			ImageWriter writer = webpWriters.acquire();
			webpWriters.release(writer);

			webpReaders = new ImageReaderPool("webp", 200);
			ImageReader reader = webpReaders.acquire();
			webpReaders.release(reader);
		} catch (Throwable t) {
			log.error("webp not supported!!");
		}
	}

	private ImageCodec() {

	}

	public static BufferedImage cropImage(Image sourceImage, Rectangle roi) {
		BufferedImage croppedImage = new BufferedImage(roi.width, roi.height, BufferedImage.TYPE_INT_RGB);
		// Drawing at (-x, -y) puts the region's corner at the origin, e.g. a region at (10, 20)
		// maps source pixel (10, 20) to (0, 0); areas outside the source stay black.
		croppedImage.getGraphics().drawImage(sourceImage, -roi.x, -roi.y, null);
		return croppedImage;
	}

	public static BufferedImage readImage(InputStream input) {
		try {
			// ImageIO.read returns null when no reader accepts the data, and an IOException also
			// ends in null after its trace is printed.
			return ImageIO.read(input);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IoUtils.closeQuietly(input);
		}
		return null;
	}

	public static byte[] encodeJpeg(BufferedImage image, float quality) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(4096);
		ImageCodec.writeJpeg(image, quality, buffer);
		return buffer.toByteArray();
	}

	public static void writeJpeg(BufferedImage image, float quality, OutputStream output) throws IOException {
		ImageCodec.writeImage(image, "jpeg", quality, output);
	}

	 public static byte[] encodeJpegBytes(BufferedImage image,float quality) throws IOException { 
	  ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
	  ImageCodec.writeImage(image, "jpeg", quality, baos);
	  return baos.toByteArray(); 
	 
	}

	public static byte[] encodeWebp(BufferedImage image, float quality) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(4096);
		ImageCodec.writeImage(image, "webp", quality, buffer);
		return buffer.toByteArray();
	}

	public static void writeImage(BufferedImage image, String formatName, float quality, OutputStream output) throws IOException {

		// Only the exact name "jpeg" selects the JPEG pool; every other name goes to the WebP
		// pool.
		ImageWriterPool pool = formatName.equals("jpeg") ? jpegWriters : webpWriters;
		ImageWriter writer = pool.acquire();
		ImageOutputStream imageOutputStream = new MemoryCacheImageOutputStream(output);
		try {
			ImageWriteParam imgWriteParams = writer.getDefaultWriteParam();
			// Explicit mode must be set before a compression type or quality can be; quality runs
			// from 0.0 to 1.0.
			imgWriteParams.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			if (imgWriteParams.getCompressionTypes() != null && imgWriteParams.getCompressionTypes().length > 0) {
				imgWriteParams.setCompressionType(imgWriteParams.getCompressionTypes()[0]);
			}
			imgWriteParams.setCompressionQuality(quality);
			imageOutputStream.reset();
			// Pooled writers keep earlier output and state, so each is reset before being pointed
			// at the new stream.
			writer.reset();
			writer.setOutput(imageOutputStream);
			writer.write(null, new IIOImage(image, null, null), imgWriteParams);
			imageOutputStream.flush();
		} finally {
			try {
				// The nested finally returns the writer even if closing throws; closing this
				// in-memory stream leaves the caller's output open.
				imageOutputStream.close();
			} finally {
				pool.release(writer);
			}
		}
	}

	public static BufferedImage readImageAs(String formatName, InputStream data) throws IOException {
		// Any name but "webp" reads as JPEG, and a null name throws NullPointerException from the
		// switch.
		switch (formatName) {
		case "webp":
			return readWebp(data);
		case "jpeg":
		default:
			return readJpeg(data);
		}
	}

	public static BufferedImage readJpegImage(InputStream data) throws IOException {
		return readJpeg(data);
	}

	public static BufferedImage readJpeg(InputStream jpegData) throws IOException {
		return jpegReaders.read(jpegData);
	}

	public static BufferedImage readWebp(InputStream webpData) throws IOException {
		return webpReaders.read(webpData);
	}

	public static boolean isEnabled() {
		return false;
	}

	/** Joins {@code length} values from {@code offset} with commas, starting a new line after every 64 values. */
	public static String formatValues(int[] values, int offset, int length) {
		StringBuilder builder = new StringBuilder(length * 2);
		int perLine = 64;
		for (int i = 0; i < length; i++) {
			builder.append(values[offset + i]);
			builder.append(',');
			// For length 130, breaks follow the 64th and 128th values, leaving two values on a
			// third line; every value, the last included, gets a trailing comma.
			if (i % perLine == perLine - 1) {
				builder.append("\n");
			}
		}
		return builder.toString();
	}

}
