/*
 * Carries only a message and/or a cause, passed unchanged to ZentarioException. Unlike the other
 * exceptions here it has no no-argument constructor, so a message or a cause is always required.
 */
package com.soldazo.socks.exception;

import com.zentario.common.ZentarioException;

/**
 * 用户无权限访问
 *
 */
public class AccessInterceptException extends ZentarioException {

    private static final long serialVersionUID = 1L;

    public AccessInterceptException(String message, Throwable cause) {
        super(message, cause);
    }

    public AccessInterceptException(String message) {
        super(message);
    }

    public AccessInterceptException(Throwable cause) {
        super(cause);
    }
    
        
}
