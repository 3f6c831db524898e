package com.zentario.common.util;

/**
 * Measures the time since it was made.
 */
public class Tick {

	private final long start = System.currentTimeMillis();

	/**
	 * Milliseconds since this tick was made.
	 */
	public long elapsedTime() {
		return System.currentTimeMillis() - start;
	}
}
