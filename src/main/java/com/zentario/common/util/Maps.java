package com.zentario.common.util;

import java.util.HashMap;

/**
 * A map built by chained calls: Maps.build().of("a", 1).of("b", 2).
 */
public class Maps extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	public static Maps build() {
		return new Maps();
	}

	public Maps of(String key, Object value) {
		put(key, value);
		return this;
	}
}
