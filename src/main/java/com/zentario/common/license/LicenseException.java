/*
 * Runtime exception for failed license checks and unreadable license attributes. Its text form
 * wraps the message in hash-mark banners.
 */
package com.zentario.common.license;

import com.zentario.common.ZentarioRuntimeException;

public class LicenseException extends ZentarioRuntimeException{

	public LicenseException(String msg) {
		super(msg);
	}

	@Override
	public String toString() {
		return "##################License check error: " + getMessage()
				+ "##################";
	}
}
