package com.zentario.desktop.script;

import com.zentario.desktop.core.client.AbstractClient;
import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.exception.ZentarioException;

import java.awt.image.BufferedImage;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A client without a screen: its output is the commands a subclass puts in commandQueue, taken
 * by nextInstruction.
 */
public abstract class CommandQueueSession extends AbstractClient {

	protected BlockingQueue<Command> commandQueue = new ArrayBlockingQueue<Command>(1000);

	@Override
	public Command nextInstruction(boolean block) throws ZentarioException {
		try {
			// A blocking poll waits at most 200 ms, as the terminal clients do.
			return block ? commandQueue.poll(200, TimeUnit.MILLISECONDS) : commandQueue.poll();
		} catch (InterruptedException e) {
			return null;
		}
	}

	@Override
	public void reconnect() throws ZentarioException {
		throw new UnsupportedOperationException("不支持此操作");
	}

	@Override
	public boolean needReconnect() {
		return false;
	}

	@Override
	public BufferedImage loadScreenShot() {
		return null;
	}

	@Override
	public int getWidth() {
		return 0;
	}

	@Override
	public int getHeight() {
		return 0;
	}
}
