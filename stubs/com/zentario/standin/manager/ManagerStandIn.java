package com.zentario.standin.manager;

import com.zentario.common.crypto.DesCipher;
import com.zentario.common.util.ChecksumUtil;
import com.zentario.common.util.JsonUtil;
import com.zentario.common.util.RequestResult;
import com.zentario.stunnel.EndpointAddress;
import com.zentario.stunnel.bind.Request;
import com.zentario.stunnel.bind.RequestContext;
import com.zentario.stunnel.bind.RequestManager;
import com.zentario.stunnel.file.ChunkedFileWriteHandler;
import com.zentario.stunnel.http.HttpHelper;
import com.zentario.stunnel.packet.Packet;
import com.zentario.stunnel.server.STunnelServer;
import com.zentario.stunnel.server.ServerTunnelConfig;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.LoggerFactory;

/**
 * STAND-IN for the management server that app manager gateways register with. It is not that
 * server: a plain loopback stand-in, started by its own main, that lets the gateway run. It speaks
 * STunnel through the project's own STunnelServer and RequestManager, mints the JWTs the gateway
 * checks, answers the gateway's requests, sends it the requests it serves, and serves upgrade files
 * from a folder under /downloads/cloudGateway. Uploads go to the folder of the stunnel.upload.dir
 * property.
 * <p>
 * {@code ManagerStandIn [port [gatewayUrl|- [downloadDir]]]}: with a gateway URL it registers that
 * app manager gateway. Its console takes these lines and prints each answer; the reports and
 * callbacks the gateways send are printed as they arrive:
 * <ul>
 * <li>{@code user <name> <password> [<hostName>=<protocol>://[<login>:<password>@]<host>:<port>[?<field>=<value>&...] ...]}
 * adds a portal user and the hosts they may pick;</li>
 * <li>{@code session <protocol> <host> <port> [<user> <password>] [{json}]} opens a proxy session,
 * the JSON giving more environment fields, and prints its token;</li>
 * <li>{@code rail <sessionId> <token>} opens a RemoteApp session;</li>
 * <li>{@code gateways} lists the gateways connected;</li>
 * <li>{@code approve <id> yes|no}, {@code permit <id> yes|no} grant or refuse a login approval or a
 * command permit, {@code allow <cmd> yes|no} what /proxy/permit/canRun allows;</li>
 * <li>{@code end <sessionId>} ends a proxy session: its next heartbeat is answered closed;</li>
 * <li>{@code [send <identifier>] <path> [{json}]} sends a request to that gateway, by default to the
 * one connected last; its answer is printed when it comes.</li>
 * </ul>
 */
public class ManagerStandIn {
	public static final String SUPPORT_VERSIONS = "1.0,2.0";
	public static final String PROXY_PAC = "function FindProxyForURL(url, host) { return \"DIRECT\"; }";

	private final int port;
	private final File downloadDir;
	private STunnelServer server;
	/** the proxies' requests, and the portal users and sessions they are answered from */
	public final ProxyRequests proxy = new ProxyRequests(this::connected);
	/** the gateways connected, by identifier, with their identity; the last connected is the default */
	private final Map<String, String> gateways = new java.util.LinkedHashMap<>();

	/** hosts this stand-in minted a register token for */
	public final Set<String> hosts = ConcurrentHashMap.newKeySet();
	/** /am/rail/register requests, by host */
	public final Map<String, Map<String, Object>> railRegistered = new ConcurrentHashMap<>();
	/** RemoteApp sessions: session id to token */
	private final Map<Integer, String> railSessions = new ConcurrentHashMap<>();
	public final List<Map<String, Object>> launchCallbacks = new CopyOnWriteArrayList<>();
	public final Map<String, String> remoteIps = new ConcurrentHashMap<>();
	/** The transit (rtunnel) server RemoteApp sessions go through, e.g. http://127.0.0.1:8324; null for none. */
	public volatile String transitEndpoint = System.getProperty("standin.transit");
	/** The port the app manager's forward server listens on in L mode (0: any, reported as 0). */
	public final int forwardPort = Integer.getInteger("standin.forwardPort", 0);
	/** /am/rail/tunnelOpen, tunnelHeartbeat and tunnelClose reports, as path and parameters */
	public final List<String> tunnelReports = new CopyOnWriteArrayList<>();

	public ManagerStandIn(int port, File downloadDir) {
		this.port = port;
		this.downloadDir = downloadDir;
	}

	public void start() throws InterruptedException {
		ServerTunnelConfig config = new ServerTunnelConfig();
		config.setHost("127.0.0.1");
		config.setPort(port);
		config.setContextPath("/proxy");
		config.setHeartbeat(true);
		config.setHeartbeatInterval(3);
		config.setHeartbeatTimeout(10);
		config.setRemoteIpHandler((identifier, ip) -> remoteIps.put(identifier, ip));
		config.addHttpHandler("/downloads/cloudGateway/", true, (ctx, request) -> onDownload(ctx, request));
		server = new STunnelServer(config, null, new RequestManager(() -> Arrays.asList((Object) new Requests(), proxy)));
		server.start();
	}

	public void stop() {
		server.stop();
	}

	public String getEndpoint() {
		return "127.0.0.1:" + port;
	}

	public String mintToken(Map<String, Object> claims) {
		return Jwts.builder().setClaims(claims).signWith(SignatureAlgorithm.HS256, DesCipher.getDefaultKey()).compact();
	}

	/** The token of /register that binds a host to this stand-in. */
	public String registerToken(String identifier, String windowsPassword, boolean force) {
		hosts.add(identifier);
		Map<String, Object> claims = new HashMap<>();
		claims.put("identifier", identifier);
		claims.put("endpoints", getEndpoint());
		claims.put("supportVersions", SUPPORT_VERSIONS);
		claims.put("windowsPassword", windowsPassword);
		claims.put("force", force);
		return mintToken(claims);
	}

	/** Opens a RemoteApp session; the launcher on the host loads it by id and token. */
	public void openRailSession(int sessionId, String token) {
		railSessions.put(sessionId, token);
	}

	/** Sends a request to a connected app manager and waits for its reply. */
	public Packet send(String identifier, String path, Map<String, ?> params) {
		return server.getEndpoint().fire(EndpointAddress.createAppManagerEndpointAddress(identifier),
				Packet.createRequest(path, params), 10000L);
	}

	/** GET on the gateway's HTTP port, e.g. /register?id_token=... */
	public static String httpGet(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(10000);
		try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
			return conn.getResponseCode() + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} finally {
			conn.disconnect();
		}
	}

	private void onDownload(ChannelHandlerContext ctx, HttpObject msg) throws Exception {
		if (!(msg instanceof HttpRequest)) {
			return;
		}
		String name = new QueryStringDecoder(((HttpRequest) msg).uri()).path().substring("/downloads/cloudGateway/".length());
		File file = new File(downloadDir, name);
		byte[] content = null;
		if (!name.contains("..") && file.isFile()) {
			content = Files.readAllBytes(file.toPath());
		} else if (name.endsWith(".md5sum")) {
			File target = new File(downloadDir, name.substring(0, name.length() - ".md5sum".length()));
			if (!name.contains("..") && target.isFile()) {
				content = ChecksumUtil.getFileMD5Checksum(target.getAbsolutePath()).getBytes(StandardCharsets.UTF_8);
			}
		}
		if (content == null) {
			HttpHelper.sendError(ctx, HttpResponseStatus.NOT_FOUND);
			return;
		}
		FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK,
				Unpooled.wrappedBuffer(content));
		response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, content.length);
		ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
	}

	/** The requests app managers send over the tunnel. */
	public class Requests {

		@Request("/appManagerStart")
		public RequestResult appManagerStart(RequestContext context) {
			String host = context.source().getIdentity();
			if (!hosts.contains(host)) {
				return new RequestResult().fail("not exists").of("deleted", true);
			}
			connected(host, "appManager");
			return new RequestResult().success()
					.of("hostStatus", railRegistered.containsKey(host) ? "REGISTERED" : "WAIT_CLIENT_REGISTER")
					.of("supportVersions", SUPPORT_VERSIONS);
		}

		@Request("/am/rail/register")
		public RequestResult register(RequestContext context) {
			railRegistered.put(context.source().getIdentity(), context.dict().getMap());
			return new RequestResult().success();
		}

		@Request("/am/rail/loadParams")
		public RequestResult loadParams(RequestContext context) {
			if (!checkSession(context)) {
				return new RequestResult().fail("invalid token");
			}
			Map<String, Object> params = new HashMap<>();
			params.put("sessionId", context.dict().get("sessionId"));
			params.put("host", context.source().getIdentity());
			RequestResult result = new RequestResult().success().of("response", JsonUtil.toJson(params));
			if (transitEndpoint != null) {
				result.of("transitId", 1, "gatewayId", 1, "rserverEndpoint", transitEndpoint, "forwardPort", forwardPort);
			}
			return result;
		}

		@Request("/am/rail/tunnelOpen")
		public RequestResult tunnelOpen(RequestContext context) {
			return tunnelReport("/am/rail/tunnelOpen", context);
		}

		@Request("/am/rail/tunnelHeartbeat")
		public RequestResult tunnelHeartbeat(RequestContext context) {
			return tunnelReport("/am/rail/tunnelHeartbeat", context);
		}

		@Request("/am/rail/tunnelClose")
		public RequestResult tunnelClose(RequestContext context) {
			return tunnelReport("/am/rail/tunnelClose", context);
		}

		private RequestResult tunnelReport(String path, RequestContext context) {
			tunnelReports.add(path + " " + JsonUtil.toJson(context.dict().getMap()));
			System.out.println("event " + tunnelReports.get(tunnelReports.size() - 1));
			return new RequestResult().success();
		}

		@Request("/am/rail/loadChromePac")
		public RequestResult loadChromePac(RequestContext context) {
			if (!checkSession(context)) {
				return new RequestResult().fail("invalid token");
			}
			return new RequestResult().success().of("proxyPac", PROXY_PAC);
		}

		@Request("/am/rail/appLaunchCallback")
		public RequestResult appLaunchCallback(RequestContext context) {
			launchCallbacks.add(context.dict().getMap());
			System.out.println("event /am/rail/appLaunchCallback " + JsonUtil.toJson(context.dict().getMap()));
			return new RequestResult().success();
		}

		private boolean checkSession(RequestContext context) {
			Object token = context.dict().get("token");
			Integer sessionId = context.dict().getAsInteger("sessionId", -1);
			return token != null && token.equals(railSessions.get(sessionId));
		}
	}

	private void connected(String identifier, String identity) {
		synchronized (gateways) {
			gateways.remove(identifier);
			gateways.put(identifier, identity);
		}
		System.out.println("gateway " + identifier + " connected (" + identity + ")");
	}

	public static void main(String[] args) throws Exception {
		// the console's answers stay readable: no library debug logging
		((Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME)).setLevel(Level.INFO);
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8330;
		File downloadDir = new File(args.length > 2 ? args[2] : "downloads");
		if (System.getProperty("stunnel.upload.dir") == null) {
			System.setProperty("stunnel.upload.dir", new File(downloadDir, "upload").getAbsolutePath());
		}
		ManagerStandIn standIn = new ManagerStandIn(port, downloadDir);
		standIn.start();
		System.out.println("management stand-in on " + standIn.getEndpoint() + ", downloads from " + downloadDir.getAbsolutePath());
		if (args.length > 1 && !"-".equals(args[1])) {
			Thread register = new Thread(() -> standIn.register(args[1]), "register");
			register.setDaemon(true);
			register.start();
		}
		standIn.console(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
		// serves until the process is stopped
		Thread.currentThread().join();
	}

	/** Registers the app manager at the gateway URL, once its /ping answers (for up to 60 s). */
	private void register(String gateway) {
		try {
			String identifier = "host-" + System.currentTimeMillis();
			String ping = null;
			for (int i = 0; i < 60 && (ping == null || !ping.startsWith("200")); i++) {
				try {
					ping = httpGet(gateway + "/ping");
				} catch (Exception e) {
					Thread.sleep(1000);
				}
			}
			String token = registerToken(identifier, "windows-password", true);
			System.out.println("register " + identifier + ": " + httpGet(gateway + "/register?id_token=" + URLEncoder.encode(token, "UTF-8")));
		} catch (Exception e) {
			System.out.println("register failed: " + e);
		}
	}

	/**
	 * Sends a request from the console: its answer is printed when it comes; the console waits
	 * up to 10 s for it.
	 */
	private String ask(String identifier, String path, Map<String, ?> params) throws InterruptedException {
		java.util.concurrent.CountDownLatch answered = new java.util.concurrent.CountDownLatch(1);
		server.getEndpoint().fire(EndpointAddress.createAppManagerEndpointAddress(identifier), Packet.createRequest(path, params), reply -> {
			System.out.println(reply);
			answered.countDown();
		});
		answered.await(10, java.util.concurrent.TimeUnit.SECONDS);
		return null;
	}

	private String lastGateway() {
		synchronized (gateways) {
			return gateways.keySet().stream().reduce((a, b) -> b).orElse(null);
		}
	}

	/** Reads the console's lines until it ends and prints each one's answer. */
	private void console(BufferedReader console) throws Exception {
		String line;
		while ((line = console.readLine()) != null) {
			line = line.trim();
			try {
				String answer = line.isEmpty() ? null : command(line);
				if (answer != null) {
					System.out.println(answer);
				}
			} catch (Exception e) {
				System.out.println("fail: " + e);
			}
		}
	}

	private String command(String line) throws InterruptedException {
		String[] w = line.split("\\s+");
		int json = line.indexOf('{');
		Map<String, Object> params = json < 0 ? new HashMap<>() : JsonUtil.fromJson(line.substring(json), Map.class);
		switch (w[0]) {
			case "user":
				return "user " + w[1] + " added, hosts: " + proxy.addUser(w[1], w[2], Arrays.asList(w).subList(3, w.length));
			case "session":
				boolean login = w.length > 5 && !w[4].startsWith("{");
				// prints "session <id> token <token>"
				proxy.openSession(w[1].toUpperCase(), w[2], Integer.parseInt(w[3]), login ? w[4] : null, login ? w[5] : null, params);
				return null;
			case "rail":
				openRailSession(Integer.parseInt(w[1]), w[2]);
				return "rail session " + w[1] + " opened";
			case "gateways":
				synchronized (gateways) {
					return "gateways: " + gateways;
				}
			case "approve":
				return proxy.approve(Integer.parseInt(w[1]), "yes".equals(w[2]));
			case "permit":
				Map<String, Object> reply = proxy.permitReply(Integer.parseInt(w[1]), "yes".equals(w[2]));
				return reply == null ? "fail: no permit " + w[1] : lastGateway() == null ? "fail: no gateway connected"
						: ask(lastGateway(), "/proxy/session/replyPermit", reply);
			case "allow":
				if ("yes".equals(w[2])) {
					proxy.allowed.add(w[1]);
				} else {
					proxy.allowed.remove(w[1]);
				}
				return "canRun " + w[1] + ": " + proxy.allowed.contains(w[1]);
			case "end":
				proxy.ended.add(w[1]);
				return "session " + w[1] + " ends at its next heartbeat";
			case "send":
				return ask(w[1], w[2], params);
			default:
				String last = lastGateway();
				if (last == null) {
					return "fail: no gateway connected";
				}
				return ask(last, w[0], params);
		}
	}
}
