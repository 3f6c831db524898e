package com.zentario.common.acc;

import com.zentario.common.ZentarioException;

/**
 * A request to the unified account platform could not be built.
 */
public class AccException extends ZentarioException {

	public AccException(String message) {
		super(message);
	}
}
