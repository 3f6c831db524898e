package com.zentario.desktop.ssh;

import com.zentario.desktop.api.client.ssh.AuthMethod;
import com.zentario.desktop.api.constant.DesktopType;
import com.zentario.desktop.api.exception.JumpServerException;
import com.zentario.desktop.api.service.NativeSessionCaller;
import com.zentario.desktop.api.sshd.md.THost;
import com.zentario.desktop.api.sshd.md.TTeam;
import com.zentario.desktop.api.sshd.md.TUser;
import com.zentario.desktop.api.vo.TransEnvironment;
import com.zentario.desktop.model.BaseEntity;
import com.zentario.desktop.model.EnvironmentEntry;
import com.zentario.desktop.model.IndexedEnvironment;
import com.zentario.desktop.model.LabeledEntity;
import com.zentario.desktop.model.PostActionEntity;
import com.zentario.desktop.model.UserEntity;
import com.zentario.desktop.util.JsonUtils;
import com.zentario.desktop.util.StringUtils2;
import com.zentario.desktop.xrdp.session.ResponseChecker;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.sshd.server.session.ServerSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SSH jump host's side of the desktop handler (NativeSessionCaller). The answers it reads:
 * <ul>
 * <li>authIdentity(user, password, {clientIP}) for the login, and authIdentity(PASSWORD, user
 * token, host id, {clientIP, ...}) for a host picked in the text UI: a failure or a "msg" gives a
 * message to show; "user" and "teams" (JSON) a signed-in portal user, whose hosts are the "hosts"
 * JSON list; else "token" names the target, with its post actions (postAction_* keys).</li>
 * <li>createSession(type, token, options): "env", the session's TransEnvironment as JSON.</li>
 * </ul>
 */
public class SessionManager implements SessionHandler {

    private static final Type TEAM_LIST_TYPE = new TypeToken<List<TTeam>>() {
    }.getType();
    private static final Type HOST_LIST_TYPE = new TypeToken<List<THost>>() {
    }.getType();
    private static final Type TFA_LIST_TYPE = new TypeToken<List<Map<String, Object>>>() {
    }.getType();

    private static final Logger LOG = LoggerFactory.getLogger(SessionManager.class);

    private final NativeSessionCaller caller;

    public SessionManager(NativeSessionCaller caller) {
        this.caller = caller;
    }

    /**
     * Signs the SSH login in and keeps what it gave as the session's request. A refused login
     * still opens the connection, so that the client is shown why: the request is then a
     * LabeledEntity.
     */
    public void login(String userName, String password, CloudServerSession session) {
        Map<String, Object> options = new HashMap<>();
        options.put("clientIP", clientIp(session));
        BaseEntity result;
        try {
            result = buildResult(caller.authIdentity(userName, password, options), session);
        } catch (RuntimeException e) {
            result = new LabeledEntity(1, e.getMessage());
        }
        session.setRequest(result);
    }

    /**
     * Signs the text UI's user in to the host in params ("hostId"); the login context (workflow
     * and login ids of an approval) goes along. True when the host's target became the request.
     */
    @SuppressWarnings("unchecked")
    public boolean approve(Map params, Map context, CloudServerSession session) throws JumpServerException {
        Map<String, Object> meta = new HashMap<>();
        if (context != null) {
            meta.putAll(context);
        }
        meta.put("clientIP", clientIp(session));
        BaseEntity user = session.getRequest();
        if (!(user instanceof UserEntity)) {
            throw new JumpServerException("not signed in");
        }
        BaseEntity result = buildResult(caller.authIdentity(AuthMethod.PASSWORD, user.getName(),
                String.valueOf(params.get("hostId")), meta), session);
        session.setRequest(result);
        return result instanceof PostActionEntity;
    }

    /**
     * Opens the session of a target; its environment becomes the request (IndexedEnvironment).
     */
    public void openSession(String token, Map<String, Object> params, CloudServerSession session) {
        TransEnvironment env = createSession(DesktopType.SSH, token, params);
        IndexedEnvironment request = new IndexedEnvironment(null);
        request.setIndex(env.getSessionId());
        request.setEnvironment(env);
        session.setRequest(request);
    }

    /**
     * Makes the environment of a service (an scp or exec to the target of the token) the
     * request. A refusal leaves the request as it was.
     */
    @Override
    public void handleSession(DesktopType type, String service, ServerSession session) {
        try {
            TransEnvironment env = createSession(type, service, new HashMap<>());
            ((CloudServerSession) session).setRequest(new EnvironmentEntry(service, env));
        } catch (RuntimeException e) {
            LOG.warn("{} session for {} refused: {}", type, session.getUsername(), e.getMessage());
        }
    }

    private TransEnvironment createSession(DesktopType type, String token, Map<String, Object> params) {
        Map<String, Object> response = caller.createSession(type, token, params);
        if (!ResponseChecker.isSuccess(response)) {
            throw new JumpServerException((String) response.get("msg"));
        }
        TransEnvironment env = JsonUtils.fromJsonOrNull((String) response.get("env"), TransEnvironment.class);
        if (env == null) {
            throw new JumpServerException("no session environment");
        }
        return env;
    }

    private BaseEntity buildResult(Map<String, Object> response, CloudServerSession session) {
        String msg = (String) response.get("msg");
        if (!ResponseChecker.isSuccess(response) || !StringUtils2.isEmpty(msg)) {
            return new LabeledEntity(1, StringUtils2.concat(msg, "auth identify failed"));
        }
        String token = (String) response.get("token");
        session.setNodeUri(token);
        if (response.containsKey("teams") && response.containsKey("user")) {
            TUser user = JsonUtils.fromJsonOrNull(response.get("user").toString(), TUser.class);
            List<TTeam> teams = JsonUtils.fromJsonOrNull(response.get("teams").toString(), TEAM_LIST_TYPE);
            UserEntity userEntity = new UserEntity(token, user, teams);
            if (response.containsKey("postAction_tfa")) {
                userEntity.setTfaData(JsonUtils.fromJsonOrNull((String) response.get("postAction_tfa"), TFA_LIST_TYPE));
            }
            if (response.containsKey("hosts")) {
                session.setHosts(JsonUtils.fromJsonOrNull(response.get("hosts").toString(), HOST_LIST_TYPE));
            }
            return userEntity;
        }
        PostActionEntity postActionEntity = new PostActionEntity(token);
        postActionEntity.fromMap(response);
        return postActionEntity;
    }

    private static String clientIp(ServerSession session) {
        return ((InetSocketAddress) session.getClientAddress()).getAddress().getHostAddress();
    }
}
