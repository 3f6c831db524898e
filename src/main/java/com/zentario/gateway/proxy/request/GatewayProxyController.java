package com.zentario.gateway.proxy.request;

import com.zentario.common.util.JsonUtil;
import com.zentario.common.util.RequestResult;
import com.zentario.desktop.api.DesktopServiceFactory;
import com.zentario.desktop.api.cache.DeskCacheService;
import com.zentario.desktop.api.cache.SSHCache;
import com.zentario.desktop.api.client.ssh.ReplyPermitRequest;
import com.zentario.desktop.api.exception.ZentarioException;
import com.zentario.desktop.api.vo.TransEnvironment;
import com.zentario.gateway.lifecycle.GatewayCommonController;
import com.zentario.stunnel.bind.Request;
import com.zentario.stunnel.bind.RequestContext;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Controller;

/**
 * The management server's requests to the proxy: a script run on a session's target (its status
 * comes back as /proxy/session/shellStatus), the live sessions, normal and debug, listed and
 * closed, and the answers to an SSH session's questions: a keyboard-interactive prompt it
 * forwarded (/proxy/session/keyboardInteractive) and an approver's reply to a command permit.
 */
@Controller
@Request
public class GatewayProxyController extends GatewayCommonController {

	private static DeskCacheService sessions() {
		return DesktopServiceFactory.getDeskCacheService();
	}

	/** The request's fields are the script session's environment (target, login, command). */
	@Request(value = "/proxy/session/executeShell", async = true)
	public void executeShell(RequestContext context) throws ZentarioException {
		sessions().executeShell(JsonUtil.fromJsonMap(context.dict().getMap(), TransEnvironment.class));
	}

	@Request("/proxy/session/list")
	public RequestResult getSessions(RequestContext context) {
		return new RequestResult().of("sessionIds", sessions().getSessions());
	}

	@Request("/proxy/session/debug/list")
	public RequestResult getDebugSessions(RequestContext context) {
		return new RequestResult().of("sessionIds", sessions().getDebugSessions());
	}

	@Request(value = "/proxy/session/close", async = true)
	public void closeSessions(RequestContext context) {
		sessions().closeSessions(sessionIds(context));
	}

	@Request(value = "/proxy/session/debug/close", async = true)
	public void closeDebugSessions(RequestContext context) {
		sessions().closeDebugSessions(sessionIds(context));
	}

	private static List<Integer> sessionIds(RequestContext context) {
		List<Integer> ids = new ArrayList<>();
		for (Object id : (List<?>) context.dict().get("sessionIds")) {
			ids.add(((Number) id).intValue());
		}
		return ids;
	}

	/** The answer to a prompt: sessionId and response. */
	@Request("/proxy/session/promptResponse")
	public RequestResult promptResponse(RequestContext context) throws ZentarioException {
		sshSession(context).promptResponse(context.dict().getAsString("response"));
		return new RequestResult();
	}

	/** An approver's reply (ReplyPermitRequest fields) to a permit of the session sessionId. */
	@Request("/proxy/session/replyPermit")
	public RequestResult replyPermit(RequestContext context) throws ZentarioException {
		sshSession(context).replyPermit(JsonUtil.fromJsonMap(context.dict().getMap(), ReplyPermitRequest.class));
		return new RequestResult();
	}

	private static SSHCache sshSession(RequestContext context) throws ZentarioException {
		Object cache = sessions().getCacheBySessionId(context.dict().getAsInteger("sessionId", -1));
		if (!(cache instanceof SSHCache)) {
			throw new ZentarioException("no SSH session " + context.dict().get("sessionId"));
		}
		return (SSHCache) cache;
	}
}
