package com.zentario.desktop.codec;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;

/**
 * Static helpers of the codecs.
 */
public final class ColorDepthValidator {

	private ColorDepthValidator() {
	}

	public static String toBase64(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}

	public static void writeFile(File f, byte[] bytes) throws IOException {
		Files.write(f.toPath(), bytes);
	}
}
