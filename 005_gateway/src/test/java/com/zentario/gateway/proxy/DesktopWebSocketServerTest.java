package com.zentario.gateway.proxy;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentario.desktop.api.handlers.DesktopHandlerFactory;
import com.zentario.desktop.api.util.MessageSource;
import com.zentario.desktop.util.ByteEncoder;
import com.zentario.stunnel.Endpoint;
import com.zentario.stunnel.EndpointAddress;
import com.zentario.stunnel.EndpointCallback;
import com.zentario.stunnel.packet.Packet;
import com.zentario.stunnel.packet.PacketType;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.StaticMessageSource;

/**
 * A browser's VNC session through the proxy's WebSocket endpoint to Debian's Xvnc on loopback; the
 * server's answers (fetchTransitEnv, session events) come from an endpoint in the test.
 */
class DesktopWebSocketServerTest {

	private static Process xvnc;
	private static File dir;
	private static int vncPort;
	private static DesktopWebSocketServer server;

	@BeforeAll
	static void start() throws Exception {
		Assumptions.assumeTrue(new File("/usr/bin/Xvnc").canExecute(), "tigervnc-standalone-server not installed");
		try (ServerSocket s = new ServerSocket(0)) {
			vncPort = s.getLocalPort();
		}
		dir = Files.createTempDirectory("proxyws").toFile();
		File passwd = new File(dir, "passwd");
		Process p = new ProcessBuilder("vncpasswd", "-f").redirectOutput(passwd).start();
		p.getOutputStream().write("secret1\n".getBytes());
		p.getOutputStream().close();
		p.waitFor();
		xvnc = new ProcessBuilder("Xvnc", ":" + (100 + vncPort % 100), "-rfbport", String.valueOf(vncPort), "-localhost",
				"-SecurityTypes", "VncAuth", "-rfbauth", passwd.getPath(), "-geometry", "64x48", "-depth", "24", "-nolisten", "tcp")
				.redirectErrorStream(true).redirectOutput(new File(dir, "xvnc.log")).start();
		for (int i = 0; i < 50; i++) {
			try (Socket s = new Socket("127.0.0.1", vncPort)) {
				break;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		Properties props = new Properties();
		try (InputStream in = DesktopWebSocketServer.class.getResourceAsStream("/desktop.properties")) {
			props.load(in);
		}
		DesktopHandlerFactory.registerPropertyService(props, null);
		DesktopHandlerFactory.registerMessageSource(MessageSource.of(new StaticMessageSource()));
		DesktopHandlerFactory.registerHandler(new ProxyDesktopHandler(() -> new ServerAnswers(), dir));
		server = new DesktopWebSocketServer("127.0.0.1", 0);
	}

	@AfterAll
	static void stop() throws Exception {
		if (server != null) {
			server.close();
		}
		if (xvnc != null) {
			xvnc.destroy();
			xvnc.waitFor();
		}
		for (File f : dir.listFiles()) {
			f.delete();
		}
		dir.delete();
	}

	/** The management server's side: a session token names the VNC password to use. */
	private static class ServerAnswers implements Endpoint {
		@Override
		public Packet fire(EndpointAddress target, Packet packet, long timeoutMs) {
			Map<String, Object> reply = new HashMap<>();
			reply.put("success", true);
			if ("/proxy/fetchTransitEnv".equals(packet.getPacket().get("path"))) {
				String token = (String) packet.getPacket().get("token");
				reply.put("protocol", "VNC");
				reply.put("host", "127.0.0.1");
				reply.put("port", vncPort);
				reply.put("password", token.startsWith("good") ? "secret1" : "wrong");
				reply.put("sessionKey", token);
				reply.put("sessionId", token.hashCode() & 0xffff);
			}
			return packet.response(PacketType.ResponseData, reply);
		}

		@Override
		public void fire(EndpointAddress target, Packet packet, EndpointCallback callback) {
		}

		@Override
		public void fire(EndpointAddress target, Packet packet) {
		}
	}

	/** Opens the browser's socket; each text frame decoded to the command bytes it carries. */
	private static BlockingQueue<byte[]> open(String token, WebSocket[] socket) throws Exception {
		return open(token, "", socket);
	}

	private static BlockingQueue<byte[]> open(String token, String query, WebSocket[] socket) throws Exception {
		BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
		socket[0] = HttpClient.newHttpClient().newWebSocketBuilder()
				.buildAsync(URI.create("ws://127.0.0.1:" + server.getPort() + DesktopWebSocketServer.PATH + "?desk=VNC&suKey=" + token + query),
						new WebSocket.Listener() {
							@Override
							public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
								frames.add(ByteEncoder.decode(data.toString()));
								ws.request(1);
								return null;
							}
						}).get(5, TimeUnit.SECONDS);
		return frames;
	}

	@Test
	void sessionSendsDrawingCommandsAndTakesKeys() throws Exception {
		WebSocket[] ws = new WebSocket[1];
		BlockingQueue<byte[]> frames = open("good1", ws);
		byte[] first = frames.poll(10, TimeUnit.SECONDS);
		assertTrue(first != null && first.length > 2, "no drawing command");
		ws[0].sendText("k,97,1", true).get();
		ws[0].sendText("k,97,0", true).get();
		ws[0].sendText("p,5,5,0,128", true).get();
		assertTrue(frames.poll(10, TimeUnit.SECONDS) != null, "no second command");
		ws[0].abort();
	}

	@Test
	void keepAliveConsumerAnswersPing() throws Exception {
		WebSocket[] ws = new WebSocket[1];
		BlockingQueue<byte[]> frames = open("good2", "&type=keepAlive", ws);
		while (frames.poll(2, TimeUnit.SECONDS) != null) {
			// the screen as it joins
		}
		ws[0].sendText("ping,42", true).get();
		assertTrue(frames.poll(5, TimeUnit.SECONDS) != null, "no ping reply");
		ws[0].abort();
	}

	@Test
	void refusedLoginGivesDisconnectMessage() throws Exception {
		BlockingQueue<byte[]> frames = open("bad1", new WebSocket[1]);
		StringBuilder all = new StringBuilder();
		for (byte[] f; (f = frames.poll(5, TimeUnit.SECONDS)) != null; ) {
			all.append(new String(f, "ISO-8859-1"));
		}
		assertTrue(all.toString().toLowerCase().contains("auth"), all.toString());
	}
}
