package com.zentario.common.cert;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * The trusted certificates: one X.509 file (PEM or DER) per signer, named signer.crt, in one
 * directory.
 */
public class TrustCertStorage {
	private final File dir;

	public TrustCertStorage(File dir) {
		this.dir = dir;
	}

	/**
	 * The trusted certificate of the signer, or null when there is none.
	 */
	public X509Certificate getCertificate(String signer) throws CertException {
		if (signer == null || signer.contains("/") || signer.contains("\\") || signer.startsWith(".")) {
			return null;
		}
		File file = new File(dir, signer + ".crt");
		if (!file.isFile()) {
			return null;
		}
		try (InputStream in = new FileInputStream(file)) {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		} catch (Exception e) {
			throw new CertException("cannot read certificate " + file + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Resolves a signer to the public key of its trusted certificate.
	 */
	public PublicKeyResolver getDefaultPublicKeyResolver() {
		return signer -> {
			X509Certificate cert = getCertificate(signer);
			return cert == null ? null : cert.getPublicKey();
		};
	}
}
