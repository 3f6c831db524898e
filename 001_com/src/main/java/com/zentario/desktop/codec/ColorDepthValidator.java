package com.zentario.desktop.codec;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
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

	/**
	 * Accepts the certificate a host presents only when it is a well-formed X.509 certificate that
	 * is valid now.
	 */
	public static void validate(String host, byte[] certificate) throws IOException {
		try {
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(certificate));
			cert.checkValidity();
		} catch (GeneralSecurityException e) {
			throw new IOException("Certificate of " + host + " is not valid: " + e.getMessage(), e);
		}
	}
}
