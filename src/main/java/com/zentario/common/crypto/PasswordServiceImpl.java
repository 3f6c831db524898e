package com.zentario.common.crypto;

import com.zentario.common.ent.config.CryptConfig;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts values with a key derived from a password. The result is Base64 of salt, IV and
 * cipher text in that order, so each call gives a different string.
 */
public class PasswordServiceImpl {

	private static final SecureRandom RANDOM = new SecureRandom();

	private CryptConfig config;
	private char[] password;

	public void setPassword(CryptConfig config, char[] password) {
		this.config = config;
		this.password = password.clone();
	}

	public String encrypt(String plain) {
		if (password == null) {
			throw new IllegalStateException("password not set");
		}
		try {
			byte[] salt = new byte[config.getSaltSize()];
			RANDOM.nextBytes(salt);
			byte[] key = SecretKeyFactory.getInstance(config.getKeyAlgorithm())
					.generateSecret(new PBEKeySpec(password, salt, config.getIterations(), config.getKeySize())).getEncoded();
			Cipher cipher = Cipher.getInstance(config.getCipher());
			String algorithm = config.getCipher().split("/")[0];
			byte[] iv = new byte[cipher.getBlockSize()];
			RANDOM.nextBytes(iv);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, algorithm), new IvParameterSpec(iv));
			byte[] data = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(
					ByteBuffer.allocate(salt.length + iv.length + data.length).put(salt).put(iv).put(data).array());
		} catch (Exception e) {
			throw new IllegalStateException("encrypt failed: " + e.getMessage(), e);
		}
	}
}
