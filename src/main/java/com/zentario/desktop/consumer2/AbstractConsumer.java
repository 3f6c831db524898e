package com.zentario.desktop.consumer2;

import com.zentario.desktop.api.cache.CloudCache;
import com.zentario.desktop.api.exception.ZentarioException;
import com.zentario.desktop.api.vo.TransEnvironment;
import com.zentario.desktop.api.websocket.Connection;
import com.zentario.desktop.core.handler.TerminalHandler;

/**
 * Base of the consumers made by ConsumerFactory: a websocket consumer that may merge commands
 * (CombiningConsumer) and that reaches a text session's terminal through the cache it is given.
 */
public abstract class AbstractConsumer extends ConnectionConsumer {

	/** the cache when it is a terminal (telnet) session, else null */
	protected TerminalHandler terminalHandler;

	public AbstractConsumer(TransEnvironment env, Connection conn) throws ZentarioException {
		super(env, conn);
	}

	@Override
	public void setCache(CloudCache cache) {
		terminalHandler = cache instanceof TerminalHandler ? (TerminalHandler) cache : null;
		super.setCache(cache);
	}

	/**
	 * @return true where commands are merged before they are queued
	 */
	protected boolean canCombine() {
		return false;
	}
}
