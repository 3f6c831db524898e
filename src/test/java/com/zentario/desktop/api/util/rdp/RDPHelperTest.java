package com.zentario.desktop.api.util.rdp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class RDPHelperTest {

	@Test
	void mainWritesTheServerTheSettingsName() {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setProperty("rdp.host", "127.0.0.1");
		System.setProperty("rdp.port", "13389");
		try {
			System.setOut(new PrintStream(buffer, true));
			RDPHelper.main(new String[0]);
		} finally {
			System.setOut(out);
			System.clearProperty("rdp.host");
			System.clearProperty("rdp.port");
		}
		assertTrue(buffer.toString().startsWith("full address:s:127.0.0.1:13389\n"), buffer.toString());
	}
}
