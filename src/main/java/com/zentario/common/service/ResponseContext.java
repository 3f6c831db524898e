package com.zentario.common.service;

import com.zentario.common.util.JsonUtil;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Status and body of an HTTP response.
 */
public class ResponseContext {
	private final int status;
	private final String statusLine;
	private final byte[] body;

	public ResponseContext(int status, String statusLine, byte[] body) {
		this.status = status;
		this.statusLine = statusLine;
		this.body = body;
	}

	/**
	 * True for a 2xx status.
	 */
	public boolean isOk() {
		return status >= 200 && status < 300;
	}

	public int getStatus() {
		return status;
	}

	public String getAsString() {
		return body == null ? null : new String(body, StandardCharsets.UTF_8);
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> getAsJsonMap() {
		return JsonUtil.fromJson(getAsString(), Map.class);
	}

	@Override
	public String toString() {
		return statusLine + " " + getAsString();
	}
}
