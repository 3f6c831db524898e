/*
 * Marks an HTTP request whose response was unusable. It subclasses the request exception, so
 * handlers catching that base type receive it too.
 */
package com.soldazo.cloudsoft.agent.common.exception;

public class HttpReqInvalidResponseException extends HttpReqException{

    private static final long serialVersionUID = 5030740515021916788L;

    public HttpReqInvalidResponseException(String msg) {
        super(msg);
    }
    
    public HttpReqInvalidResponseException(String msg, Throwable e) {
        super(msg, e);
    }
}
