/*
 * Buffers combinable SSH terminal commands into one CombineCommand before they reach the queue
 * inherited from AbstractConsumer, with all buffer changes made under commandLock. shouldBlock is
 * the entry point: it merges or queues the command, then tells the caller whether to hold off.
 * takeCommand flushes the buffer whenever the queue is empty, so a reader is handed buffered
 * commands instead of waiting on them.
 */
package com.zentario.desktop.consumer2;

import com.zentario.desktop.command.CombineCommand;
import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.exception.ZentarioException;
import com.zentario.desktop.api.vo.TransEnvironment;
import com.zentario.desktop.api.websocket.Connection;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 增加合并命令的消费者
 *
 */
public abstract class CombiningConsumer extends AbstractConsumer
{
	private static final Logger logger = LoggerFactory.getLogger(CombiningConsumer.class);


	protected CombineCommand pendingCombined; // 合并后的命令，暂存，还未加入到队列
	/**
	 * Sum of getDataLen over the commands in pendingCombined; it counts toward the send limit with
	 * pendingBytes and is reset to zero on each flush.
	 */
	protected AtomicInteger combinedBytes = new AtomicInteger(0); // 合并后的命令数据长度之和
	
	public CombiningConsumer(TransEnvironment env, Connection conn)
			throws ZentarioException {
		super(env, conn);
	}

	@Override
	protected boolean canCombine()
	{
		return true;
	}

	@Override
	protected Command takeCommand(boolean block) throws ZentarioException
	{
		synchronized (commandLock) {
			if (commands.isEmpty()) {
				flushCombined();
			}
		}
		return super.takeCommand(block);
	}

	@Override
	public boolean blockAddInstruction(Command command) {
		throw new RuntimeException("please use AsciiUIConsumer.blockAddInstruction1 instead");
	}

	public boolean shouldBlock(Command command) {
		boolean dontAddInstruction = false;
		if(pendingBytes.get() < 0){ //发送后可能为负
			pendingBytes.set(0);
		}
		// Both limits are judged on the state before this command is added. Example: maxSendBytes
		// 1000, pendingBytes 600 and combinedBytes 500 give 1100 > 1000, so cond1 holds; 10 queued
		// with maxServerQueue 10 gives 11 > 10 for cond2.
		boolean cond1 = pendingBytes.get() + combinedBytes.get() > getConsumerConfig().getMaxSendBytes();
		boolean cond2 = commands.size() + 1 > getConsumerConfig().getMaxServerQueue();
		if (isCombinable(command)) {
			combine(command);
		} else {
			// A non-combinable command flushes the buffer first, so queue order matches arrival
			// order.
			flushCombined();
			addInstruction(command);
		}
		// The command has already been queued or merged; true only asks the caller to wait, and it
		// is returned only while connected.
		if (connected && (cond1 || cond2)) {
			dontAddInstruction = true;
			if (logger.isTraceEnabled()) {
				if (cond1) {
					logger.trace("block: cond1, bytesToSend:{}, sshBytesToSend:{}, maxSendBytes:{}",
							pendingBytes.get(), combinedBytes.get(), getConsumerConfig().getMaxSendBytes());
				} else if (cond2) {
					logger.trace("block: cond2, queue size:{}, maxServerQueue:{} ",
							commands.size(), getConsumerConfig().getMaxServerQueue());
				}
			}
		}
		return dontAddInstruction;
	}
	
	protected void combine(Command command) {
		synchronized (commandLock) {
			if (pendingCombined == null) {
				pendingCombined = new CombineCommand();
				// The batch takes the index of its first command.
				pendingCombined.setIndex(command.getIndex());
			}
			pendingCombined.addCommand(command);
			combinedBytes.addAndGet(command.getDataLen());
			commandLock.notifyAll();
		}
	}
	protected void flushCombined() {
		synchronized (commandLock) {
			try {
				if (pendingCombined != null && pendingCombined.getCommandCount() > 0) {
					long start = System.currentTimeMillis();
					int count = pendingCombined.getCommandCount();
					int removed = pendingCombined.collapseCursors();
					long end = System.currentTimeMillis();
					// Logged only when cursor collapsing removed commands and took at least one
					// millisecond.
					if (removed > 0 && end > start) {
						logger.debug("combine ssh command, removed: {}, keep: {},cost: {}", removed, count - removed, (end - start));
					}
					addInstruction(pendingCombined);
					pendingCombined = null;
					combinedBytes.set(0);
				}
			} catch (Throwable e) {
				// Failures are logged, not thrown; if a step fails before the reset,
				// pendingCombined keeps its commands for the next flush.
				logger.error("combine ssh command failed", e);
			}
		}
	}
	protected boolean isCombinable(Command command) {
		switch (command.getType()) {
		case SSH_CLEAR:
		case SSH_CURSOR_CMD:
		case SSH_SCROLL:
		case SSH_FULL_BUFFER:
		case SSH_STRING_CMD:
			return true;
		}
		return false;
	}
	

}
