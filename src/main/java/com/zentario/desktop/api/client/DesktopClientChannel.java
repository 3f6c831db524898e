package com.zentario.desktop.api.client;

/**
 * 
 * desktop 响应 请求端 client
 * 
 **/
public interface DesktopClientChannel {

	/**
	 * 发送数据
	 */
	public void write(byte[] data, int off, int size);

	/**
	 * 关闭.
	 */
	public void close();
}
