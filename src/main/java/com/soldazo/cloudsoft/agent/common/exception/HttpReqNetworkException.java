/*
 * Marks an HTTP request that failed at the network level. It subclasses the request exception and
 * adds nothing beyond message and cause.
 */
package com.soldazo.cloudsoft.agent.common.exception;

public class HttpReqNetworkException extends HttpReqException{
	
    private static final long serialVersionUID = 5030740515021916788L;

    public HttpReqNetworkException(String msg) {
        super(msg);
    }
    
    public HttpReqNetworkException(String msg, Throwable e) {
        super(msg, e);
    }
}
