package com.zentario.common.util.impl;

import com.zentario.common.util.Dict;

import java.util.HashMap;
import java.util.Map;

/**
 * Dict over a map. Numbers and text are both accepted for the typed getters.
 */
public class DictMapImpl implements Dict {

	protected Map<String, Object> map;

	@SuppressWarnings("unchecked")
	public DictMapImpl(Map<String, ?> map) {
		this.map = map != null ? (Map<String, Object>) map : new HashMap<String, Object>();
	}

	@Override
	public Object get(String key) {
		return map.get(key);
	}

	@Override
	public Map<String, Object> getMap() {
		return map;
	}

	@Override
	public String getAsString(String key) {
		Object v = get(key);
		if (v == null) {
			return null;
		}
		// integral numbers parsed from JSON as double are shown without ".0"
		if (v instanceof Double && ((Double) v) == Math.rint((Double) v) && !Double.isInfinite((Double) v)) {
			return String.valueOf(((Double) v).longValue());
		}
		return v.toString();
	}

	@Override
	public String requireString(String key) {
		String v = getAsString(key);
		if (v == null || v.isEmpty()) {
			throw new IllegalArgumentException("missing required value: " + key);
		}
		return v;
	}

	@Override
	public boolean getAsBoolean(String key, boolean defaultValue) {
		Object v = get(key);
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		String s = getAsString(key);
		if (s == null || s.trim().isEmpty()) {
			return defaultValue;
		}
		return Boolean.parseBoolean(s.trim());
	}

	@Override
	public Integer getAsInteger(String key) {
		Object v = get(key);
		if (v instanceof Number) {
			return ((Number) v).intValue();
		}
		String s = getAsString(key);
		if (s == null || s.trim().isEmpty()) {
			return null;
		}
		return Integer.valueOf(s.trim());
	}

	@Override
	public int getAsInteger(String key, int defaultValue) {
		Integer v = getAsInteger(key);
		return v != null ? v : defaultValue;
	}

	@Override
	public int requireInteger(String key) {
		Integer v = getAsInteger(key);
		if (v == null) {
			throw new IllegalArgumentException("missing required value: " + key);
		}
		return v;
	}

	@Override
	public String toString() {
		return String.valueOf(map);
	}
}
