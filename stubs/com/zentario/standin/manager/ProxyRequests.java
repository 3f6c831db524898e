package com.zentario.standin.manager;

import com.zentario.common.util.Dict;
import com.zentario.common.util.JsonUtil;
import com.zentario.common.util.RequestResult;
import com.zentario.desktop.api.client.ssh.AuthMethod;
import com.zentario.desktop.api.constant.DesktopType;
import com.zentario.desktop.api.constant.SessionHeartbeatStatus;
import com.zentario.desktop.api.vncd.DesCipherHelper;
import com.zentario.stunnel.bind.Request;
import com.zentario.stunnel.bind.RequestContext;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

/**
 * STAND-IN part of the management server stand-in that answers a proxy gateway
 * (-Dgateway.identity=proxy): it holds the portal users and their hosts, opens sessions to targets
 * and trades the tokens browsers and native clients bring for the session's environment, keeps
 * (and prints) the session events the proxy reports, and answers its sessions' heartbeats. Not the
 * real server: two-factor codes, login approvals and command permits are printed with their codes,
 * and an approval or permit is granted or refused only from the console. Added to the stand-in's
 * RequestManager beside its Requests.
 * <p>
 * Tokens: a session token (from {@link #openSession}, or a host picked on the jump host) names one
 * session; a user token (from a portal login) stands for the user, and a session of a protocol
 * opened with it goes to the user's first host of that protocol.
 */
public class ProxyRequests {

	/** proxies that announced themselves with /proxyStart, by identifier */
	public final Map<String, Map<String, Object>> proxies = new ConcurrentHashMap<>();
	/** user name to the portal user */
	private final Map<String, PortalUser> users = new ConcurrentHashMap<>();
	/** user token to user name */
	private final Map<String, String> userTokens = new ConcurrentHashMap<>();
	/** session token to the session's environment (TransEnvironment fields) */
	private final Map<String, Map<String, Object>> sessions = new ConcurrentHashMap<>();
	/** events the proxy reported: the path and its parameters */
	public final List<Map<String, Object>> events = new CopyOnWriteArrayList<>();
	private final AtomicInteger sessionIds = new AtomicInteger(1);
	private final AtomicInteger ids = new AtomicInteger(1);
	/** two-factor codes sent, by user id */
	private final Map<String, String> tfaCodes = new ConcurrentHashMap<>();
	/** login approvals and command permits by id: status, code, and a permit's session */
	private final Map<Integer, Map<String, Object>> approvals = new ConcurrentHashMap<>();
	private final Map<Integer, Map<String, Object>> permits = new ConcurrentHashMap<>();
	/** what /proxy/permit/canRun allows (its "cmd", e.g. BAN_CMD_AUDIT) */
	public final java.util.Set<String> allowed = ConcurrentHashMap.newKeySet();
	/** sessions ended here, whose next heartbeat is answered closed */
	public final java.util.Set<String> ended = ConcurrentHashMap.newKeySet();
	/** told of each proxy that starts: its identifier and identity */
	private final BiConsumer<String, String> connected;

	public ProxyRequests(BiConsumer<String, String> connected) {
		this.connected = connected;
	}

	private static class PortalUser {
		int id;
		String password;
		/** postAction_* of the hosts picked on the jump host: two-factor (MESSAGE), approval */
		boolean tfa, approve;
		/** THost fields (id, instanceName, publicIp, innerIp, platform) and the target's environment */
		final List<Map<String, Object>> hosts = new ArrayList<>();
		final Map<Integer, Map<String, Object>> targets = new HashMap<>();
	}

	/**
	 * Adds a portal user with the hosts they may pick, each given as
	 * {@code <name>=<protocol>://[<login>:<password>@]<host>:<port>[?<field>=<value>&...]} (the
	 * fields go into the target's environment, e.g. fileTransScopes), or as +tfa or +approve, which
	 * make a host picked ask for a two-factor code and a login approval; returns the hosts' ids.
	 */
	public String addUser(String name, String password, List<String> hostSpecs) {
		PortalUser user = new PortalUser();
		user.id = ids.getAndIncrement();
		user.password = password;
		StringBuilder listed = new StringBuilder();
		for (String spec : hostSpecs) {
			if (spec.startsWith("+")) {
				user.tfa |= spec.equals("+tfa");
				user.approve |= spec.equals("+approve");
				continue;
			}
			int eq = spec.indexOf('=');
			URI uri = URI.create(spec.substring(eq + 1));
			String[] login = uri.getUserInfo() == null ? new String[0] : uri.getUserInfo().split(":", 2);
			int id = ids.getAndIncrement();
			Map<String, Object> host = new HashMap<>();
			host.put("id", id);
			host.put("instanceName", spec.substring(0, eq));
			host.put("publicIp", uri.getHost());
			host.put("innerIp", uri.getHost());
			host.put("platform", uri.getScheme().toUpperCase());
			host.put("groupName", uri.getScheme().toUpperCase());
			host.put("cloudName", "stand-in");
			user.hosts.add(host);
			Map<String, Object> extra = new HashMap<>();
			for (String field : uri.getQuery() == null ? new String[0] : uri.getQuery().split("&")) {
				extra.put(field.split("=", 2)[0], field.substring(field.indexOf('=') + 1));
			}
			user.targets.put(id, environment(uri.getScheme().toUpperCase(), uri.getHost(), uri.getPort(),
					login.length > 0 ? login[0] : null, login.length > 1 ? login[1] : null, extra));
			listed.append(' ').append(id).append('=').append(spec.substring(0, eq));
		}
		users.put(name, user);
		return listed.toString().trim();
	}

	/**
	 * Opens a session to a target (protocol VNC, SSH, TELNET, RDP or FTP) and returns its token.
	 * The extra fields (recordEnable, recordInfo, holdSession, ...) go into its environment.
	 */
	public String openSession(String protocol, String host, int port, String userName, String password, Map<String, Object> extra) {
		return open(environment(protocol, host, port, userName, password, extra));
	}

	private static Map<String, Object> environment(String protocol, String host, int port, String userName, String password,
			Map<String, Object> extra) {
		Map<String, Object> env = new HashMap<>();
		env.put("protocol", protocol);
		env.put("host", host);
		env.put("port", port);
		env.put("controller", true);
		env.put("orgId", 1);
		if (userName != null) {
			env.put("userName", userName);
		}
		if (password != null) {
			env.put("password", password);
			env.put("authType", AuthMethod.PASSWORD.getId());
		}
		if (extra != null) {
			env.putAll(extra);
		}
		return env;
	}

	private String open(Map<String, Object> target) {
		String token = UUID.randomUUID().toString();
		Map<String, Object> env = new ConcurrentHashMap<>(target);
		int sessionId = sessionIds.getAndIncrement();
		env.put("sessionId", sessionId);
		env.put("sessionKey", token);
		sessions.put(token, env);
		System.out.println("session " + sessionId + " token " + token);
		return token;
	}

	/**
	 * The environment a token stands for: a session's own, or for a user token a new session to
	 * the user's first host of the protocol of type (SCP is SSH); null for none.
	 */
	private Map<String, Object> resolve(String type, String token) {
		Map<String, Object> env = sessions.get(token);
		PortalUser user = users.get(String.valueOf(userTokens.get(token)));
		if (env == null && user != null) {
			String protocol = "SCP".equals(type) ? "SSH" : type;
			for (Map<String, Object> host : user.hosts) {
				if (host.get("platform").equals(protocol)) {
					return sessions.get(open(user.targets.get(host.get("id"))));
				}
			}
		}
		return env;
	}

	@Request("/proxyStart")
	public RequestResult proxyStart(RequestContext context) {
		proxies.put(context.source().getIdentity(), context.dict().getMap());
		connected.accept(context.source().getIdentity(), "proxy");
		return new RequestResult().success();
	}

	/**
	 * The browser's session and the FTP proxy's login: the environment as JSON under "env", with
	 * the id of the desk type asked for as deskType (TELNET terminals send Enter by it).
	 */
	@Request("/proxy/fetchTransitEnv")
	public RequestResult fetchTransitEnv(RequestContext context) {
		String type = context.dict().getAsString("type");
		Map<String, Object> env = resolve(type, String.valueOf(context.dict().get("token")));
		if (env == null) {
			return new RequestResult().fail("invalid token");
		}
		env = new HashMap<>(env);
		env.putIfAbsent("deskType", DesktopType.valueOf(type).getId());
		return new RequestResult().success().of("env", JsonUtil.toJson(env));
	}

	/**
	 * Logins: a host picked on the jump host (method, seed = user token, second = host id) gets a
	 * session token for that host, if it is an SSH host; a VNC login ("vnc:" + challenge, response)
	 * is checked against the users' passwords and gets a user token; a password that is a session
	 * token signs in to that session's target; else a portal user with the password gets a user
	 * token, the user, teams and hosts, or for the xrdp bridge (winJump) the user token alone.
	 */
	@Request("/proxy/authIdentity")
	public RequestResult authIdentity(RequestContext context) {
		Dict d = context.dict();
		String name = d.getAsString("userName");
		String password = d.getAsString("password");
		if (d.get("method") != null) {
			PortalUser user = users.get(String.valueOf(userTokens.get(d.getAsString("seed"))));
			Map<String, Object> host = null;
			for (Map<String, Object> h : user == null ? Collections.<Map<String, Object>>emptyList() : user.hosts) {
				host = String.valueOf(h.get("id")).equals(d.getAsString("second")) ? h : host;
			}
			if (host == null) {
				return new RequestResult().fail("no such host");
			}
			if (!"SSH".equals(host.get("platform"))) {
				return new RequestResult().fail(host.get("instanceName") + " is not an SSH host");
			}
			RequestResult result = new RequestResult().success().of("token", open(user.targets.get(host.get("id"))), "postAction_userId", user.id);
			if (user.tfa) {
				result.of("postAction_tfa", "[{\"tfaMethod\":\"MESSAGE\",\"active\":true,\"bind\":true}]");
			}
			return user.approve ? result.of("postAction_approveLogAudit", true) : result;
		}
		if (name != null && name.startsWith("vnc:")) {
			for (Map.Entry<String, PortalUser> e : users.entrySet()) {
				if (DesCipherHelper.match(e.getValue().password, password, name.substring(4))) {
					return new RequestResult().success().of("token", userToken(e.getKey()));
				}
			}
			return new RequestResult().fail("vnc password wrong");
		}
		if (password != null && sessions.containsKey(password)) {
			return new RequestResult().success().of("token", password);
		}
		PortalUser user = name == null ? null : users.get(name);
		if (user == null || !user.password.equals(password)) {
			return new RequestResult().fail("user name or password wrong");
		}
		RequestResult result = new RequestResult().success().of("token", userToken(name));
		Object options = d.get("options");
		if (!(options instanceof Map && ((Map<?, ?>) options).containsKey("winJump"))) {
			result.of("user", JsonUtil.toJson(Map.of("id", user.id, "name", name)),
					"teams", JsonUtil.toJson(Collections.singletonList(Map.of("id", 1, "name", "users"))),
					"hosts", JsonUtil.toJson(user.hosts));
		}
		return result;
	}

	private String userToken(String name) {
		String token = UUID.randomUUID().toString();
		userTokens.put(token, name);
		return token;
	}

	/**
	 * The native listeners (VNC, xrdp bridge, SSH jump host) read the environment as JSON under
	 * "env"; their sessions are native-user sessions.
	 */
	@Request("/proxy/createSession")
	public RequestResult createSession(RequestContext context) {
		Map<String, Object> env = resolve(context.dict().getAsString("type"), String.valueOf(context.dict().get("token")));
		if (env == null) {
			return new RequestResult().fail("invalid token");
		}
		Map<String, Object> nativeEnv = new HashMap<>(env);
		nativeEnv.put("nativeUser", true);
		return new RequestResult().success().of("env", JsonUtil.toJson(nativeEnv));
	}

	/**
	 * The storage of a cloud session disk: one bucket for all, the disk's base path as key prefix.
	 */
	@Request("/proxy/storageEndpoint")
	public RequestResult storageEndpoint(RequestContext context) {
		return new RequestResult().success().of("storageType", "cloud", "provider", context.dict().getAsString("type"),
				"bucketName", "session-disks", "pathPrefix", context.dict().getAsString("basePath") + "/");
	}

	/** session events the proxy reports; others it reports are only logged on its side */
	@Request("/proxy/session/connected")
	public RequestResult connected(RequestContext context) {
		return event("connected", context);
	}

	@Request("/proxy/session/closed")
	public RequestResult closed(RequestContext context) {
		return event("closed", context);
	}

	@Request("/proxy/session/consumerOpen")
	public RequestResult consumerOpen(RequestContext context) {
		return event("consumerOpen", context);
	}

	@Request("/proxy/session/consumerClosed")
	public RequestResult consumerClosed(RequestContext context) {
		return event("consumerClosed", context);
	}

	@Request("/proxy/session/recorded")
	public RequestResult recorded(RequestContext context) {
		return event("recorded", context);
	}

	private RequestResult event(String name, RequestContext context) {
		Map<String, Object> e = new HashMap<>(context.dict().getMap());
		e.put("event", name);
		events.add(e);
		System.out.println("event " + name + " " + JsonUtil.toJson(context.dict().getMap()));
		return new RequestResult().success();
	}

	@Request("/proxy/session/shellStatus")
	public RequestResult shellStatus(RequestContext context) {
		return event("shellStatus", context);
	}

	/** ZMODEM, SFTP and FTP transfers: each event printed, an id for each. */
	@Request("/proxy/fileHis")
	public RequestResult fileHis(RequestContext context) {
		event("fileHis", context);
		List<String> fileIds = new ArrayList<>();
		for (int n = JsonUtil.fromJson(context.dict().getAsString("events"), List.class).size(); n > 0; n--) {
			fileIds.add(String.valueOf(ids.getAndIncrement()));
		}
		return new RequestResult().success().of("ids", fileIds);
	}

	/** A prompt the SSH target asks, answered from the console by /proxy/session/promptResponse. */
	@Request("/proxy/session/keyboardInteractive")
	public RequestResult keyboardInteractive(RequestContext context) {
		return event("keyboardInteractive", context);
	}

	private static String code() {
		return String.valueOf(100000 + new java.util.Random().nextInt(900000));
	}

	/** A two-factor code "sent" to the user: printed. */
	@Request("/proxy/tfa/send")
	public RequestResult tfaSend(RequestContext context) {
		String code = code();
		tfaCodes.put(context.dict().getAsString("userId"), code);
		System.out.println("tfa code " + code + " for user " + context.dict().get("userId") + " (" + context.dict().get("tfaMethod") + ")");
		return new RequestResult().success();
	}

	@Request("/proxy/tfa/check")
	public RequestResult tfaCheck(RequestContext context) {
		String code = context.dict().getAsString("code");
		boolean right = code != null && tfaCodes.remove(context.dict().getAsString("userId"), code);
		System.out.println("tfa check for user " + context.dict().get("userId") + ": " + (right ? "right" : "wrong"));
		return right ? new RequestResult().success() : new RequestResult().fail("动态口令错误");
	}

	/** A login approval asked for: pending (its code printed) until the console grants or refuses it. */
	@Request("/proxy/approve/send")
	public RequestResult approveSend(RequestContext context) {
		Map<String, Object> a = new ConcurrentHashMap<>(Map.of("status", "Pending", "code", code()));
		int id = ids.getAndIncrement();
		approvals.put(id, a);
		System.out.println("approve " + id + " asked, reason \"" + context.dict().get("reason") + "\", code " + a.get("code"));
		return approval(id);
	}

	@Request("/proxy/approve/status")
	public RequestResult approveStatus(RequestContext context) {
		return approval(context.dict().getAsInteger("workflowId", -1));
	}

	/** The approver's code: a right one grants the approval. */
	@Request("/proxy/approve/finish")
	public RequestResult approveFinish(RequestContext context) {
		int id = context.dict().getAsInteger("workflowId", -1);
		Map<String, Object> a = approvals.get(id);
		if (a != null && a.get("code").equals(context.dict().getAsString("code"))) {
			approve(id, true);
			return approval(id);
		}
		return approval(id).of("msg", "审批验证码错误");
	}

	@Request("/proxy/approve/cancel")
	public RequestResult approveCancel(RequestContext context) {
		Map<String, Object> a = approvals.get(context.dict().getAsInteger("workflowId", -1));
		if (a != null) {
			a.put("status", "Canceled");
		}
		System.out.println("approve " + context.dict().get("workflowId") + " cancelled");
		return new RequestResult().success();
	}

	private RequestResult approval(int id) {
		Map<String, Object> a = approvals.get(id);
		if (a == null) {
			return new RequestResult().fail("no approval " + id);
		}
		return new RequestResult().success().of("workflowId", id, "loginId", id, "status", a.get("status"), "current", 1);
	}

	/** The console's grant or refusal of a login approval. */
	public String approve(int id, boolean yes) {
		Map<String, Object> a = approvals.get(id);
		if (a == null) {
			return "fail: no approval " + id;
		}
		a.put("status", yes ? "AGREE" : "REFUSE");
		return "approve " + id + " " + a.get("status");
	}

	/** A command permit asked for (its code printed); the console or the code grants it. */
	@Request("/proxy/permit/apply")
	public RequestResult permitApply(RequestContext context) {
		int id = ids.getAndIncrement();
		permits.put(id, new ConcurrentHashMap<>(Map.of("sessionId", context.dict().get("userId"), "code", code())));
		System.out.println("permit " + id + " asked in session " + context.dict().get("userId") + " for \"" + context.dict().get("cmd")
				+ "\", code " + permits.get(id).get("code"));
		return new RequestResult().success().of("id", id);
	}

	@Request("/proxy/permit/check")
	public RequestResult permitCheck(RequestContext context) {
		Map<String, Object> p = permits.get(context.dict().getAsInteger("userId", -1));
		boolean right = p != null && p.get("code").equals(context.dict().getAsString("code"));
		return new RequestResult(right).of("total", 1, "current", right ? 1 : 0);
	}

	@Request("/proxy/permit/cancel")
	public RequestResult permitCancel(RequestContext context) {
		permits.remove(context.dict().getAsInteger("id", -1));
		System.out.println("permit " + context.dict().get("id") + " cancelled");
		return new RequestResult().success();
	}

	/** The reply to a permit that the console grants (result 0) or refuses (1), for its session. */
	public Map<String, Object> permitReply(int id, boolean yes) {
		Map<String, Object> p = permits.remove(id);
		return p == null ? null : Map.of("sessionId", p.get("sessionId"), "permit", id, "result", yes ? 0 : 1, "total", 1, "current", 1);
	}

	/** May the user run it (e.g. BAN_CMD_AUDIT: turn the audit off)? Only what the console allowed. */
	@Request("/proxy/permit/canRun")
	public RequestResult canRun(RequestContext context) {
		boolean yes = allowed.contains(context.dict().getAsString("cmd"));
		System.out.println("canRun " + context.dict().get("cmd") + " for user " + context.dict().get("deviceId") + ": " + yes);
		return new RequestResult().success().of("allowed", yes);
	}

	/**
	 * A live session's heartbeat (printed): the session is normal (SessionHeartbeatStatus), with
	 * the disk quotas its environment's diskQuotaMap gives, or closed once ended on the console.
	 */
	@Request("/proxy/session/heartbeat")
	public RequestResult heartbeat(RequestContext context) {
		event("heartbeat", context);
		Object id = context.dict().get("sessionId");
		RequestResult result = new RequestResult().success().of("sessionId", id, "status",
				ended.remove(String.valueOf(id)) ? SessionHeartbeatStatus.STATUS_CLOSED : SessionHeartbeatStatus.STATUS_NORMAL);
		for (Map<String, Object> env : sessions.values()) {
			if (String.valueOf(env.get("sessionId")).equals(String.valueOf(id)) && env.get("diskQuotaMap") != null) {
				result.of("diskQuotaMap", env.get("diskQuotaMap"));
			}
		}
		return result;
	}
}
