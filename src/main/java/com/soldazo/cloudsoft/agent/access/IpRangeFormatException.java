/*
 * Checked exception for malformed IP or port range text, thrown by IpRange parsing; it extends
 * ConfigurationException.
 */
package com.soldazo.cloudsoft.agent.access;

import org.apache.commons.configuration.ConfigurationException;

public class IpRangeFormatException extends ConfigurationException {

	private static final long serialVersionUID = -643948469843537529L;

	public IpRangeFormatException() {
	}

	public IpRangeFormatException(String message, Throwable cause) {
		super(message, cause);
	}

	public IpRangeFormatException(String message) {
		super(message);
	}

	public IpRangeFormatException(Throwable cause) {
		super(cause);
	}

}
