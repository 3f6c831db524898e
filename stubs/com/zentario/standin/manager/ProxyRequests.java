package com.zentario.standin.manager;

import com.zentario.common.util.JsonUtil;
import com.zentario.common.util.RequestResult;
import com.zentario.stunnel.bind.Request;
import com.zentario.stunnel.bind.RequestContext;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN part of the management server stand-in that answers a proxy gateway
 * (-Dgateway.identity=proxy): it holds the users and the targets of the sessions it opens, trades
 * the session tokens browsers and native clients bring for the session's environment, and keeps
 * the session events the proxy reports. Not the real server; approvals, two-factor codes and
 * command permits are not served. Added to the stand-in's RequestManager beside its Requests.
 */
public class ProxyRequests {

	/** proxies that announced themselves with /proxyStart, by identifier */
	public final Map<String, Map<String, Object>> proxies = new ConcurrentHashMap<>();
	/** user name to password */
	public final Map<String, String> users = new ConcurrentHashMap<>();
	/** session token to the session's environment (TransEnvironment fields) */
	private final Map<String, Map<String, Object>> sessions = new ConcurrentHashMap<>();
	/** events the proxy reported: the path and its parameters */
	public final List<Map<String, Object>> events = new CopyOnWriteArrayList<>();
	private final AtomicInteger sessionIds = new AtomicInteger(1);

	/**
	 * Opens a session to a target (protocol VNC, SSH, TELNET or RDP) and returns its token.
	 */
	public String openSession(String protocol, String host, int port, String userName, String password) {
		String token = UUID.randomUUID().toString();
		Map<String, Object> env = new ConcurrentHashMap<>();
		env.put("protocol", protocol);
		env.put("host", host);
		env.put("port", port);
		env.put("sessionId", sessionIds.getAndIncrement());
		env.put("sessionKey", token);
		env.put("controller", true);
		if (userName != null) {
			env.put("userName", userName);
		}
		if (password != null) {
			env.put("password", password);
		}
		sessions.put(token, env);
		return token;
	}

	@Request("/proxyStart")
	public RequestResult proxyStart(RequestContext context) {
		proxies.put(context.source().getIdentity(), context.dict().getMap());
		return new RequestResult().success();
	}

	@Request("/proxy/fetchTransitEnv")
	public RequestResult fetchTransitEnv(RequestContext context) {
		Map<String, Object> env = sessions.get(String.valueOf(context.dict().get("token")));
		if (env == null) {
			return new RequestResult().fail("invalid token");
		}
		RequestResult result = new RequestResult().success();
		result.putAll(env);
		return result;
	}

	@Request("/proxy/authIdentity")
	public RequestResult authIdentity(RequestContext context) {
		String user = context.dict().getAsString("userName");
		String password = context.dict().getAsString("password");
		if (user == null || password == null || !password.equals(users.get(user))) {
			return new RequestResult().fail("user name or password wrong");
		}
		return new RequestResult().success().of("token", UUID.randomUUID().toString(), "userName", user);
	}

	/**
	 * The native listeners (VNC, xrdp bridge, FTP, SSH jump host) read the environment as JSON under "env".
	 */
	@Request("/proxy/createSession")
	public RequestResult createSession(RequestContext context) {
		Map<String, Object> env = sessions.get(String.valueOf(context.dict().get("token")));
		if (env == null) {
			return new RequestResult().fail("invalid token");
		}
		return new RequestResult().success().of("env", JsonUtil.toJson(env));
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
		Map<String, Object> e = new java.util.HashMap<>(context.dict().getMap());
		e.put("event", name);
		events.add(e);
		return new RequestResult().success();
	}
}
