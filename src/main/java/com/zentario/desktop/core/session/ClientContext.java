package com.zentario.desktop.core.session;

import com.zentario.desktop.api.constant.DeskProtocol;
import com.zentario.desktop.api.vo.TransEnvironment;

import java.net.InetSocketAddress;

/**
 * What a delegated desktop client is opened with: the session's TransEnvironment and the address
 * of the delegate host that runs the session.
 */
public class ClientContext {

    private final TransEnvironment env;
    private final InetSocketAddress delegateAddress;

    public ClientContext(TransEnvironment env, InetSocketAddress delegateAddress) {
        this.env = env;
        this.delegateAddress = delegateAddress;
    }

    public TransEnvironment getEnv() {
        return env;
    }

    public InetSocketAddress getDelegateAddress() {
        return delegateAddress;
    }

    /**
     * The protocol the environment names.
     */
    public DeskProtocol getProtocol() {
        return env.getProtocol();
    }
}
