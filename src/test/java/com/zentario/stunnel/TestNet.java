package com.zentario.stunnel;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/** Loopback helpers of the tunnel tests. */
public class TestNet {
	public static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** A loopback connection whose reads give up after 5 s. */
	public static Socket connect(int port) throws Exception {
		Socket s = new Socket("127.0.0.1", port);
		s.setSoTimeout(5000);
		return s;
	}

	/** A TCP service that sends back what it reads; close the socket to stop it. */
	public static ServerSocket echoServer() throws Exception {
		ServerSocket server = new ServerSocket(0);
		Thread t = new Thread(() -> {
			try {
				while (true) {
					Socket s = server.accept();
					new Thread(() -> {
						try (Socket c = s; InputStream in = c.getInputStream(); OutputStream out = c.getOutputStream()) {
							byte[] buf = new byte[4096];
							for (int n; (n = in.read(buf)) > 0;)
								out.write(buf, 0, n);
						} catch (Exception ignored) {
						}
					}).start();
				}
			} catch (Exception ignored) {
			}
		});
		t.setDaemon(true);
		t.start();
		return server;
	}

	public static byte[] readN(InputStream in, int n) throws Exception {
		byte[] buf = new byte[n];
		for (int off = 0; off < n;) {
			int r = in.read(buf, off, n - off);
			if (r < 0)
				throw new java.io.EOFException("closed after " + off + " of " + n + " bytes");
			off += r;
		}
		return buf;
	}
}
