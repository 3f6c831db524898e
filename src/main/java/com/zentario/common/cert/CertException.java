package com.zentario.common.cert;

import com.zentario.common.ZentarioException;

/**
 * A certificate, key or signature could not be used or did not verify.
 */
public class CertException extends ZentarioException {

	public CertException(String message) {
		super(message);
	}

	public CertException(String message, Throwable cause) {
		super(message, cause);
	}
}
