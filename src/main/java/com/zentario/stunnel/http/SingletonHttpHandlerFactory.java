package com.zentario.stunnel.http;

/** Hands out one shared handler; auth is required unless said otherwise. */
public class SingletonHttpHandlerFactory implements HttpHandlerFactory {
	private final String contextPath;
	private final boolean ignoreAuth;
	private final HttpHandler handler;

	public SingletonHttpHandlerFactory(String contextPath, HttpHandler handler) {
		this(contextPath, false, handler);
	}

	public SingletonHttpHandlerFactory(String contextPath, boolean ignoreAuth, HttpHandler handler) {
		this.contextPath = contextPath;
		this.ignoreAuth = ignoreAuth;
		this.handler = handler;
	}

	@Override
	public String getContextPath() {
		return contextPath;
	}

	@Override
	public boolean ignoreAuth() {
		return ignoreAuth;
	}

	@Override
	public HttpHandler createHandler() {
		return handler;
	}
}
