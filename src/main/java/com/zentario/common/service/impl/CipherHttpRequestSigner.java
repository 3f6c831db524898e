package com.zentario.common.service.impl;

import com.zentario.common.cert.SignUtil;
import com.zentario.common.service.RequestSigner;

import java.io.IOException;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * Signs with a cipher ready for encryption: Base64 of the encrypted SHA-256 digest of the content.
 */
public class CipherHttpRequestSigner implements RequestSigner {
	private final Cipher cipher;

	public CipherHttpRequestSigner(Cipher cipher) {
		this.cipher = cipher;
	}

	@Override
	public synchronized String sign(byte[] content) throws IOException {
		try {
			return Base64.getEncoder().encodeToString(cipher.doFinal(SignUtil.digest(content)));
		} catch (Exception e) {
			throw new IOException("sign request failed: " + e.getMessage(), e);
		}
	}
}
