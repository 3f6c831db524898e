package com.soldazo.cloudsoft.agent.common.properties;

import com.zentario.common.ZentarioException;

/**
 * Thrown when the agent's settings files can not be read or updated.
 */
public class PropertiesException extends ZentarioException {

	private static final long serialVersionUID = -2861734097612283641L;

	public PropertiesException(String msg) {
		super(msg);
	}

	public PropertiesException(String msg, Throwable e) {
		super(msg, e);
	}
}
