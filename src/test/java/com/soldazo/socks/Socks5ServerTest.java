package com.soldazo.socks;

import static org.junit.jupiter.api.Assertions.*;

import com.soldazo.rtunnel.common.SocksHandler;
import com.zentario.stunnel.TestNet;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.junit.jupiter.api.Test;

class Socks5ServerTest {

	static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			b[i] = (byte) values[i];
		return b;
	}

	/** Greets, logs in and sends the command for 127.0.0.1:port; returns the reply status. */
	static int command(Socket s, String password, int command, int port) throws Exception {
		InputStream in = s.getInputStream();
		OutputStream out = s.getOutputStream();
		out.write(bytes(5, 1, 2));
		assertArrayEquals(bytes(5, 2), TestNet.readN(in, 2));
		out.write(bytes(1, 1, 'u', password.length()));
		out.write(password.getBytes(StandardCharsets.US_ASCII));
		if (TestNet.readN(in, 2)[1] != 0)
			return -1;
		out.write(bytes(5, command, 0, 1, 127, 0, 0, 1, port >> 8, port & 0xff));
		return TestNet.readN(in, 10)[1];
	}

	@Test
	void connectAndUdpAssociateWithLogin() throws Exception {
		Socks5Config config = new Socks5Config();
		config.setBindAddress("127.0.0.1");
		config.setBindPort(TestNet.freePort());
		config.setUsername("u");
		config.setPassword("p");
		Socks5Server server = new Socks5Server(config);
		server.start();
		try (ServerSocket echo = TestNet.echoServer(); DatagramSocket udpEcho = new DatagramSocket(0, InetAddress.getLoopbackAddress());
				DatagramSocket udpEcho6 = new DatagramSocket(0, InetAddress.getByName("::1"))) {
			for (DatagramSocket e : new DatagramSocket[] { udpEcho, udpEcho6 }) {
				new Thread(() -> {
					try {
						DatagramPacket p = new DatagramPacket(new byte[512], 512);
						e.receive(p);
						e.send(new DatagramPacket(p.getData(), p.getLength(), p.getSocketAddress()));
					} catch (Exception ignored) {
					}
				}).start();
			}
			Socket s = null;
			for (int i = 0; s == null && i < 50; i++) {
				try {
					s = TestNet.connect(config.getBindPort());
				} catch (Exception e) {
					Thread.sleep(100);
				}
			}
			try (Socket wrong = TestNet.connect(config.getBindPort())) {
				assertEquals(-1, command(wrong, "bad", 1, echo.getLocalPort()));
			}
			try (Socket c = s) {
				assertEquals(0, command(c, "p", 1, echo.getLocalPort()));
				c.getOutputStream().write("hello".getBytes(StandardCharsets.US_ASCII));
				assertEquals("hello", new String(TestNet.readN(c.getInputStream(), 5), StandardCharsets.US_ASCII));
			}
			try (ServerSocket target = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()); Socket c = TestNet.connect(config.getBindPort())) {
				byte[] data = new byte[1 << 20];
				new Random(1).nextBytes(data);
				new Thread(() -> {
					try (Socket t = target.accept()) {
						t.getOutputStream().write(data);
					} catch (Exception ignored) {
					}
				}).start();
				assertEquals(0, command(c, "p", 1, target.getLocalPort()));
				// a 1 MB download read late, so the side to the client fills up first
				Thread.sleep(500);
				assertArrayEquals(data, TestNet.readN(c.getInputStream(), data.length));
			}
			try (Socket c = TestNet.connect(config.getBindPort())) {
				assertEquals(0, command(c, "p", 3, 0));
				int port = udpEcho.getLocalPort();
				// LEN(2) RSV ATYP ADDR(4) PORT(2) DATA, LEN counting the whole frame
				c.getOutputStream().write(bytes(0, 13, 0, 1, 127, 0, 0, 1, port >> 8, port & 0xff, 'a', 'b', 'c'));
				assertArrayEquals(bytes(0, 13, 0, 1, 127, 0, 0, 1, port >> 8, port & 0xff, 'a', 'b', 'c'),
						TestNet.readN(c.getInputStream(), 13));
				// the same with ATYP 4 and the 16-byte address of ::1, answered from ::1
				int port6 = udpEcho6.getLocalPort();
				byte[] frame6 = bytes(0, 25, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, port6 >> 8, port6 & 0xff, 'a', 'b', 'c');
				c.getOutputStream().write(frame6);
				assertArrayEquals(frame6, TestNet.readN(c.getInputStream(), 25));
			}
		} finally {
			server.stop();
		}
	}

	@Test
	void socksHandlerMainReachesLocalTargetThroughLocalProxy() throws Exception {
		Socks5Config config = new Socks5Config();
		config.setBindPort(TestNet.freePort());
		Socks5Server server = new Socks5Server(config);
		server.start();
		try (ServerSocket target = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			for (int i = 0; i < 50; i++) {
				try (Socket probe = TestNet.connect(config.getBindPort())) {
					break;
				} catch (Exception e) {
					Thread.sleep(100);
				}
			}
			Thread main = new Thread(() -> SocksHandler.main(new String[] { "" + config.getBindPort(), "127.0.0.1", "" + target.getLocalPort() }));
			main.start();
			target.setSoTimeout(10000);
			target.accept().close();
			// the target's close ends the check
			main.join(10000);
			assertFalse(main.isAlive());
		} finally {
			server.stop();
		}
	}
}
