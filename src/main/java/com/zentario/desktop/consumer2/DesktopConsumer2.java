/*
 * Sends queued commands to a DesktopClientHost one frame at a time. The constructor starts
 * FrameRequestLoop, which calls onFrameRequest with a one-millisecond pause until the consumer
 * disconnects or the host stops. cacheBitmap, serialized by sendLock, drains the queue between a
 * BatchEnd start and end marker and then flushes the host. blockAddInstruction and
 * shouldDispatchInstruction throttle producers by comparing pendingBytes with getFetchBufferSize.
 */
package com.zentario.desktop.consumer2;

import com.zentario.desktop.api.client.DesktopClientHost;
import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.DeviceType;
import com.zentario.desktop.api.constant.RenderType;
import com.zentario.desktop.api.exception.ZentarioException;
import com.zentario.desktop.api.vo.ClientInfo;
import com.zentario.desktop.api.vo.TransEnvironment;
import com.zentario.desktop.command.BatchEnd;
import com.zentario.desktop.task.pool.TaskScheduler;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DesktopConsumer2 extends DesktopConsumer
{
	private static final Logger logger = LoggerFactory.getLogger(DesktopConsumer2.class);
	private static AtomicInteger threadCounter = new AtomicInteger(0);
	private DesktopClientHost host;
	/**
	 * Command whose send failed; the next cacheBitmap sends it before taking anything new from the
	 * queue.
	 */
	private Command pendingCommand = null;
	private int lastIndex = 1;
	private Object frameLock = new Object();
	private int flushedBytes;
	
	public DesktopConsumer2(TransEnvironment env, DesktopClientHost host) 
			throws ZentarioException {
		super(env);
		this.host = host;
		setBitmapCache(host.getBitmapCacheResolver());
		updateClientInfo(new ClientInfo(DeviceType.PC, RenderType.AGENT));
		setBpgSupported(env.isBpgSupported());
		try {
			// A recorder failure is logged and does not stop construction.
			this.startRecording(host.getRecordFilePrefix() + "-agent", 2);
		} catch (Exception e) {
			logger.error("init command recorder failed: " + e.toString(), e);
		}
		TaskScheduler.getInstance().execute(new FrameRequestLoop());
	}
	
	@Override
	public synchronized void disconnect()
	{
		// The connected flag makes repeated calls, such as the one from FrameRequestLoop's finally
		// block, return at once.
		if (!connected) {
			return;
		}
		connected = false;
		this.stopRecording();
		if(host != null && !host.isStopped()) {
			host.close(null);
			host = null;
		}
		synchronized (commands) {
			commands.notifyAll();
		}
	}

	private class FrameRequestLoop implements Runnable
	{
		@Override
		public void run()
		{
			String name = Thread.currentThread().getName();
			try {
				// The pool thread is renamed while the loop runs, e.g. DesktopConsumer-1 for the
				// first loop, and its old name is restored in finally.
				Thread.currentThread().setName("DesktopConsumer-" + threadCounter.addAndGet(1));
				while(DesktopConsumer2.this.isConnected() && !host.isStopped()) {
					onFrameRequest();
					synchronized (frameLock) {
						try {
							frameLock.wait(1);
						} catch (InterruptedException e) {
						}
					}
				}
			} finally {
				DesktopConsumer2.this.disconnect();
				Thread.currentThread().setName(name);
			}
		}
	}

	/**
	 * triggered by frame request.
	 */
	public void requestFrame(int sequence, long time, int size)
	{
		logger.debug("triggerFrameRequest");
		addFrameRequest(sequence, time, size);
	}

	private Object sendLock = new Object();
	@SuppressWarnings("resource")
	@Override
	protected void cacheBitmap(FrameStats frame)
	{
		synchronized (sendLock) {
			try {
				long firstSendTime = 0;
				long start = System.currentTimeMillis();
				long minCreateTime = Long.MAX_VALUE;
				int cmds = 0;
				long totalBytes = 0;
				boolean first = true;
				Command command = null;
				// Only the first take is asked to block; later takes pass false, so the frame ends
				// once the queue runs dry.
				while(pendingCommand != null || (command = takeCommand(first)) != null) {
					if(pendingCommand != null) {
						command = pendingCommand;
						pendingCommand = null;
					}
					lastIndex = (int) command.getIndex();
					if(first) {
						firstSendTime = System.currentTimeMillis();
						BatchEnd start1 = BatchEnd.createStart(lastIndex);
						this.sendMessage(start1);
						totalBytes += start1.getDataLen();
						first = false;
					}
					// A failed send ends the frame and keeps the command in pendingCommand; the
					// end marker is still sent.
					if(!sendMessage(command)) {
						pendingCommand = command;
						break;
					}
					// Sets pendingBytes to minus the sent length; blockAddInstruction clamps
					// negative values back to zero.
					pendingBytes.set(-command.getDataLen());
					totalBytes += command.getDataLen();
					minCreateTime = Math.min(minCreateTime, command.getCreateTime());
					command.removeReferenceAndTryFree();
					command = null;
					cmds++;
				}
				long end0 = System.currentTimeMillis();

				frame.markEnded();
				BatchEnd end1 = BatchEnd.createEnd(lastIndex);
				end1.setSize((int) frame.getSequence());
				end1.setChecksum((int) frame.getStartTime());
				end1.setTimestamp((int) frame.getEndTime());
				// Flags carry the oldest creation time among sent commands, or 0 when none was
				// sent and minCreateTime is still Long.MAX_VALUE; all four values are narrowed to
				// int.
				end1.setFlags((int) (minCreateTime == Long.MAX_VALUE ? 0 : minCreateTime));
				this.sendMessage(end1);
				totalBytes += end1.getDataLen();

				this.flushMessages();

				long end = System.currentTimeMillis();
				if(cmds > 0) {
					// The percentage is flushed bytes over raw bytes, e.g. 500 of 2000 prints 25%;
					// cmds > 0 means totalBytes is positive here.
					logger.debug(new StringBuilder()
						.append("frame request end, sent cmds: ").append(cmds)
						.append(", bytes: ").append(totalBytes).append(" -> ").append(flushedBytes)
						.append(", ").append(flushedBytes * 100 / totalBytes).append("%") //传输压缩后的百分比
						.append(", cost: ").append(end - start).append("ms")
						.append(", wait: ").append(firstSendTime - start).append("ms")
						.append(", deflate: ").append(end - end0).append("ms")
						.toString());
				}
			} catch (Throwable e) {
				logger.error("send instructions to desktop client failed: " + e.getMessage(), e);
			}
		}
	}

	@Override
	public boolean sendMessage(Command command) throws IOException
	{
		if (host != null && host.sendMessage(command)) {
			return true;
		}
		return false;
	}
	@Override
	public void flushMessages() {
		flushedBytes = host.flushResponse(true);
		speedLimiter.addCount(flushedBytes);
	}

	@Override
	public boolean blockAddInstruction(Command command) {
		if(pendingBytes.get() < 0){ //发送后可能为负
			pendingBytes.set(0);
		}
		// An empty queue resets the count, so bytes from earlier sends no longer hold producers
		// back.
		if(commands.isEmpty()) {
			pendingBytes.set(0);
		}
		// Returning true means the command is not queued and the caller must wait.
		if(pendingBytes.get() >= getFetchBufferSize()) {
			return true;
		}
		addInstruction(command);
		return false;
	}

	@Override
	public boolean shouldDispatchInstruction() {
		return pendingBytes.get() < getFetchBufferSize();
	}
}
