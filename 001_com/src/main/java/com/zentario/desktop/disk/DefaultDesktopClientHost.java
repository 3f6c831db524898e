package com.zentario.desktop.disk;

import com.zentario.desktop.api.DesktopServiceFactory;
import com.zentario.desktop.api.cache.CloudCache;
import com.zentario.desktop.api.client.Client;
import com.zentario.desktop.api.client.DesktopClientChannel;
import com.zentario.desktop.api.client.DesktopClientHost;
import com.zentario.desktop.api.client.DesktopClientHostFactory;
import com.zentario.desktop.api.client.KeyEvent;
import com.zentario.desktop.api.client.NativeKeyboardEvent;
import com.zentario.desktop.api.client.PointerEvent;
import com.zentario.desktop.api.client.RDPKeyEvent;
import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.consumer.NativeConsumer;
import com.zentario.desktop.api.vo.TransEnvironment;
import com.zentario.desktop.consumer2.DesktopConsumer2;
import com.zentario.desktop.core.client.BitmapCacheProvider;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Host side of a desktop delegate: reads the requests of DesktopRequestCodec from the delegate,
 * opens the session its TransEnvironment names, passes input on to it and writes commands back as
 * frames of a type byte and a 3-byte length.
 */
public class DefaultDesktopClientHost implements DesktopClientHost {
	private static final Logger log = LoggerFactory.getLogger(DefaultDesktopClientHost.class);
	private static final AtomicInteger indexCounter = new AtomicInteger(0);

	private final DesktopClientChannel channel;
	private final InetAddress remoteAddr;
	private final int localPort;
	private final int index = indexCounter.incrementAndGet();
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
	private volatile boolean stopped;
	private TransEnvironment env;
	private CloudCache cache;
	private DesktopConsumer2 consumer;
	private NativeConsumer nativeConsumer;

	public DefaultDesktopClientHost(DesktopClientChannel channel, InetAddress remoteAddr, int localPort) {
		this.channel = channel;
		this.remoteAddr = remoteAddr;
		this.localPort = localPort;
	}

	@Override
	public void handleRequestFragment(InputStream instream) {
		try {
			while (!stopped && instream.available() > 0) {
				handle(DesktopRequestCodec.readRequest(instream));
			}
		} catch (EOFException e) {
			close("connection closed");
		} catch (Exception e) {
			log.error("desktop delegate request failed, clientIndex={}", index, e);
			close(e.getMessage());
		}
	}

	private void handle(RequestMessage request) throws Exception {
		Object value;
		if ((value = request.getAttribute(RequestMessage.TRANS_ENVIRONMENT_KEY)) != null) {
			env = (TransEnvironment) value;
			cache = DesktopServiceFactory.getDeskCacheService().loadCache(env);
			consumer = new DesktopConsumer2(env, this);
		} else if (cache == null) {
			log.warn("request {} before the session, ignored", request.getRequestType());
		} else if ((value = request.getAttribute(RequestMessage.RDP_KEY_EVENT_KEY)) != null) {
			cache.sendRdpKeyEvent((RDPKeyEvent) value);
		} else if ((value = request.getAttribute(RequestMessage.RDP_SCAN_CODE_EVENT_KEY)) != null) {
			cache.sendNativeKeyboard((NativeKeyboardEvent) value);
		} else if ((value = request.getAttribute(RequestMessage.VNC_KEY_EVENT_KEY)) != null) {
			cache.send((KeyEvent) value);
		} else if ((value = request.getAttribute(RequestMessage.POINTER_EVENT_KEY)) != null) {
			cache.send((PointerEvent) value);
		} else if ((value = request.getAttribute(RequestMessage.CLIPBOARD_KEY)) != null) {
			cache.setClipboard((String) value);
		} else if (request.getAttribute(RequestMessage.BUFFER_SIZE_KEY) != null && consumer != null) {
			consumer.requestFrame(0, request.getLongAttribute(RequestMessage.FETCH_TIME_KEY),
					request.getIntAttribute(RequestMessage.BUFFER_SIZE_KEY));
		}
	}

	@Override
	public synchronized boolean sendMessage(Command instruction) throws IOException {
		if (stopped) {
			return false;
		}
		int len = instruction.getDataLen();
		pending.write(instruction.getType().getId());
		pending.write(len >>> 16);
		pending.write(len >>> 8);
		pending.write(len);
		pending.write(instruction.getDataBuffer(), 0, len);
		return true;
	}

	@Override
	public synchronized int flushResponse(boolean waitIOThread) {
		int size = pending.size();
		if (size > 0 && !stopped) {
			channel.write(pending.toByteArray(), 0, size);
		}
		pending.reset();
		return size;
	}

	@Override
	public void close(String message) {
		if (stopped) {
			return;
		}
		stopped = true;
		log.info("desktop delegate {} from {}:{} closed: {}", index, remoteAddr, localPort, message);
		if (consumer != null) {
			consumer.disconnect();
		}
		channel.close();
		DesktopClientHostFactory.close(this);
	}

	@Override
	public boolean isStopped() {
		return stopped;
	}

	@Override
	public String getRecordFilePrefix() {
		return "delegate-" + index;
	}

	@Override
	public BitmapCacheProvider getBitmapCacheResolver() {
		return null;
	}

	@Override
	public int getClientHostIndex() {
		return index;
	}

	@Override
	public Integer getSessionId() {
		return cache == null ? null : cache.getSessionId();
	}

	@Override
	public void registerNativeConsumer(NativeConsumer consumer) {
		this.nativeConsumer = consumer;
	}

	@Override
	public NativeConsumer getRegisteredNativeConsumer() {
		return nativeConsumer;
	}

	@Override
	public Client getClient() {
		return cache == null ? null : cache.getClient();
	}

	@Override
	public TransEnvironment getEnv() {
		return env;
	}
}
