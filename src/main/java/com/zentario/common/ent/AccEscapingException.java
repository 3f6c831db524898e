/*
 * Exception type for platform escaping cases that adds nothing to ZentarioException; each
 * constructor passes its arguments straight to the matching parent constructor.
 */
package com.zentario.common.ent;

import com.zentario.common.ZentarioException;

/**
 * 统一平台逃逸异常
 */
public class AccEscapingException extends ZentarioException {

	public AccEscapingException() {
		super();
	}

	public AccEscapingException(String message) {
		super(message);
	}

	public AccEscapingException(String message, Throwable cause) {
		super(message, cause);
	}

	public AccEscapingException(Throwable cause) {
		super(cause);
	}

	/**
	 * Lets callers turn off suppression and stack-trace capture.
	 */
	public AccEscapingException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
