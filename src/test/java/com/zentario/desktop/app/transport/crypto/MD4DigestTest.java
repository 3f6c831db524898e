package com.zentario.desktop.app.transport.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class MD4DigestTest {

	/** RFC 1320 appendix A.5. */
	@Test
	void rfc1320Vectors() {
		assertEquals("31d6cfe0d16ae931b73c59d7e0c089c0", md4(""));
		assertEquals("a448017aaf21d8525fc10ae87aa6729d", md4("abc"));
		assertEquals("d9130a8164549fe818874806e1c7014b", md4("message digest"));
		assertEquals("e33b4ddc9c38f2199c3e7b164fcc0536",
				md4("12345678901234567890123456789012345678901234567890123456789012345678901234567890"));
	}

	private static String md4(String text) {
		MD4Digest md = new MD4Digest();
		StringBuilder hex = new StringBuilder();
		for (byte b : md.digest(text.getBytes(StandardCharsets.US_ASCII))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
