package com.zentario.common.util;

import java.util.HashMap;

/**
 * Reply map of a request: "success" (boolean), "msg" on failure, plus any named values.
 * A new result is successful.
 */
public class RequestResult extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	public RequestResult() {
		this(true);
	}

	public RequestResult(boolean success) {
		put("success", success);
	}

	public RequestResult success() {
		put("success", true);
		remove("msg");
		return this;
	}

	public RequestResult fail(String msg) {
		put("success", false);
		put("msg", msg);
		return this;
	}

	/**
	 * Adds the value under key, and further key-value pairs given after it.
	 */
	public RequestResult of(String key, Object value, Object... more) {
		put(key, value);
		for (int i = 0; i + 1 < more.length; i += 2) {
			put(String.valueOf(more[i]), more[i + 1]);
		}
		return this;
	}
}
