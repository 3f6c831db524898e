/*
 * Exception used by TunnelService start and stop; the three constructors pass a message, a cause,
 * or both straight to ZentarioRuntimeException and keep no state of their own.
 */
package com.soldazo.cloudsoft.console.exception;

import com.zentario.common.ZentarioRuntimeException;

public class AgentTunnelException extends ZentarioRuntimeException {
    private static final long serialVersionUID = 8027271502909717457L;

    public AgentTunnelException(String msg) {
        super(msg);
    }

    public AgentTunnelException(String msg, Throwable e) {
        super(msg, e);
    }

    public AgentTunnelException(Throwable e) {
        super(e);
    }
}
