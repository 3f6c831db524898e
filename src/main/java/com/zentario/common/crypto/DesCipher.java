package com.zentario.common.crypto;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES with the built-in default key, for the values stored as "{des}" + Base64 in settings and
 * password files. The same key signs the app manager's registration tokens.
 */
public final class DesCipher {

	private static final String TRANSFORMATION = "DES/ECB/PKCS5Padding";

	private static final byte[] DEFAULT_KEY = "GwDefKey".getBytes(StandardCharsets.US_ASCII);

	private DesCipher() {
	}

	public static byte[] getDefaultKey() {
		return DEFAULT_KEY.clone();
	}

	/**
	 * Base64 of the DES encryption of the UTF-8 bytes of plain.
	 */
	public static String encrypt(String plain) {
		return Base64.getEncoder().encodeToString(doFinal(Cipher.ENCRYPT_MODE, plain.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Reverses encrypt; a value that is not such a Base64 string throws IllegalArgumentException.
	 */
	public static String decrypt(String encrypted) {
		return new String(doFinal(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(encrypted.trim())), StandardCharsets.UTF_8);
	}

	private static byte[] doFinal(int mode, byte[] input) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(mode, new SecretKeySpec(DEFAULT_KEY, "DES"));
			return cipher.doFinal(input);
		} catch (Exception e) {
			throw new IllegalArgumentException("des " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt") + " failed: " + e.getMessage(), e);
		}
	}
}
