package com.zentario.common.util;

import java.util.Map;

/**
 * Read access to a map of named values with typed getters.
 */
public interface Dict {

	Object get(String key);

	Map<String, Object> getMap();

	/**
	 * The value as text, or null when absent.
	 */
	String getAsString(String key);

	/**
	 * The value as text; an absent or empty value throws IllegalArgumentException.
	 */
	String requireString(String key);

	boolean getAsBoolean(String key, boolean defaultValue);

	/**
	 * The value as integer, or null when absent or empty.
	 */
	Integer getAsInteger(String key);

	int getAsInteger(String key, int defaultValue);

	/**
	 * The value as integer; an absent or empty value throws IllegalArgumentException.
	 */
	int requireInteger(String key);
}
