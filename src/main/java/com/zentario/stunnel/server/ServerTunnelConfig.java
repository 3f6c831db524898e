/*
 * Holds server-only tunnel settings on top of TunnelConfig, plus a registry of HTTP handler
 * factories keyed by context path. Each new factory is checked against the existing ones for
 * prefix overlap before it is added. Factories that ignore auth also add their path to
 * ignoreAuthPaths, which the server initializer hands to its HTTP authentication handler.
 */
package com.zentario.stunnel.server;

import com.zentario.stunnel.RegisterService;
import com.zentario.stunnel.TunnelConfig;
import com.zentario.stunnel.auth.ClientAuthFilter;
import com.zentario.stunnel.http.AbstractHttpHandler;
import com.zentario.stunnel.http.HttpHandler;
import com.zentario.stunnel.http.HttpHandlerFactory;
import com.zentario.stunnel.http.SingletonHttpHandlerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ServerTunnelConfig extends TunnelConfig {

	private RegisterService registerService;
	private ClientAuthFilter clientAuthFilter;

	/**
	 * There is no setter, so this stays true.
	 */
	private boolean httpAutoRelease = true;

	private List<HttpHandlerFactory> httpHandlerList = new ArrayList<>();
	private List<String> ignoreAuthPaths = new ArrayList<>();

	/**
	 * Defaults to 2 channels.
	 */
	private int maxChannelPerClient = 2;

	/**
	 * Defaults to true, which makes ServerInternalHandler run HMAC checks on the job scheduler
	 * instead of inline.
	 */
	private boolean asyncAuth=true;

	public RegisterService getRegisterService() {
		return registerService;
	}

	public void setRegisterService(RegisterService registerService) {
		this.registerService = registerService;
	}

	public void addHttpHandler(String contextPath, boolean ignoreAuth, HttpHandler handler) {
		addHttpHandlerFactory(new SingletonHttpHandlerFactory(contextPath, ignoreAuth, handler));
	}

	public void addHttpHandler(AbstractHttpHandler httpHandler) {
		addHttpHandler(httpHandler.getContextPath(), httpHandler.ignoreAuth(), httpHandler);
	}

	/**
	 * Paths are compared as plain string prefixes in both directions, so "/api" conflicts with
	 * itself, with "/api/v1" and with "/apix". An ignored-auth path is recorded only after the
	 * conflict check passes.
	 */
	public void addHttpHandlerFactory(HttpHandlerFactory handlerFactory) {
		for (HttpHandlerFactory holder : httpHandlerList) {
			if (holder.getContextPath().startsWith(handlerFactory.getContextPath())
					|| handlerFactory.getContextPath().startsWith(holder.getContextPath()))
				throw new IllegalArgumentException("already exists handler :" + holder.getContextPath());
		}

		if (handlerFactory.ignoreAuth()){
			ignoreAuthPaths.add(handlerFactory.getContextPath());
		}

		httpHandlerList.add(handlerFactory);
	}

	/**
	 * A read-only view, so handlers can only be added through addHttpHandlerFactory.
	 */
	public List<HttpHandlerFactory> getHttpHandlerList() {
		return Collections.unmodifiableList(httpHandlerList);
	}

	public boolean isHttpAutoRelease() {
		return httpAutoRelease;
	}

	/**
	 * Returns the backing list itself rather than a read-only view, unlike getHttpHandlerList.
	 */
	public List<String> getIgnoreAuthPaths() {
		return ignoreAuthPaths;
	}

	/**
	 * Registers at the fixed path "/reportRemoteIp", so a second call, or any existing handler
	 * whose path overlaps it, throws IllegalArgumentException.
	 */
	public void setRemoteIpHandler(RemoteIpHandler remoteIpHandler) {
		addHttpHandlerFactory(
				new SingletonHttpHandlerFactory("/reportRemoteIp", new RemoteIpHttpHandler(remoteIpHandler)));
	}

	public ClientAuthFilter getClientAuthFilter() {
		return clientAuthFilter;
	}

	public void setClientAuthFilter(ClientAuthFilter clientAuthFilter) {
		this.clientAuthFilter = clientAuthFilter;
	}

	public int getMaxChannelPerClient() {
		return maxChannelPerClient;
	}

	public void setMaxChannelPerClient(int maxChannelPerClient) {
		this.maxChannelPerClient = maxChannelPerClient;
	}

	public boolean isAsyncAuth() {
		return asyncAuth;
	}

	public void setAsyncAuth(boolean asyncAuth) {
		this.asyncAuth = asyncAuth;
	}
}
