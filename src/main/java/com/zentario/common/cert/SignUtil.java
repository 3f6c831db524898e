package com.zentario.common.cert;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;

/**
 * RSA signatures over request params: the SHA-256 digest of the sign content, encrypted with the
 * signer's private key and sent in Base64. Whoever holds the public key decrypts it and compares.
 */
public class SignUtil {

	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

	private SignUtil() {
	}

	/**
	 * The params sorted by name as name=value joined by '&'; a null value counts as empty.
	 */
	public static String getSignContent(Map<String, ?> params) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, ?> entry : new TreeMap<String, Object>(params).entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(entry.getKey()).append('=').append(entry.getValue() == null ? "" : entry.getValue());
		}
		return sb.toString();
	}

	public static byte[] digest(byte[] content) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(content);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Throws CertException unless signature is the signature of params by the owner of publicKey.
	 */
	public static void verify(Map<String, ?> params, String signature, PublicKey publicKey) throws CertException {
		byte[] signed;
		try {
			signed = getDecryptCipher(publicKey).doFinal(Base64.getDecoder().decode(signature));
		} catch (Exception e) {
			throw new CertException("invalid signature: " + e.getMessage(), e);
		}
		if (!MessageDigest.isEqual(signed, digest(getSignContent(params).getBytes(StandardCharsets.UTF_8)))) {
			throw new CertException("signature does not match");
		}
	}

	public static Cipher getEncryptCipher(Key key) throws CertException {
		return getCipher(Cipher.ENCRYPT_MODE, key);
	}

	public static Cipher getDecryptCipher(Key key) throws CertException {
		return getCipher(Cipher.DECRYPT_MODE, key);
	}

	private static Cipher getCipher(int mode, Key key) throws CertException {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(mode, key);
			return cipher;
		} catch (Exception e) {
			throw new CertException("cannot use key: " + e.getMessage(), e);
		}
	}
}
