package com.soldazo.rtunnel.common;

/**
 * 代表tunnel在本次连接中的职责
 * 
 *
 */
public enum TunnelType {
	/**
	 * 客户端
	 */
	CLIENT,
	/**
	 * 服务端
	 */
	SERVER
}
