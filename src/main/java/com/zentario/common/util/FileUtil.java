package com.zentario.common.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * UTF-8 text file helpers. Read errors give null and write errors are logged, so callers need no
 * error handling.
 */
public class FileUtil {

	private static final Logger log = LoggerFactory.getLogger(FileUtil.class);

	private FileUtil() {
	}

	/**
	 * The whole file as text, or null when it is missing or cannot be read.
	 */
	public static String readStringFromFile(String path) {
		File file = new File(path);
		if (!file.isFile()) {
			return null;
		}
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			log.error("error reading file {}", path, e);
			return null;
		}
	}

	/**
	 * The rest of the stream as text, or null on a read error. The stream is not closed.
	 */
	public static String readStringFromFile(InputStream in) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				bos.write(buf, 0, n);
			}
			return new String(bos.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			log.error("error reading stream", e);
			return null;
		}
	}

	/**
	 * Writes content to the file, replacing it or appending to it; missing parent folders are
	 * created. Returns false on error.
	 */
	public static boolean writeStringToFile(String content, String path, boolean append) {
		File file = new File(path);
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		try (OutputStream out = new FileOutputStream(file, append)) {
			out.write(content.getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (IOException e) {
			log.error("error writing file {}", path, e);
			return false;
		}
	}

	/**
	 * Deletes a file or a folder with all it holds. True when nothing is left at the path.
	 */
	public static boolean deleteQuietly(File file) {
		if (file == null) {
			return false;
		}
		File[] children = file.isDirectory() && !Files.isSymbolicLink(file.toPath()) ? file.listFiles() : null;
		if (children != null) {
			for (File child : children) {
				deleteQuietly(child);
			}
		}
		file.delete();
		return !file.exists();
	}
}
