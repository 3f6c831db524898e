package com.zentario.desktop.impl.cache;

import com.zentario.desktop.command.DisconnectCommand;
import com.zentario.desktop.command2.EventRecorder;
import com.zentario.desktop.consumer2.RecordConsumer;
import com.zentario.desktop.core.client.RecordClient;
import com.zentario.desktop.core.handler.TerminalHandler;
import com.zentario.desktop.disk.CloudSessionDisk;
import com.zentario.desktop.task.pool.TaskScheduler;
import com.zentario.desktop.api.cache.CloudCacheOptions;
import com.zentario.desktop.api.cache.SSHCache;
import com.zentario.desktop.api.client.AuditableClient;
import com.zentario.desktop.api.client.Client;
import com.zentario.desktop.api.client.FileTransfer;
import com.zentario.desktop.api.client.KeyEvent;
import com.zentario.desktop.api.client.NativeKeyboardEvent;
import com.zentario.desktop.api.client.PointerEvent;
import com.zentario.desktop.api.client.RDPKeyEvent;
import com.zentario.desktop.api.client.ssh.ReplyPermitRequest;
import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.DeskProtocol;
import com.zentario.desktop.api.consumer.CloudConsumer;
import com.zentario.desktop.api.consumer.CmdConsumer;
import com.zentario.desktop.api.consumer.NativeConsumer;
import com.zentario.desktop.api.consumer.RecordListener;
import com.zentario.desktop.api.consumer.WebSocketConsumer;
import com.zentario.desktop.api.exception.ZentarioException;
import com.zentario.desktop.api.DesktopServiceFactory;
import com.zentario.desktop.api.handlers.DesktopHandlerFactory;
import com.zentario.desktop.api.record.RecordException;
import com.zentario.desktop.api.vo.DataStorageInfo;
import com.zentario.desktop.api.vo.TransEnvironment;
import com.zentario.files.PersistentMethod;
import com.zentario.files.disk.SessionDisk;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One live session: the target's {@link Client} and the consumers watching it. A pump thread
 * takes the client's commands and hands each to every consumer (and to the recorder); input from
 * the controller goes to the client. Serves every protocol; text sessions are resized and
 * re-encoded through the client's config.
 */
public class DesktopCache implements SSHCache, TerminalHandler {

	private static final Logger logger = LoggerFactory.getLogger(DesktopCache.class);
	private static final long CONNECT_WAIT = 30000;

	protected final TransEnvironment env;
	protected final Client client;
	private final CacheType type;
	private final List<WebSocketConsumer> consumers = new CopyOnWriteArrayList<>();
	/** The consumers of desktop delegates. */
	private final List<CloudConsumer> delegateConsumers = new CopyOnWriteArrayList<>();
	private NativeConsumer nativeConsumer;
	private RecordConsumer recorder;
	private EventRecorder eventRecorder;
	private volatile boolean running;
	private volatile boolean stopped;
	private volatile boolean joined;
	private volatile String closeReason;
	private boolean inited;
	private boolean initiativeClose;
	private long sessionStartTime;
	private long lastOperation;
	private int deskHoldSeconds;
	private SessionDisk sessionDisk;

	public DesktopCache(TransEnvironment env, Client client, CacheType type) {
		this.env = env;
		this.client = client;
		this.type = type;
	}

	/**
	 * Connects to the target and starts the pump. A refused login reaches the consumers as a
	 * disconnect command carrying the client's message. A playback session opens its recording
	 * and plays it.
	 */
	@Override
	public synchronized void init(long sessionId) throws ZentarioException {
		if (inited) {
			return;
		}
		inited = true;
		sessionStartTime = System.currentTimeMillis();
		lastOperation = sessionStartTime;
		openSessionDisk();
		try {
			if (client instanceof RecordClient) {
				((RecordClient) client).open();
			} else {
				client.connect();
			}
		} catch (RecordException | RuntimeException e) {
			// the player, and a client that fails before it connects, tell their failure in the exception alone
			String msg = !(e instanceof ZentarioException) || client.getErrorMsg().isEmpty() ? e.getMessage() : client.getErrorMsg();
			broadcastErrorCommand(msg);
			close(msg);
			throw e instanceof ZentarioException ? (ZentarioException) e : new ZentarioException(msg, e);
		}
		running = true;
		eventRecorder = new EventRecorder(getRecordFilePrefix() + "-" + sessionStartTime + ".events");
		try {
			eventRecorder.start();
		} catch (Exception e) {
			logger.warn("event recorder of {}: {}", getKey(), e.toString());
		}
		RecordListener listener = env.isRecordEnable() ? DesktopHandlerFactory.getHandler().getRecordListener() : null;
		if (listener != null) {
			try {
				recorder = new RecordConsumer(env, this, listener);
				for (Command cmd : afterRecorderInitCreated()) {
					recorder.addInstruction(cmd);
				}
			} catch (Exception e) {
				logger.error("record session " + getKey() + " failed", e);
			}
		}
		TaskScheduler.getInstance().execute("cache-" + getKey(), this::pump);
		if (client instanceof RecordClient) {
			((RecordClient) client).play();
		}
		DesktopHandlerFactory.getHandler().onDeviceConnected(this);
	}

	/**
	 * The cloud disk of the environment's storage (its persistent method names the store), for
	 * the clients to map; its quotas are the storage's capacity and the environment's quota map.
	 * A storage kept on the local file system has none.
	 */
	private void openSessionDisk() {
		DataStorageInfo storage = env.getMyStorageInfo();
		if (storage == null || storage.getPersistentMethod() == null || storage.getPersistentMethod() == PersistentMethod.NONE) {
			return;
		}
		SessionDisk.DiskType diskType = SessionDisk.DiskType.valueOf(storage.getPersistentMethod().name());
		sessionDisk = new CloudSessionDisk(diskType, storage.getBasePath(), DesktopHandlerFactory.getHandler().getCFSService(diskType,
				Collections.singletonMap(SessionDisk.DiskParam.BASE_PATH, storage.getBasePath())));
		sessionDisk.setDiskQuota(SessionDisk.DiskQuota.MAX_CAPACITY, storage.getAllCapacity());
		sessionDisk.setDiskQuota(SessionDisk.DiskQuota.USED_CAPACITY, storage.getUsedCapacity());
		if (env.getDiskQuotaMap() != null) {
			sessionDisk.setDiskQuotaMap(env.getDiskQuotaMap());
		}
		storage.setSessionDisk(sessionDisk);
	}

	private void pump() {
		try {
			while (running) {
				Command cmd = client.nextInstruction(true);
				if (cmd != null) {
					broadcastCommand(cmd);
				} else if (!client.isConnected() && !connecting()) {
					break;
				}
			}
		} catch (Throwable e) {
			logger.info("session {} ended: {}", getKey(), e.toString());
		}
		if (running) {
			String msg = client.isError() ? client.getErrorMsg() : null;
			broadcastErrorCommand(msg != null ? msg : "服务器已经断开连接");
			close(msg);
		}
	}

	@Override
	public void broadcastCommand(Command command) {
		for (CmdConsumer c : consumers) {
			c.addInstruction(command);
		}
		for (CmdConsumer c : delegateConsumers) {
			c.addInstruction(command);
		}
		if (recorder != null) {
			recorder.addInstruction(command);
		}
		NativeConsumer nc = nativeConsumer;
		if (nc != null) {
			nc.addInstruction(command);
		}
	}

	@Override
	public void broadcastErrorCommand(String reason) {
		broadcastCommand(new DisconnectCommand(reason));
	}

	@Override
	public void addConsumer(WebSocketConsumer consumer) throws ZentarioException {
		// before setCache, whose own recording names the event file
		consumer.setDesktopEventRecorder(eventRecorder);
		consumer.setCache(this);
		for (Command cmd : client.loadCache()) {
			consumer.addInstruction(cmd);
		}
		consumers.add(consumer);
		// joined once it is in: loadCache may wait on the client while the hold check runs
		joined = true;
		// what the session drew before this consumer joined
		startRender(consumer);
		consumer.start();
		notifyConsumerOpen(consumer);
	}

	@Override
	public void addConsumer(CloudConsumer consumer) {
		for (Command cmd : client.loadCache()) {
			consumer.addInstruction(cmd);
		}
		delegateConsumers.add(consumer);
		joined = true;
	}

	@Override
	public void notifyConsumerOpen(WebSocketConsumer consumer) {
		DesktopHandlerFactory.getHandler().onConsumerOpen(this, consumer);
	}

	@Override
	public void disconnect(WebSocketConsumer consumer) {
		if (consumers.remove(consumer)) {
			consumer.disconnect();
			DesktopHandlerFactory.getHandler().onConsumerClosed(this, consumer);
		}
	}

	@Override
	public void close() {
		close(null);
	}

	@Override
	public void close(String desc) {
		synchronized (this) {
			if (stopped) {
				return;
			}
			stopped = true;
			running = false;
			closeReason = desc;
		}
		try {
			client.disconnect(true);
		} catch (Exception e) {
			logger.debug("disconnect {}: {}", getKey(), e.toString());
		}
		for (WebSocketConsumer c : consumers) {
			disconnect(c);
		}
		for (CloudConsumer c : delegateConsumers) {
			c.disconnect();
		}
		if (nativeConsumer != null) {
			nativeConsumer.disconnect(desc);
		}
		if (recorder != null) {
			recorder.disconnect();
		}
		if (eventRecorder != null) {
			eventRecorder.stop();
		}
		if (sessionDisk != null) {
			sessionDisk.onSessionClosed();
		}
		DesktopServiceFactory.getDeskCacheService().removeCache(getKey());
		DesktopHandlerFactory.getHandler().onSessionClosed(this, desc);
	}

	@Override
	public String getCloseReason() {
		return closeReason;
	}

	@Override
	public void tickOutUser(int userId, String desc) {
		for (WebSocketConsumer c : consumers) {
			if (c.getUserId() == userId) {
				c.addInstruction(new DisconnectCommand(desc));
				disconnect(c);
			}
		}
	}

	@Override
	public void send(KeyEvent event) throws ZentarioException {
		onOperation();
		client.send(event);
	}

	@Override
	public void send(PointerEvent event) throws ZentarioException {
		onOperation();
		client.send(event);
	}

	@Override
	public void sendRdpKeyEvent(RDPKeyEvent e) throws ZentarioException {
		onOperation();
		client.send(e);
	}

	@Override
	public void sendNativeKeyboard(NativeKeyboardEvent e) throws ZentarioException {
		onOperation();
		client.send(e);
	}

	@Override
	public void sendStrWithKeyboard(String str) throws ZentarioException {
		onOperation();
		client.sendStrWithKeyboard(str);
	}

	@Override
	public void setClipboard(String str) {
		try {
			client.setClipboard(str);
		} catch (Exception e) {
			logger.warn("clipboard of {}: {}", getKey(), e.toString());
		}
	}

	@Override
	public void setSize(int termWidth, int termHeight) throws ZentarioException {
		// SSH_SIZE takes rows, columns: the SSH consumer gives the width first (SSHCache), the telnet one the height (TerminalHandler)
		boolean heightFirst = env.getProtocol() == DeskProtocol.TELNET;
		client.config(Client.ConfigParam.SSH_SIZE, new String[]{String.valueOf(heightFirst ? termWidth : termHeight), String.valueOf(heightFirst ? termHeight : termWidth)});
	}

	@Override
	public void setCharset(String charset) throws ZentarioException {
		client.config(Client.ConfigParam.SSH_CHARSET, new String[]{charset});
	}

	@Override
	public void promptResponse(String data) throws ZentarioException {
		client.config(Client.ConfigParam.PROMPT_RESPONSE, new String[]{data});
	}

	@Override
	public void toggleAudit(boolean onOff) {
		try {
			client.config(Client.ConfigParam.SSH_AUDIT_ENABLE, new String[]{String.valueOf(onOff)});
		} catch (ZentarioException e) {
			logger.warn("toggle audit of {}: {}", getKey(), e.toString());
		}
	}

	@Override
	public void replyPermit(ReplyPermitRequest replyPermitRequest) throws ZentarioException {
		if (client instanceof AuditableClient) {
			((AuditableClient) client).replyPermit(replyPermitRequest);
		}
	}

	@Override
	public void setOptions(CloudCacheOptions key, Object value) {
		logger.debug("option {} of {} ignored", key, getKey());
	}

	@Override
	public BufferedImage printScreen(int width, int height) {
		return client.loadScreenShot();
	}

	@Override
	public void userNeedFullScreen(CmdConsumer consumer) {
		try {
			Command full = client.getFullScreenInstruction();
			if (full != null) {
				consumer.addInstruction(full);
			}
		} catch (ZentarioException e) {
			logger.warn("full screen of {}: {}", getKey(), e.toString());
		}
	}

	@Override
	public void recorderFullScreen() {
		if (recorder != null) {
			userNeedFullScreen(recorder);
		}
	}

	@Override
	public List<Command> afterRecorderInitCreated() {
		return new ArrayList<>(client.loadCache());
	}

	@Override
	public void startRender(WebSocketConsumer consumer) {
		userNeedFullScreen(consumer);
	}

	@Override
	public void clientChanged(WebSocketConsumer consumer) {
		userNeedFullScreen(consumer);
	}

	@Override
	public void sendWBEvent(String context, CloudConsumer consumer) {
		for (WebSocketConsumer c : consumers) {
			if (c != consumer) {
				try {
					c.sendWBEvent(context);
				} catch (ZentarioException e) {
					logger.debug("wb event: {}", e.toString());
				}
			}
		}
	}

	@Override
	public void sendTryControl(CloudConsumer consumer) {
		for (WebSocketConsumer c : consumers) {
			if (c.isController() && c != consumer) {
				c.sendTryControl();
			}
		}
	}

	@Override
	public void changeController(int endpointId, boolean fc, int userId) {
		for (WebSocketConsumer c : consumers) {
			c.setController(c.getUserId() == userId);
		}
	}

	@Override
	public boolean isController(CloudConsumer consumer) {
		return consumer.isController();
	}

	@Override
	public WebSocketConsumer findConsumer(int endpointId) {
		for (WebSocketConsumer c : consumers) {
			if (c.getUserId() == endpointId) {
				return c;
			}
		}
		return null;
	}

	@Override
	public void onDesktopVisible(CloudConsumer consumer) {
		consumer.setDesktopVisible(true);
	}

	@Override
	public boolean onImageQualityChanged() {
		for (WebSocketConsumer c : consumers) {
			c.onImageQualityChanged();
		}
		return true;
	}

	@Override
	public void tempHold(int controllerUserId) {
		lastOperation = System.currentTimeMillis();
	}

	@Override
	public void setDeskHold(int dock_timeout, int tick_timeout) {
		deskHoldSeconds = dock_timeout;
	}

	/**
	 * A session is held while it connects, until its first consumer has joined, while consumers,
	 * delegates or a native client (registered) watch it or, with none left, for the hold time the
	 * environment allows.
	 */
	@Override
	public boolean checkDeskHold() {
		if (!joined || !consumers.isEmpty() || !delegateConsumers.isEmpty() || nativeConsumer != null || !running) {
			return true;
		}
		int hold = deskHoldSeconds > 0 ? deskHoldSeconds : env.getSessionHoldSeconds();
		return env.isHoldSession() && System.currentTimeMillis() - lastOperation < hold * 1000L;
	}

	@Override
	public void fireDeskHoldAction() {
		close("session hold timeout");
	}

	@Override
	public void onOperation() {
		lastOperation = System.currentTimeMillis();
	}

	@Override
	public void onDisableShare() {
		for (WebSocketConsumer c : consumers) {
			if (c.getUserId() != getCreator()) {
				disconnect(c);
			}
		}
	}

	@Override
	public void stopRecordNow() {
		if (recorder != null) {
			recorder.disconnect();
			recorder = null;
		}
	}

	@Override
	public void registerNativeConsumer(NativeConsumer consumer) {
		consumer.setRdpEventSender(this);
		for (Command cmd : client.loadCache()) {
			consumer.addInstruction(cmd);
		}
		this.nativeConsumer = consumer;
		client.registerNativeConsumer(consumer);
	}

	/** A native client (jump host, VNC, xrdp) starts the session itself. */
	@Override
	public void tryInitForNativeClient() {
		try {
			init(env.getSessionId());
		} catch (ZentarioException e) {
			logger.info("native session {} failed: {}", getKey(), e.getMessage());
		}
	}

	/** Not connected yet, and its login still asking (ERROR_PENDING), or no error and still within CONNECT_WAIT of the start. */
	private boolean connecting() {
		return !client.isConnected() && (client.getErrorCode() == Client.ERROR_PENDING
				|| !client.isError() && System.currentTimeMillis() - sessionStartTime < CONNECT_WAIT);
	}

	/** Waits until the client has connected: null, else the client's error. */
	@Override
	public String waitForDeviceConnected() {
		while (connecting()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		}
		if (client.isConnected()) {
			return null;
		}
		return client.getErrorMsg() != null ? client.getErrorMsg() : "Connect Timeout";
	}

	@Override
	public NativeConsumer getRegisteredNativeConsumer() {
		return nativeConsumer;
	}

	@Override
	public SessionDisk getSessionDisk() {
		return sessionDisk;
	}

	@Override
	public DeskProtocol getProtocol() {
		return env.getProtocol();
	}

	@Override
	public int getCreator() {
		return env.getCreatorId();
	}

	@Override
	public int getSessionId() {
		return env.getSessionId();
	}

	@Override
	public boolean isDebugSession() {
		return type == CacheType.DEBUG;
	}

	@Override
	public boolean isInited() {
		return inited;
	}

	@Override
	public TransEnvironment getEnv() {
		return env;
	}

	@Override
	public long getSessionStartTime() {
		return sessionStartTime;
	}

	@Override
	public void setSessionStartTime(long startTime) {
		this.sessionStartTime = startTime;
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	@Override
	public boolean isInitiativeClose() {
		return initiativeClose;
	}

	@Override
	public void setInitiativeClose(boolean initiativeClose) {
		this.initiativeClose = initiativeClose;
	}

	@Override
	public boolean isStopped() {
		return stopped;
	}

	@Override
	public String getRecordFilePrefix() {
		return env.getProtocol().value() + "-" + env.getSessionId();
	}

	@Override
	public EventRecorder getDesktopEventRecorder() {
		return eventRecorder;
	}

	@Override
	public Client getClient() {
		return client;
	}

	@Override
	public String getKey() {
		return env.getSessionKey();
	}

	@Override
	public CacheType getType() {
		return type;
	}

	@Override
	public FileTransfer getFileTransfer() {
		return client.getFileTransfer();
	}

	@Override
	public boolean isBuiltMetaOnRecord() {
		return Boolean.TRUE.equals(DesktopHandlerFactory.getPropertyService().getAsBoolean("cmdRecorder.buildMeta"));
	}
}
