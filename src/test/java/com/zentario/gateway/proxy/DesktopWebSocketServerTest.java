package com.zentario.gateway.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentario.desktop.api.handlers.DesktopHandlerFactory;
import com.zentario.cloudstorage.CloudStorageFactory;
import com.zentario.common.util.JsonUtil;
import com.zentario.desktop.api.DesktopServiceFactory;
import com.zentario.desktop.api.cache.CloudCache;
import com.zentario.desktop.api.client.ssh.AuthMethod;
import com.zentario.desktop.api.constant.SessionHeartbeatStatus;
import com.zentario.desktop.api.constant.DeskProtocol;
import com.zentario.desktop.api.disk.CFSService;
import com.zentario.desktop.api.util.MessageSource;
import com.zentario.desktop.api.vo.TransEnvironment;
import com.zentario.desktop.connection.session.XrdpServer;
import com.zentario.desktop.ssh.Sshd;
import com.zentario.desktop.util.ByteEncoder;
import com.zentario.files.disk.SessionDisk.DiskParam;
import com.zentario.files.disk.SessionDisk.DiskQuota;
import com.zentario.files.disk.SessionDisk.DiskType;
import com.zentario.stunnel.Endpoint;
import com.zentario.stunnel.EndpointAddress;
import com.zentario.stunnel.EndpointCallback;
import com.zentario.stunnel.packet.Packet;
import com.zentario.stunnel.packet.PacketType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.StaticMessageSource;

/**
 * A browser's sessions through the proxy's WebSocket endpoint to Debian's Xvnc, xrdp, OpenSSH
 * and busybox telnetd on loopback, a script run and the session disks; the server's answers
 * (fetchTransitEnv, storage, heartbeat, session events) come from an endpoint in the test.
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
		Sshd.run("rm", "-rf", dir.getPath());
	}

	/** Sessions to other targets, by token: the environment the server gives. */
	private static final Map<String, Map<String, Object>> targets = new ConcurrentHashMap<>();
	/** The session status the server answers a heartbeat with. */
	private static volatile int heartbeatStatus = SessionHeartbeatStatus.STATUS_NORMAL;
	/** The paths of the requests the proxy sent the server. */
	private static final List<String> reported = new CopyOnWriteArrayList<>();

	private static Map<String, Object> target(String token, String protocol, int port, Object... more) {
		Map<String, Object> env = new HashMap<>();
		env.put("protocol", protocol);
		env.put("host", "127.0.0.1");
		env.put("port", port);
		env.put("sessionKey", token);
		env.put("sessionId", token.hashCode() & 0xffff);
		env.put("charset", "UTF-8");
		env.put("controller", true);
		for (int i = 0; i < more.length; i += 2) {
			env.put((String) more[i], more[i + 1]);
		}
		targets.put(token, env);
		return env;
	}

	/** The text of the frames that come until expected shows up, or 15 s pass. */
	static String readUntil(BlockingQueue<byte[]> frames, String expected) throws InterruptedException {
		StringBuilder all = new StringBuilder();
		long end = System.currentTimeMillis() + 15000;
		while (!all.toString().contains(expected) && System.currentTimeMillis() < end) {
			byte[] f = frames.poll(200, TimeUnit.MILLISECONDS);
			if (f != null) {
				all.append(new String(f, StandardCharsets.UTF_8));
			}
		}
		return all.toString();
	}

	/** The management server's side: a session token names the VNC password to use. */
	private static class ServerAnswers implements Endpoint {
		@Override
		public Packet fire(EndpointAddress target, Packet packet, long timeoutMs) {
			Map<String, Object> reply = new HashMap<>();
			reply.put("success", true);
			String path = (String) packet.getPacket().get("path");
			reported.add(path);
			if ("/proxy/storageEndpoint".equals(path)) {
				reply.put("storageType", "cloud");
				reply.put("bucketName", "disks");
				reply.put("pathPrefix", packet.getPacket().get("basePath") + "/");
			} else if ("/proxy/session/heartbeat".equals(path)) {
				reply.put("sessionId", packet.getPacket().get("sessionId"));
				reply.put("status", heartbeatStatus);
				reply.put("diskQuotaMap", Map.of("REMAIN_TRAFFIC", "77"));
			} else if ("/proxy/fetchTransitEnv".equals(path) && targets.containsKey(packet.getPacket().get("token"))) {
				reply.putAll(targets.get(packet.getPacket().get("token")));
			} else if ("/proxy/fetchTransitEnv".equals(path)) {
				String token = (String) packet.getPacket().get("token");
				reply.put("protocol", "VNC");
				reply.put("host", "127.0.0.1");
				reply.put("port", vncPort);
				reply.put("password", token.startsWith("good") ? "secret1" : "wrong");
				reply.put("sessionKey", token);
				reply.put("sessionId", token.hashCode() & 0xffff);
				reply.put("controller", true);
			}
			if ("/proxy/fetchTransitEnv".equals(path)) {
				return packet.response(PacketType.ResponseData, Map.of("success", true, "env", JsonUtil.toJson(reply)));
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
		String desk = targets.containsKey(token) ? (String) targets.get(token).get("protocol") : "VNC";
		return connect(server.getPort(), "?desk=" + desk + "&suKey=" + token + query, socket);
	}

	/** A browser's socket to the proxy's port with the query given. */
	static BlockingQueue<byte[]> connect(int port, String query, WebSocket[] socket) throws Exception {
		BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
		socket[0] = HttpClient.newHttpClient().newWebSocketBuilder()
				.buildAsync(URI.create("ws://127.0.0.1:" + port + DesktopWebSocketServer.PATH + query),
						new WebSocket.Listener() {
							private final StringBuilder part = new StringBuilder();

							@Override
							public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
								part.append(data);
								if (last) {
									frames.add(ByteEncoder.decode(part.toString()));
									part.setLength(0);
								}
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

	@Test
	void scriptRunsOnSshTargetAndReportsItsEnd() throws Exception {
		Assumptions.assumeTrue(Sshd.available(), "needs root and openssh-server");
		try (Sshd sshd = new Sshd()) {
			TransEnvironment env = sshd.env();
			env.setSessionKey("sh1");
			env.setProtocol(DeskProtocol.SSH);
			env.setCommand("sleep 3; echo out$((6*7))");
			DesktopServiceFactory.getDeskCacheService().executeShell(env);
			target("sh1", "SSH", sshd.port);
			WebSocket[] ws = new WebSocket[1];
			String seen = readUntil(open("sh1", ws), "E0");
			ws[0].abort();
			assertTrue(seen.contains("P0out42") && seen.contains("E0"), seen);
		}
	}

	@Test
	void heartbeatAnswerGivesDiskQuotasOrClosesTheSession() throws Exception {
		target("hb1", "VNC", vncPort, "password", "secret1", "myStorageInfo", Map.of("basePath", "hb", "persistentMethod", "MINIO"));
		WebSocket[] ws = new WebSocket[1];
		assertTrue(open("hb1", ws).poll(10, TimeUnit.SECONDS) != null, "no screen");
		int id = "hb1".hashCode() & 0xffff;
		CloudCache cache = DesktopServiceFactory.getDeskCacheService().getCacheBySessionId(id);
		DesktopHandlerFactory.getHandler().sessionHeartBeat(id);
		assertEquals("77", cache.getSessionDisk().getDiskQuota(DiskQuota.REMAIN_TRAFFIC));
		heartbeatStatus = SessionHeartbeatStatus.STATUS_CLOSED;
		DesktopHandlerFactory.getHandler().sessionHeartBeat(id);
		assertTrue(cache.isStopped());
		ws[0].abort();
	}

	@Test
	void sessionIsKeptUntilItsFirstBrowserJoinsAndClosedAfterItLeaves() throws Exception {
		TransEnvironment env = JsonUtil.fromJson(JsonUtil.toJson(target("hold1", "VNC", vncPort, "password", "secret1")), TransEnvironment.class);
		CloudCache cache = DesktopServiceFactory.getDeskCacheService().loadCache(env);
		DesktopServiceFactory.getDeskCacheService().onSessionHoldFire();
		assertTrue(!cache.isStopped(), "closed before its browser joined");
		WebSocket[] ws = new WebSocket[1];
		assertTrue(open("hold1", ws).poll(10, TimeUnit.SECONDS) != null, "no screen");
		ws[0].abort();
		for (int i = 0; i < 50 && !cache.isStopped(); i++) {
			Thread.sleep(100);
			DesktopServiceFactory.getDeskCacheService().onSessionHoldFire();
		}
		assertTrue(cache.isStopped(), "left open after its browser left");
	}

	@Test
	void sshTerminalTakesTheBrowsersRowsAndColumns() throws Exception {
		Assumptions.assumeTrue(Sshd.available(), "needs root and openssh-server");
		try (Sshd sshd = new Sshd()) {
			target("ssz1", "SSH", sshd.port, "userName", Sshd.USER, "password", Sshd.PASSWORD, "authType", 0);
			WebSocket[] ws = new WebSocket[1];
			BlockingQueue<byte[]> frames = open("ssz1", ws);
			try {
				readUntil(frames, "$ ");
				ws[0].sendText("o,g,40x120", true).get();
				ws[0].sendText("s,stty size\n", true).get();
				assertTrue(readUntil(frames, "40 120").contains("40 120"), "size not 40 rows x 120 columns");
			} finally {
				ws[0].abort();
			}
		}
	}

	@Test
	void sessionDiskOfEachTypeKeepsFiles() throws Exception {
		System.setProperty(CloudStorageFactory.LOCAL_ROOT_PROPERTY, dir.getPath());
		for (DiskType type : new DiskType[] { DiskType.Local, DiskType.OSS, DiskType.COS, DiskType.S3, DiskType.BLOB }) {
			File base = new File(dir, "disk-" + type);
			base.mkdirs();
			CFSService disk = DesktopHandlerFactory.getHandler().getCFSService(type, Map.of(DiskParam.BASE_PATH, base.getPath()));
			for (DiskQuota quota : DiskQuota.values()) {
				disk.setDiskQuota(quota, quota == DiskQuota.USED_CAPACITY ? 0L : 1000L);
			}
			disk.writeFromStream("/a.txt", new ByteArrayInputStream(type.name().getBytes()), (long) type.name().length(), false);
			try (InputStream in = disk.readAsStream("/a.txt")) {
				assertEquals(type.name(), new String(in.readAllBytes()));
			}
		}
	}

	@Test
	void rdpSessionDrawsAndTakesKeys() throws Exception {
		Assumptions.assumeTrue(XrdpServer.isInstalled(), "xrdp not installed");
		try (XrdpServer xrdp = new XrdpServer("negotiate")) {
			// no password: xrdp shows its login screen, where typed keys appear
			target("rdp1", "RDP", xrdp.port, "userName", "tester", "password", "");
			WebSocket[] ws = new WebSocket[1];
			BlockingQueue<byte[]> frames = open("rdp1", ws);
			try {
				int screen = 0;
				for (byte[] f; (f = frames.poll(3, TimeUnit.SECONDS)) != null; ) {
					screen += f.length;
				}
				assertTrue(screen > 10000, "no login screen: " + screen);
				ws[0].sendText("p,300,300,0,128", true).get();
				for (String key : new String[] { "97", "98", "99" }) {
					ws[0].sendText("k," + key + ",1", true).get();
					ws[0].sendText("k," + key + ",0", true).get();
				}
				assertTrue(frames.poll(5, TimeUnit.SECONDS) != null, "no redraw after the keys");
			} finally {
				ws[0].abort();
			}
		}
	}

	@Test
	void telnetSessionTakesKeysAndDrawsText() throws Exception {
		int port = Sshd.freePort();
		Process telnetd = telnetd(dir, port);
		try {
			target("tel1", "TELNET", port, "telnetParameters", List.of(Map.of("key", "login", "value", "tester"),
					Map.of("key", "password", "value", "secret")));
			assertTyped("tel1", "# ");
		} finally {
			telnetd.destroy();
		}
	}

	/** busybox telnetd on the port, its login (tester, secret) a script that starts a shell. */
	static Process telnetd(File dir, int port) throws Exception {
		Assumptions.assumeTrue(new File("/bin/busybox").canExecute(), "needs busybox-static (telnetd)");
		File login = new File(dir, "login");
		Files.writeString(login.toPath(), "#!/bin/sh\nprintf 'login: '; read u; printf 'Password: '; read p\n"
				+ "[ \"$u\" = tester ] && [ \"$p\" = secret ] && exec /bin/sh -i\n");
		login.setExecutable(true);
		Process telnetd = new ProcessBuilder("/bin/busybox", "telnetd", "-F", "-p", String.valueOf(port), "-b", "127.0.0.1",
				"-l", login.getPath()).start();
		Sshd.waitForPort(port);
		return telnetd;
	}

	/** Types a command at the prompt of a terminal session and sees its output drawn. */
	private static void assertTyped(String token, String prompt) throws Exception {
		WebSocket[] ws = new WebSocket[1];
		BlockingQueue<byte[]> frames = open(token, ws);
		try {
			String seen = readUntil(frames, prompt);
			assertTrue(seen.contains(prompt), "no prompt: " + seen);
			ws[0].sendText("s,echo zen$((6*7))\n", true).get();
			assertTrue(readUntil(frames, "zen42").contains("zen42"), "no output");
		} finally {
			ws[0].abort();
		}
	}
}
