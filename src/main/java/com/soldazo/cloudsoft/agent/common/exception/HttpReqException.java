/*
 * Exception type for failed HTTP requests. It carries a message and, optionally, the underlying
 * cause, and the network and invalid-response exceptions extend it.
 */
package com.soldazo.cloudsoft.agent.common.exception;

import com.zentario.common.ZentarioException;

public class HttpReqException extends ZentarioException {
	
    private static final long serialVersionUID = 5030740515021916788L;

    public HttpReqException(String msg) {
        super(msg);
    }
    
    public HttpReqException(String msg, Throwable e) {
        super(msg, e);
    }
}
