package com.zentario.desktop.ssh;

import com.zentario.desktop.api.service.JobPoolingService;
import com.zentario.desktop.api.service.NativeSessionCaller;

import java.io.IOException;
import java.nio.file.Path;

import org.apache.sshd.common.io.IoSession;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSessionImpl;
import org.apache.sshd.server.session.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SSH jump host: SSH clients sign in with their portal account (the desktop handler decides),
 * then a shell gets the text UI or the target's terminal (SessionCommandFactory), and an exec or
 * scp request is relayed to the target (RsyncAwareCommandFactory).
 */
public class SshJumpServer {
    private static final Logger LOG = LoggerFactory.getLogger(SshJumpServer.class);

    private final SessionManager sessionManager;
    private final JobPoolingService jobPool;
    private String host = "0.0.0.0";
    private int port = 2222;
    private Path hostKeyPath;
    private boolean keepSession = false;
    private boolean execAllowed = true;

    private SshServer sshd;

    public SshJumpServer(NativeSessionCaller caller, JobPoolingService jobPool) {
        this.sessionManager = new SessionManager(caller);
        this.jobPool = jobPool;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * File of the server's host key; made on the first start when it does not exist.
     */
    public void setHostKeyPath(Path hostKeyPath) {
        this.hostKeyPath = hostKeyPath;
    }

    /**
     * Whether a shell's end leaves the SSH connection open (default: it is closed).
     */
    public void setKeepSession(boolean keepSession) {
        this.keepSession = keepSession;
    }

    /**
     * Whether exec, scp and rsync requests are relayed to the target (default: they are).
     */
    public void setExecAllowed(boolean execAllowed) {
        this.execAllowed = execAllowed;
    }

    public synchronized void start() throws IOException {
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost(host);
        sshd.setPort(port);
        SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider(hostKeyPath);
        // An ECDSA key: current OpenSSH clients no longer accept this server's ssh-rsa signatures.
        keys.setAlgorithm("EC");
        sshd.setKeyPairProvider(keys);
        sshd.setSessionFactory(new SessionFactory(sshd) {
            @Override
            protected ServerSessionImpl doCreateSession(IoSession ioSession) throws Exception {
                return new CloudServerSession(getServer(), ioSession, sessionManager);
            }
        });
        // The login is always let in; what the sign-in answered (a target, the text UI's user or
        // the reason of a refusal) is the session's request, and the commands act on it.
        sshd.setPasswordAuthenticator((userName, password, session) -> {
            sessionManager.login(userName, password, (CloudServerSession) session);
            return true;
        });
        sshd.setShellFactory(new SessionCommandFactory(jobPool, keepSession));
        // No shared executor: each command makes its own and shuts it down when it is destroyed.
        RsyncAwareCommandFactory commands = new RsyncAwareCommandFactory(null);
        commands.setShellAllowed(execAllowed);
        commands.setRsyncWritable(execAllowed);
        sshd.setCommandFactory(commands);
        sshd.start();
        LOG.info("SSH jump host listening on {}:{}", host, getPort());
    }

    /**
     * The port listened on (the bound one when 0 was set).
     */
    public int getPort() {
        return sshd != null && sshd.isStarted() ? sshd.getPort() : port;
    }

    public synchronized void stop() throws IOException {
        if (sshd != null) {
            sshd.stop(true);
            sshd = null;
        }
    }
}
