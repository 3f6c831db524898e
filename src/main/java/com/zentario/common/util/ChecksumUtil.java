package com.zentario.common.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class ChecksumUtil {

	private static final Logger log = LoggerFactory.getLogger(ChecksumUtil.class);

	private ChecksumUtil() {
	}

	/**
	 * The lower case hex MD5 of the file's bytes (as md5sum prints it), or null when it cannot be
	 * read.
	 */
	public static String getFileMD5Checksum(String path) {
		try (InputStream in = Files.newInputStream(Paths.get(path))) {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				md.update(buf, 0, n);
			}
			byte[] digest = md.digest();
			return StringUtil.bytesToHex(digest, 0, digest.length);
		} catch (IOException | NoSuchAlgorithmException e) {
			log.error("error computing md5 of {}", path, e);
			return null;
		}
	}

	/**
	 * Base64 of the SHA-1 of the text's UTF-8 bytes.
	 */
	public static String sha1Base64(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			return Base64.getEncoder().encodeToString(md.digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
