/*
 * Describes a host that reads request fragments from an input stream, sends Command messages and
 * flushes them, and exposes its index, bound session id, bitmap cache resolver and record file
 * prefix.
 */
package com.zentario.desktop.api.client;

import com.zentario.desktop.disk.DesktopRequestCodec;
import com.zentario.desktop.core.client.BitmapCacheProvider;
import com.zentario.desktop.api.cache.NativeConsumerRegistrar;
import com.zentario.desktop.api.cmd.Command;

import java.io.IOException;
import java.io.InputStream;

public interface DesktopClientHost extends NativeConsumerRegistrar {
	/**
	 * Tied to the codec's LAST_SUPPORTED constant, so it moves whenever the codec's value changes.
	 */
	public final int HOST_VERSION = DesktopRequestCodec.LAST_SUPPORTED;
	public final int PACKET_HEAD_BITS = 8;
	public final int PACKET_LEN_BITS = 3;
	/**
	 * Equals 1024 × 1024.
	 */
	public final int MAX_PACKET_SIZE = 1048576;

	@Override
	public void close(String message);

	public boolean isStopped();

	/**
	 * 处理请求的数据包.
	 *
	 * @param instream
	 **/
	public void handleRequestFragment(InputStream instream);

	/**
	 * 用于记录底层传输通道的的录象文件.<br/>
	 */
	public String getRecordFilePrefix();

	public boolean sendMessage(Command instruction) throws IOException;

	/**
	 * 
	 * 刷新缓存到网络，参数waitIOThread为调用方是否由工作线程调用，如果是true那么在失败后将会把错误返回给请求方.
	 * 
	 * @param waitIOThread
	 */
	public int flushResponse(boolean waitIOThread);

	public BitmapCacheProvider getBitmapCacheResolver();

	/**
	 * DesktopClientHostFactory uses this value as the registry key, so it must stay fixed for the
	 * host's lifetime.
	 */
	public int getClientHostIndex();

	/**
	 * 获取绑定的会话
	 */
	public Integer getSessionId();

}
