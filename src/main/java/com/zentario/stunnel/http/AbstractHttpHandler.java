package com.zentario.stunnel.http;

/** A handler that knows its own context path and whether it needs auth. */
public abstract class AbstractHttpHandler implements HttpHandler {
	private final String contextPath;
	private final boolean ignoreAuth;

	protected AbstractHttpHandler(String contextPath, boolean ignoreAuth) {
		this.contextPath = contextPath;
		this.ignoreAuth = ignoreAuth;
	}

	public String getContextPath() {
		return contextPath;
	}

	public boolean ignoreAuth() {
		return ignoreAuth;
	}
}
