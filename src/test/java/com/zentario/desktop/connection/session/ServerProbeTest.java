package com.zentario.desktop.connection.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.zentario.desktop.api.exception.ZentarioException;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

class ServerProbeTest {

	@Test
	void reportsTheProtocolTheServerAsksFor() throws Exception {
		assumeTrue(XrdpServer.isInstalled(), "xrdp is not installed");
		try (XrdpServer negotiate = new XrdpServer("negotiate"); XrdpServer tlsOnly = new XrdpServer("tls")) {
			// The probe offers standard RDP security: accepted, or refused with SSL required.
			assertEquals(0, ServerProbe.probe("127.0.0.1", negotiate.port, null, 0, null, null));
			assertEquals(1, ServerProbe.probe("127.0.0.1", tlsOnly.port, null, 0, null, null));
		}
	}

	@Test
	void closedPortIsRefused() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		ZentarioException e = assertThrows(ZentarioException.class,
				() -> ServerProbe.probe("127.0.0.1", port, null, 0, null, null));
		assertTrue(e.getMessage().startsWith("[103]"), e.getMessage());
	}
}
