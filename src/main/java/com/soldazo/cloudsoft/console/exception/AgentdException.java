package com.soldazo.cloudsoft.console.exception;

import com.zentario.common.ZentarioRuntimeException;

/**
 * AgentdException
 */
public class AgentdException extends ZentarioRuntimeException {
	/**
	 * The constructors only pass message and cause through to ZentarioRuntimeException. No
	 * extra state is kept.
	 */
	private static final long serialVersionUID = 1L;

    public AgentdException(String message, Throwable cause) {
        super(message, cause);
    }

	public AgentdException(String message) {
		super(message);
	}

	public AgentdException(Throwable cause) {
		super(cause);
	}
}
