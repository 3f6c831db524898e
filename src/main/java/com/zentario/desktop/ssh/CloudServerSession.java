package com.zentario.desktop.ssh;

import com.zentario.desktop.api.sshd.auth.XAuthInfo;
import com.zentario.desktop.api.sshd.md.THost;
import com.zentario.desktop.model.BaseEntity;

import java.util.Collections;
import java.util.List;

import org.apache.sshd.common.io.IoSession;
import org.apache.sshd.server.ServerFactoryManager;
import org.apache.sshd.server.session.ServerSessionImpl;

/**
 * Server session of the SSH jump host. It carries what the sign-in made of the login (the
 * request: a target to open, the user of the text UI, or a message to show) and the session
 * manager that talks to the desktop handler for it.
 */
public class CloudServerSession extends ServerSessionImpl {

    private final SessionManager sessionManager;
    private volatile BaseEntity request;
    private volatile String nodeUri;
    private volatile List<THost> hosts = Collections.emptyList();

    public CloudServerSession(ServerFactoryManager server, IoSession ioSession, SessionManager sessionManager)
            throws Exception {
        super(server, ioSession);
        this.sessionManager = sessionManager;
    }

    public BaseEntity getRequest() {
        return request;
    }

    public void setRequest(BaseEntity request) {
        this.request = request;
    }

    /**
     * The token the sign-in gave for the login, which names the target to open.
     */
    public String getNodeUri() {
        return nodeUri;
    }

    public void setNodeUri(String nodeUri) {
        this.nodeUri = nodeUri;
    }

    /**
     * The hosts the signed-in user may pick in the text UI.
     */
    public List<THost> getHosts() {
        return hosts;
    }

    public void setHosts(List<THost> hosts) {
        this.hosts = hosts;
    }

    /**
     * X11 forwarding is not offered by this server, so there is no X authority to pass on.
     */
    public XAuthInfo getXAuthInfo() {
        return null;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public SessionHandler getSessionHandler() {
        return sessionManager;
    }
}
