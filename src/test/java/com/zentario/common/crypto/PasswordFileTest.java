package com.zentario.common.crypto;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PasswordFileTest {

	@Test
	void saveAndLoad(@TempDir File dir) throws Exception {
		String file = new File(dir, "password.properties").getPath();
		PasswordFile.savePassword(file, "pa ss=1");
		String saved = new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
		assertTrue(saved.contains("password={des}") && !saved.contains("pa ss"), saved);
		assertEquals("pa ss=1", PasswordFile.loadPassword(file));

		// a plain password is returned and stored encrypted
		Files.write(new File(file).toPath(), "password=plain\n".getBytes(StandardCharsets.UTF_8));
		assertEquals("plain", PasswordFile.loadPassword(file));
		assertEquals("plain", PasswordFile.loadPassword(new ByteArrayInputStream(Files.readAllBytes(new File(file).toPath()))));
		assertNull(PasswordFile.loadPassword(new ByteArrayInputStream("password=plain".getBytes())));
		assertThrows(RuntimeException.class, () -> PasswordFile.loadPassword(new ByteArrayInputStream("x=1".getBytes())));
	}

	@Test
	void defaultPasswordProvider() {
		DefaultPasswordProvider provider = new DefaultPasswordProvider();
		provider.setProductKey("{des}" + DesCipher.encrypt("pk"));
		assertArrayEquals("pk".toCharArray(), provider.getPassword());

		String old = System.clearProperty("product.key");
		try {
			assertThrows(RuntimeException.class, () -> new DefaultPasswordProvider().getPassword());
			System.setProperty("product.key", "sys");
			assertArrayEquals("sys".toCharArray(), new DefaultPasswordProvider().getPassword());
		} finally {
			if (old == null) System.clearProperty("product.key"); else System.setProperty("product.key", old);
		}
	}
}
