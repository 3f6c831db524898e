package com.soldazo.rtunnel.common;

/**
 * Path the websocket endpoint is served under.
 */
public interface RTunnelConstant {

	/**
	 * websocket path
	 */
	String WEBSOCKET_PATH = "/rtunnel_srv_ws";
}
