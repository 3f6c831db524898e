package com.zentario.common.cert;

import java.security.PublicKey;

/**
 * Finds the public key of a signer.
 */
public interface PublicKeyResolver {

	/**
	 * The signer's public key, or null when the signer is unknown.
	 */
	PublicKey resolver(String signer) throws CertException;
}
