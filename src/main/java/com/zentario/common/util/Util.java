package com.zentario.common.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

public class Util {

	/**
	 * Keys whose values are hidden by getMaskedMap.
	 */
	private static final Pattern SECRET_KEY = Pattern.compile("(?i).*(password|passwd|pwd|secret|token|key|authenticator|hmac).*");

	private Util() {
	}

	/**
	 * True when o equals one of the values.
	 */
	public static boolean in(Object o, Object... values) {
		if (values != null) {
			for (Object v : values) {
				if (Objects.equals(o, v)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The innermost cause of t (t itself when it has none).
	 */
	public static Throwable finalCause(Throwable t) {
		Throwable cause = t;
		while (cause != null && cause.getCause() != null && cause.getCause() != cause) {
			cause = cause.getCause();
		}
		return cause;
	}

	/**
	 * A copy of the map for logging, with the values of secret-looking keys (password, token, key,
	 * ...) replaced by "******". Nested maps are masked too.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> getMaskedMap(Map<String, ?> map) {
		if (map == null) {
			return null;
		}
		Map<String, Object> ret = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, ?> e : map.entrySet()) {
			Object v = e.getValue();
			if (v != null && e.getKey() != null && SECRET_KEY.matcher(e.getKey()).matches()) {
				v = "******";
			} else if (v instanceof Map) {
				v = getMaskedMap((Map<String, ?>) v);
			}
			ret.put(e.getKey(), v);
		}
		return ret;
	}
}
