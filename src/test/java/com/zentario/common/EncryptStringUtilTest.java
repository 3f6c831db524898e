package com.zentario.common;

import static org.junit.jupiter.api.Assertions.*;

import com.zentario.common.crypto.DesCipher;
import com.zentario.common.ent.config.CryptConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * The tool reads the fixed /opt/zentario/conf/product.properties; the test writes it and removes
 * what it made.
 */
class EncryptStringUtilTest {

	@Test
	void encryptsWithProductKey() throws Exception {
		File file = new File(EncryptStringUtil.productConfigFile);
		Assumptions.assumeFalse(file.exists(), "a real product.properties is present");
		assertTrue(run()[1].contains("please input string to encrypt"));
		assertTrue(run("x")[1].contains("is not found!"));

		List<File> made = new ArrayList<>();
		for (File dir = file.getParentFile(); !dir.exists(); dir = dir.getParentFile()) {
			made.add(0, dir);
		}
		try {
			file.getParentFile().mkdirs();
			for (String key : new String[] { "k3y", "{des}" + DesCipher.encrypt("k3y") }) {
				Files.write(file.toPath(), ("product.key=" + key + "\n").getBytes(StandardCharsets.UTF_8));
				String[] out = run("s3cret");
				assertEquals("s3cret", decrypt(out[0].trim(), "k3y".toCharArray()), out[1]);
			}
		} finally {
			file.delete();
			for (int i = made.size() - 1; i >= 0; i--) {
				made.get(i).delete();
			}
		}
	}

	private static String decrypt(String value, char[] password) throws Exception {
		CryptConfig c = CryptConfig.defaultConfig();
		ByteBuffer in = ByteBuffer.wrap(Base64.getDecoder().decode(value));
		byte[] salt = new byte[c.getSaltSize()], iv = new byte[16], data = new byte[in.remaining() - salt.length - 16];
		in.get(salt).get(iv).get(data);
		byte[] key = SecretKeyFactory.getInstance(c.getKeyAlgorithm())
				.generateSecret(new PBEKeySpec(password, salt, c.getIterations(), c.getKeySize())).getEncoded();
		Cipher cipher = Cipher.getInstance(c.getCipher());
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
	}

	/** stdout and stderr of the tool */
	private static String[] run(String... args) {
		PrintStream oldOut = System.out, oldErr = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(err, true));
		try {
			EncryptStringUtil.main(args);
		} finally {
			System.setOut(oldOut);
			System.setErr(oldErr);
		}
		return new String[] { out.toString(), err.toString() };
	}
}
