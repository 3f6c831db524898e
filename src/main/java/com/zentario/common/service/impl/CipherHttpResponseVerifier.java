package com.zentario.common.service.impl;

import com.zentario.common.cert.SignUtil;
import com.zentario.common.service.ResponseVerifier;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * Verifies with a cipher ready for decryption: the decrypted signature must be the SHA-256 digest
 * of the body.
 */
public class CipherHttpResponseVerifier implements ResponseVerifier {
	private final Cipher cipher;

	public CipherHttpResponseVerifier(Cipher cipher) {
		this.cipher = cipher;
	}

	@Override
	public synchronized void verify(byte[] body, String signature) throws IOException {
		if (signature == null) {
			throw new IOException("response is not signed");
		}
		byte[] signed;
		try {
			signed = cipher.doFinal(Base64.getDecoder().decode(signature));
		} catch (Exception e) {
			throw new IOException("invalid response signature: " + e.getMessage(), e);
		}
		if (!MessageDigest.isEqual(signed, SignUtil.digest(body))) {
			throw new IOException("response signature does not match");
		}
	}
}
