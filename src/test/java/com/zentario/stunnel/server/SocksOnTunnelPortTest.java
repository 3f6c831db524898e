package com.zentario.stunnel.server;

import static org.junit.jupiter.api.Assertions.*;

import com.zentario.socksproxy.SocksConfig;
import com.zentario.stunnel.TestNet;
import com.zentario.stunnel.bind.RequestManager;
import com.zentario.stunnel.http.HttpHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class SocksOnTunnelPortTest {

	static STunnelServer server(int port, SocksConfig.Authentication auth) throws Exception {
		ServerTunnelConfig config = new ServerTunnelConfig();
		config.setHost("127.0.0.1");
		config.setPort(port);
		config.addHttpHandler("/ping", true, (ctx, req) -> HttpHelper.sendOk(ctx, "pong"));
		SocksConfig socks = new SocksConfig();
		socks.setAuthentication(auth);
		STunnelServer server = new STunnelServer(config, socks, new RequestManager(null));
		server.start();
		return server;
	}

	static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			b[i] = (byte) values[i];
		return b;
	}

	/** The SOCKS5 CONNECT request to 127.0.0.1:port and its reply status. */
	static int connect5(InputStream in, OutputStream out, int port) throws Exception {
		out.write(bytes(5, 1, 0, 1, 127, 0, 0, 1, port >> 8, port & 0xff));
		return TestNet.readN(in, 10)[1];
	}

	static void assertEchoes(Socket s) throws Exception {
		s.getOutputStream().write("hello".getBytes(StandardCharsets.US_ASCII));
		assertEquals("hello", new String(TestNet.readN(s.getInputStream(), 5), StandardCharsets.US_ASCII));
	}

	@Test
	void socks4aAnd5WithoutLoginAndHttpOnOnePort() throws Exception {
		int port = TestNet.freePort();
		STunnelServer server = server(port, null);
		try (ServerSocket echo = TestNet.echoServer()) {
			int target = echo.getLocalPort();
			try (Socket s = TestNet.connect(port)) {
				ByteArrayOutputStream req = new ByteArrayOutputStream();
				req.write(bytes(4, 1, target >> 8, target & 0xff, 0, 0, 0, 1, 0));
				req.write("localhost".getBytes(StandardCharsets.US_ASCII));
				req.write(0);
				s.getOutputStream().write(req.toByteArray());
				assertEquals(90, TestNet.readN(s.getInputStream(), 8)[1]);
				assertEchoes(s);
			}
			try (Socket s = TestNet.connect(port)) {
				s.getOutputStream().write(bytes(5, 1, 0));
				assertArrayEquals(bytes(5, 0), TestNet.readN(s.getInputStream(), 2));
				assertEquals(0, connect5(s.getInputStream(), s.getOutputStream(), target));
				assertEchoes(s);
			}
			assertEquals("200 pong", HttpOnTunnelPortTest.get(port, "/ping", Collections.emptyMap()));
		} finally {
			server.stop();
		}
	}

	@Test
	void socks5WithLogin() throws Exception {
		int port = TestNet.freePort();
		STunnelServer server = server(port, (user, pass) -> "u".equals(user) && "p".equals(pass));
		try (ServerSocket echo = TestNet.echoServer()) {
			int target = echo.getLocalPort();
			for (String pass : new String[] { "p", "bad" }) {
				try (Socket s = TestNet.connect(port)) {
					InputStream in = s.getInputStream();
					OutputStream out = s.getOutputStream();
					out.write(bytes(5, 2, 0, 2));
					assertArrayEquals(bytes(5, 2), TestNet.readN(in, 2));
					out.write(bytes(1, 1, 'u', pass.length()));
					out.write(pass.getBytes(StandardCharsets.US_ASCII));
					if (pass.equals("bad")) {
						assertNotEquals(0, TestNet.readN(in, 2)[1]);
						assertEquals(-1, in.read());
						continue;
					}
					assertArrayEquals(bytes(1, 0), TestNet.readN(in, 2));
					assertEquals(0, connect5(in, out, target));
					assertEchoes(s);
				}
			}
			try (Socket s = TestNet.connect(port)) {
				s.getOutputStream().write(bytes(4, 1, target >> 8, target & 0xff, 127, 0, 0, 1, 0));
				assertEquals(91, TestNet.readN(s.getInputStream(), 8)[1]);
			}
		} finally {
			server.stop();
		}
	}
}
