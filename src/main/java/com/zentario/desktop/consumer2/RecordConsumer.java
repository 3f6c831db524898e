/*
 * Writes desktop commands to a recording file instead of sending them to a client. The constructor
 * asks the RecordListener for file paths, opens a CmdFileRecorder and, when the cache asks for it,
 * a meta builder, then registers with the event bus. addInstruction and sendMessage both queue
 * commands after unpacking batches and dropping the types in isSkipped. onTrafficReport drains the
 * queue into recordCommand2, which writes each command and its meta entry under recordLock, and
 * disconnect closes the recording once and unregisters.
 */
package com.zentario.desktop.consumer2;

import com.zentario.desktop.event.EventBus;
import com.zentario.desktop.event.Recordable;
import com.zentario.desktop.core.client.BitmapCacheProvider;
import com.zentario.desktop.api.cache.CloudCache;
import com.zentario.desktop.api.client.Client;
import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.CommandType;
import com.zentario.desktop.api.constant.DeviceType;
import com.zentario.desktop.api.constant.RenderType;
import com.zentario.desktop.api.consumer.RecordListener;
import com.zentario.desktop.api.exception.ZentarioException;
import com.zentario.desktop.api.record.codec.RecordCodecProviderFactory;
import com.zentario.desktop.api.record.codec.RecordMetaBuilder;
import com.zentario.desktop.api.vo.ClientInfo;
import com.zentario.desktop.api.vo.TransEnvironment;
import com.zentario.desktop.command.BatchCommand;
import com.zentario.desktop.command.BitmapCacheCommand;
import com.zentario.desktop.player.CmdFileRecorder;
import com.zentario.desktop.quantize.CommandParser;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordConsumer extends DesktopConsumer implements Recordable
{
	private static Logger logger = LoggerFactory.getLogger(RecordConsumer.class);
	private static AtomicInteger counter = new AtomicInteger(0);
	/**
	 * Set by disconnect; initBitmapCache returns false once it is true.
	 */
	private boolean disconnecting;
	private RecordMetaBuilder metaBuilder;
	private RecordListener.RecordParams params;
	private CloudCache cache;
	private RecordListener listener;
	/**
	 * Guards closeRecord so repeated disconnect calls close the recording only once.
	 */
	private AtomicBoolean closed = new AtomicBoolean(false);
	/**
	 * Count of commands written; the next meta entry uses it as its index, so entries run 0, 1, 2
	 * and so on.
	 */
	private int recordedCount;
	private int lastIndex;
	private static EventBus listenerRegistry = EventBus.getInstance("RecordConsumer");
	private String metaPath;
	private Object recordLock = new Object();
	private boolean buildMeta = false;
	public RecordConsumer(TransEnvironment env, CloudCache cache, RecordListener listener)
			throws ZentarioException, IOException {
		super(env);
		this.cache = cache;
		this.buildMeta = cache.isBuiltMetaOnRecord();
		this.listener = listener;
		// The check runs before openRecord, which calls listener.onCreate.
		if(listener == null) {
			throw new IllegalArgumentException("RecordListener is null");
		}
		openRecord();
		setBitmapCache(new BitmapCacheProvider(){
			@Override
			public BitmapCacheCommand getBitmapCache(int width, int height)
			{
				// Bitmap caches come from the live client behind the cloud cache; null is returned
				// when either is absent.
				CloudCache recorder = RecordConsumer.this.cache;
				if (recorder != null) {
					Client client = recorder.getClient();
					if (client != null) {
						return client.getBitmapCache(width, height);
					}
				}
				return null;
			}
		});
		updateClientInfo(new ClientInfo(DeviceType.PC, RenderType.RECORD));
		listenerRegistry.register(this);
	}

	@Override
	public void disconnect() {
		disconnecting = true;
		if (closed.compareAndSet(false, true)) {
			closeRecord();
		}
		listenerRegistry.unregister(this);
	}

	protected void openRecord() throws IOException 
	{
		params = listener.onCreate(cache);
		// Both the params and their recordFile must be present, or construction fails.
		if(params == null || params.recordFile == null) {
			throw new NullPointerException("录像文件路径为空");
		}
		openRecordFile();
		if(buildMeta) {
			initMetaBuilder();
		}
	}

	protected void initMetaBuilder()
	{
		try {
			metaPath = params.metaFile;
			if (metaPath == null) {
				// The default meta path swaps the extension, e.g. session.cmddata becomes
				// session.cmdmeta.
				metaPath = params.recordFile.replace(".cmddata", ".cmdmeta");
			}
			// The meta format follows the recorder's file version, so openRecordFile must run
			// first.
			metaBuilder = RecordCodecProviderFactory.getMetaBuilderByVersion(commandRecorder.getCmdFileVersion());
			metaBuilder.init(metaPath, cache.getProtocol());
		} catch (Throwable e) {
			// A failure is only logged; appendMeta then skips meta output if no builder was
			// created.
			logger.error("init meta builder failed", e);
		}
	}

	private void openRecordFile() throws IOException 
	{
		commandRecorder = new CmdFileRecorder(params.recordFile);
		commandRecorder.init(env, null, this.consumerUuid, 3);
	}

	protected void closeRecord()
	{
		try {
			// Flush errors are ignored so that stopRecording, the meta close and listener.onClose
			// still run.
			commandRecorder.tryFlush();
		} catch (Throwable e) {
		}
		this.stopRecording();
		if(buildMeta) {
			closeMetaBuilder();
		}
		listener.onClose(cache, params);
	}

	private void closeMetaBuilder()
	{
		if(metaBuilder != null) {
			metaBuilder.close();
			metaBuilder = null;
		}
	}
	
	/**
	 * Types returning true are never recorded; all others reach default and are kept.
	 */
	private boolean isSkipped(Command cmd) {
		switch (cmd.getType()) {
		case NET_DELAY:
		case DISK:
		case FILE_TRANS_RESULT:
		case USERS_CMD:
		case MSG_CMD:
		case NAME_CMD:
		case WATER_MARK_MARK:
		case CLIPBOARD_CMD:
		case RDPDR_CHANNEL:
		case ADVANCED_CLIP_CHANNEL:
		case RAIL_CHANNEL:
		case RAIL_ORDERS:
		case RDP_SET_BOUNDS:
		case RDP_BLT:
		case WHITEBOARD_CMD:
		case DISK_DEVICE_COMMAND:
		case RAW_DATA:
		case PING_CMD:
		case SysControl:
		case HOLD_INFO_CMD:
		case CLIENT_STATUS_CMD:
		case CHANGE_CLIENT_CMD:
		case UNSUPPORTED_CMD:
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * No frame sending here: recording drains commands in onTrafficReport instead.
	 */
	@Override
	protected void cacheBitmap(FrameStats frame){}
	
	@Override
	public void addInstruction(Command cmd) {
		if(cmd != null) {
			// Batches are unpacked so each sub-command is filtered and queued on its own; the
			// batch wrapper itself is not queued.
			if(cmd.getType() == CommandType.BATCH_CMD) {
				BatchCommand batch = (BatchCommand) cmd;
				for (Command sub : batch.getCommands()) {
					if (!isSkipped(sub)) {
						enqueueCommand(sub);
					}
				}
			} else if (!isSkipped(cmd)) {
				enqueueCommand(cmd);
			}
		}
	}
	
	@Override
	public boolean sendMessage(Command command) throws IOException {
		// Sending means re-queuing for recording, so the result is always true.
		addInstruction(command);
		return true;
	}

	public void recordCommand2(Command command) throws IOException {
		synchronized (recordLock) {
			speedLimiter.addCount(command.getDataLen());
			recordCommand(command);
			if(buildMeta) {
				appendMeta(command);
			}
			recordedCount += 1;
		}
	}

	protected void appendMeta(Command command) {
		try {
			if(metaBuilder != null) {
				// A clone is renumbered so the recorded command keeps its own index.
				Command newCommand = CommandParser.cloneCommand(command);
				newCommand.setIndex(recordedCount);
				metaBuilder.processCommand(newCommand);
			}
		} catch (Exception e) {
			// One failure ends meta building for the rest of the session and deletes the partial
			// meta file; command recording goes on.
			logger.error("process cmd failed, stop build meta file", e);
			closeMetaBuilder();
			try {
				new File(metaPath).delete();
			} catch (Exception ignored) {
			}
		}
	}

	@Override
	public void flushMessages() throws IOException {
	}

	public boolean isDisconnecting() {
		return disconnecting;
	}

	@Override
	public boolean initBitmapCache()
	{
		return !isDisconnecting();
	}

	@Override
	public boolean hasPendingCommands()
	{
		return !commands.isEmpty();
	}

	@Override
	public void onTrafficReport()
	{
		if(!commands.isEmpty()) {
			try {
				int totalCommands = 0;
				long totalBytes = 0;
				long start = System.currentTimeMillis();
				long firstTime = 0;
				Command cmd = null;
				// At most 3000 takes per call, skipped commands included; anything left waits for
				// the next report.
				int max = 3000;
				int cnt = 0;
				while (cnt++ < max && (cmd = takeCommand(false)) != null) {
					if (!isSkipped(cmd)) {
						this.lastIndex = (int) cmd.getIndex();
						if(firstTime == 0) {
							firstTime = System.currentTimeMillis();
						}
						recordCommand2(cmd);
						// Sets pendingBytes to minus the recorded length.
						pendingBytes.set(-cmd.getDataLen());
						totalBytes += cmd.getDataLen();
						cmd.removeReferenceAndTryFree();
						cmd = null;
						totalCommands += 1;
					}
				}
				long end = System.currentTimeMillis();
				if(totalCommands > 0) {
					logger.trace("record cmds: " + totalCommands + ", bytes: " + totalBytes 
							+ ", cost: " + (end - start) +"ms, wait: "+(firstTime - start) + "ms");
				}
			} catch (Throwable e) {
				logger.error("record cmds failed: " + e.getMessage(), e);
			}
		} else if(commandRecorder != null) {
			try {
				commandRecorder.tryFlush();
			} catch (Throwable ignore) {
			}
		}
	}
}
