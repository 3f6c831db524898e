package com.zentario.common.cert;

import java.io.File;

/**
 * Gives access to the certificates of the product.
 */
public class CertLoader {

	public static final String TRUST_DIR = "/opt/zentario/conf/trust";

	private static final CertLoader INSTANCE = new CertLoader();

	private final TrustCertStorage trustCertStorage = new TrustCertStorage(new File(TRUST_DIR));

	private CertLoader() {
	}

	public static CertLoader getInstance() {
		return INSTANCE;
	}

	public TrustCertStorage getTrustCertStorage() {
		return trustCertStorage;
	}
}
