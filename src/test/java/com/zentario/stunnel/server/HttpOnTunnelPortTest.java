package com.zentario.stunnel.server;

import static org.junit.jupiter.api.Assertions.*;

import com.zentario.stunnel.EndpointAddress;
import com.zentario.stunnel.TestNet;
import com.zentario.stunnel.auth.SimpleHMACServiceService;
import com.zentario.stunnel.bind.RequestManager;
import com.zentario.stunnel.client.ClientTunnelConfig;
import com.zentario.stunnel.client.DefaultFileUploader;
import com.zentario.stunnel.http.HttpHelper;

import io.netty.channel.nio.NioEventLoopGroup;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpOnTunnelPortTest {

	/** "CODE BODY" of a GET sent as written, so ".." reaches the server untouched. */
	static String get(int port, String path, Map<String, String> headers) throws Exception {
		try (Socket s = TestNet.connect(port)) {
			StringBuilder req = new StringBuilder("GET " + path + " HTTP/1.1\r\nHost: localhost\r\n");
			headers.forEach((k, v) -> req.append(k).append(": ").append(v).append("\r\n"));
			OutputStream out = s.getOutputStream();
			out.write(req.append("\r\n").toString().getBytes(StandardCharsets.US_ASCII));
			out.flush();
			InputStream in = s.getInputStream();
			String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			return text.substring(9, 12) + " " + text.substring(text.indexOf("\r\n\r\n") + 4);
		}
	}

	@Test
	void handlersAuthRemoteIpAndUploadShareTheTunnelPort(@TempDir File dir) throws Exception {
		int port = TestNet.freePort();
		ServerTunnelConfig config = new ServerTunnelConfig();
		config.setHost("127.0.0.1");
		config.setPort(port);
		config.setContextPath("/tunnel");
		config.addHttpHandler("/open", true, (ctx, req) -> HttpHelper.sendOk(ctx, "open"));
		config.addHttpHandler("/secret", false, (ctx, req) -> HttpHelper.sendOk(ctx, "secret"));
		Map<String, String> reported = new ConcurrentHashMap<>();
		config.setRemoteIpHandler(reported::put);
		assertThrows(IllegalArgumentException.class, () -> config.addHttpHandler("/op", true, (ctx, req) -> {
		}));
		STunnelServer server = new STunnelServer(config, null, new RequestManager(null));
		server.start();
		NioEventLoopGroup group = new NioEventLoopGroup(1);
		try {
			Map<String, String> none = Collections.emptyMap();
			Map<String, String> signed = HttpAuthenticationHandler.generateAuthHeaders("gw-1", new SimpleHMACServiceService());
			assertEquals("200 open", get(port, "/open/x?a=1", none));
			assertEquals("403", get(port, "/secret", none).substring(0, 3));
			assertEquals("403", get(port, "/open/../secret", none).substring(0, 3));
			assertEquals("200 secret", get(port, "/secret", signed));
			// headers signed an hour ago are no longer accepted
			String hourAgo = String.valueOf(System.currentTimeMillis() - 3600_000L);
			Map<String, String> stale = Map.of("timestamp", hourAgo, "identifier", "gw-1",
					"hmac", new SimpleHMACServiceService().generateHmac("gw-1", Map.of("timestamp", hourAgo)));
			assertEquals("403", get(port, "/secret", stale).substring(0, 3));
			assertEquals("404", get(port, "/nothing", signed).substring(0, 3));
			assertEquals("200 127.0.0.1", get(port, "/reportRemoteIp", signed));
			assertEquals("127.0.0.1", reported.get("gw-1"));

			File file = new File(dir, "data.bin");
			byte[] data = new byte[100_000];
			new java.util.Random(1).nextBytes(data);
			Files.write(file.toPath(), data);
			File uploads = new File(dir, "up");
			System.setProperty("stunnel.upload.dir", uploads.getPath());
			ClientTunnelConfig client = new ClientTunnelConfig();
			client.setHost("127.0.0.1");
			client.setPort(port);
			client.setEndpointAddress(EndpointAddress.createAppManagerEndpointAddress("gw-1"));
			assertEquals("data.bin", new DefaultFileUploader(group, client, "/upload", true).upload(file));
			assertArrayEquals(data, Files.readAllBytes(new File(uploads, "data.bin").toPath()));
		} finally {
			System.clearProperty("stunnel.upload.dir");
			group.shutdownGracefully();
			server.stop();
		}
	}
}
