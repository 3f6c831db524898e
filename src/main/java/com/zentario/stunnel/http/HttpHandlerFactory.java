package com.zentario.stunnel.http;

/** Gives the handler for the requests under one context path. */
public interface HttpHandlerFactory {
	String getContextPath();

	boolean ignoreAuth();

	HttpHandler createHandler();
}
