package com.zentario.desktop.filetransfer.zmodem;

import com.zentario.desktop.ssh.ProxyClientSession;

import org.apache.sshd.client.ClientFactoryManager;
import org.apache.sshd.client.session.ClientSessionImpl;
import org.apache.sshd.client.session.SessionFactory;
import org.apache.sshd.common.io.IoSession;

/**
 * Makes each new SSH connection a ProxyClientSession in place of the default session. Because of
 * the return type, ProxyClientSession must extend ClientSessionImpl.
 */
public class ClientSessionFactory extends SessionFactory {

    /**
     * Create a new session factory
     *
     * @param client The client instance to which the session will be attached
     */
    public ClientSessionFactory(ClientFactoryManager client) {
        super(client);
    }

    /**
     * Create a proxified client session
     */
    @Override
    protected ClientSessionImpl doCreateSession(IoSession ioSession) throws Exception {
        // A new session is made for each IoSession. It is tied to this factory's client.
        return new ProxyClientSession(getClient(), ioSession);
    }
}
