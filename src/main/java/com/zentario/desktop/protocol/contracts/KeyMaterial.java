package com.zentario.desktop.protocol.contracts;

/**
 * The server's RSA key from its certificate, both values little-endian as on the wire.
 */
public interface KeyMaterial {
	/**
	 * @return the public exponent
	 */
	byte[] getPublicKey();

	/**
	 * @return the modulus
	 */
	byte[] getPrivateKey();
}
