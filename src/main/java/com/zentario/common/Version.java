/*
 * Holds the release version string, which is logged once when the class is first initialized.
 */
package com.zentario.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 版本相关说明	
 */
public final class Version {
	private static final Logger log = LoggerFactory.getLogger(Version.class);
	
	public static final String current = "4.14.0";
	public static String publish = "";
	
	static {
		// Runs on class initialization, so the log line appears on the first use of Version.
		log.info("Current Version is {}", current);
	}
}
