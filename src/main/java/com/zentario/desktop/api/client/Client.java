package com.zentario.desktop.api.client;

import com.zentario.desktop.command.BitmapCacheCommand;
import com.zentario.desktop.command.CursorCommand2;
import com.zentario.desktop.profiler.checkpoint.CmdStepProfiler;
import com.zentario.desktop.api.cache.SshKeyboardInteractiveRegistrar;
import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.consumer.NativeConsumer;
import com.zentario.desktop.api.exception.ZentarioException;

import java.awt.image.BufferedImage;
import java.util.List;

/**
 * Interface fields are implicitly static, so the codes below are shared constants, not per-client
 * state.
 */
public interface Client extends SshKeyboardInteractiveRegistrar {
	/**
	 * Status codes from 0 to 10. ERROR_SUCCESSED is 0, and every code must stay unique because
	 * callers compare them by value.
	 */
	public final int ERROR_SUCCESSED = 0;
	public final int ERROR_GENERAL_FAILED = 1;
	public final int ERROR_NETWORK_ERROR = 2;
	public final int ERROR_AUTH_FAILED = 3;
	public final int ERROR_RDP_LOGOFF = 4;
	public final int ERROR_CONNECTING = 5;
	public final int ERROR_PENDING = 6;
	public final int ERROR_CONNECT_REFUSED = 7;
	public final int ERROR_CONNECTION_CLOSED_IMMEDIATELY = 8;
	public final int ERROR_FATAL = 9;
	public final int ERROR_EXECUTE_END = 10;

	/**
	 * Keys accepted by config(). Each key takes its options as a string array, so a single value
	 * is passed as a one-element array.
	 */
	public enum ConfigParam {
		SSH_SIZE, SSH_CHARSET, SSH_AUDIT_ENABLE, PROMPT_RESPONSE;
	}

	/**
	 * Notifies the server that a @Link{KeyEvent} has been received.
	 *
	 * @param evt
	 *            The KeyEvent received.
	 */
	public void send(KeyEvent evt) throws ZentarioException;

	/**
	 * Notifies the server that a @Link{RDPKeyEvent} has been received.
	 *
	 * @param evt
	 *            The RDPKeyEvent received.
	 */
	public void send(RDPKeyEvent evt) throws ZentarioException;

	/**
	 * 通过原生键盘报文(与rdp协议相同的键盘事件"报文)发送键盘事件.<br/>
	 * rdp/vnc启动键盘影音事件
	 * 
	 * @param evt
	 *            原生键盘事件
	 * @throws ZentarioException
	 */
	public void send(NativeKeyboardEvent evt) throws ZentarioException;

	/**
	 * Notifies the server that a @Link{PointerEvent} has been received.
	 *
	 * @param evt
	 *            The PointerEvent received.
	 */
	public void send(PointerEvent evt) throws ZentarioException;

	/**
	 * 通过客户端键盘输入一串文本
	 */
	public default void sendStrWithKeyboard(String s) throws ZentarioException {
	}

	/**
	 * 粘贴板内容
	 * 
	 * @param text
	 * @throws Exception
	 */
	public void setClipboard(String text) throws Exception;

	/**
	 * 断开连接
	 * 
	 * @param connected
	 */
	public void disconnect(boolean connected) throws ZentarioException;

	/* 获取下一条指令，暂不要用此方法 */
	public Command nextInstruction(boolean force) throws ZentarioException;

	/* 缓冲指令 */
	public void addInstruction(Command instruction);

	/**
	 * 连接服务器
	 * 
	 * @throws ZentarioException
	 */
	public void connect() throws ZentarioException;

	/**
	 * 重新连接到服务器
	 * 
	 * @throws ZentarioException
	 */
	public void reconnect() throws ZentarioException;

	/* 是否需要重温连接，提供给外部如servlet来重新执行连接操作 */
	public boolean needReconnect();

	/* 获取全屏命令 */
	public Command getFullScreenInstruction() throws ZentarioException;

	/**
	 * 获取截屏对象
	 */
	public BufferedImage loadScreenShot();

	/* 获取当前光标命令 */
	public CursorCommand2 getCurrentCursor();

	/**
	 * 获取有效位图缓存
	 */
	public List<Command> loadCache();

	/**
	 * Looks up one cached bitmap by cache id and by entry index within that cache.
	 */
	public BitmapCacheCommand getBitmapCache(int id, int index);

	public boolean isConnected();

	public int getWidth();

	public int getHeight();

	/**
	 * 为了通知上层是否是系统层面的错误，如果是true，上层应停止连接尝试，但不仅限于此种错误
	 */
	public boolean isError();

	/**
	 * Read together with getErrorMsg. isError decides whether the caller keeps trying to connect.
	 */
	public int getErrorCode();

	public String getErrorMsg();

	public void fireStatusChanged(int code, String message);

	/**
	 * 设置提取指令的间隔评估器,提供对指令的有效提取间隔.
	 * 
	 * @param evaluator
	 */
	public void setEvaluator(CmdStepProfiler evaluator);

	/**
	 * return a file transfer
	 */
	public FileTransfer getFileTransfer();

	/**
	 * 设置参数.
	 * 
	 * @param options
	 */
	public void config(ConfigParam key, String[] options) throws ZentarioException;

	/**
	 * 注册原生命令消费者
	 * 
	 * @param consumer
	 */
	public void registerNativeConsumer(NativeConsumer consumer);
}
