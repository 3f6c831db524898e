package com.zentario.desktop.disk;

import com.zentario.desktop.api.DesktopServiceFactory;
import com.zentario.desktop.api.cache.CloudCache;
import com.zentario.desktop.api.client.Client;
import com.zentario.desktop.api.client.DesktopClientChannel;
import com.zentario.desktop.api.client.DesktopClientHost;
import com.zentario.desktop.api.client.DesktopClientHostFactory;
import com.zentario.desktop.api.client.FileTransfer;
import com.zentario.desktop.api.client.KeyEvent;
import com.zentario.desktop.api.client.NativeKeyboardEvent;
import com.zentario.desktop.api.client.PointerEvent;
import com.zentario.desktop.api.client.RDPKeyEvent;
import com.zentario.desktop.api.client.delegate.FileTransRequest;
import com.zentario.desktop.api.client.delegate.FileTransResult;
import com.zentario.desktop.api.client.delegate.JobProgress;
import com.zentario.desktop.api.client.ssh.disk.DiskOperation;
import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.CommandType;
import com.zentario.desktop.api.consumer.NativeConsumer;
import com.zentario.desktop.api.disk.FileOperator;
import com.zentario.desktop.api.exception.DiskTransException;
import com.zentario.desktop.api.vo.TransEnvironment;
import com.zentario.desktop.command.CommandReply;
import com.zentario.desktop.consumer2.DesktopConsumer2;
import com.zentario.desktop.core.client.BitmapCacheProvider;
import com.zentario.desktop.io.DataWriter;
import com.zentario.desktop.io.ExpandableByteBuffer;
import com.zentario.desktop.util.JsonUtils;
import com.zentario.files.disk.SessionDisk;
import com.zentario.job.JobListener;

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
 * frames of a type byte and a 3-byte length. File requests (38 on the session's file transfer, 39
 * on its session disk) run through a FileTransDispatcher and are answered as CommandReply.
 */
public class DefaultDesktopClientHost implements DesktopClientHost, FileTransHandler {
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
	private final FileTransDispatcher fileTrans = new FileTransDispatcher(this);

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
			if (cache != null) {
				cache.addConsumer(consumer);
			}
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
		} else if (request.getAttribute(RequestMessage.FILE_TRANS_REQUEST_KEY) != null) {
			fileTrans.enqueue(request);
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
		if (cache != null) {
			cache.close(message);
		}
		channel.close();
		DesktopClientHostFactory.close(this);
	}

	/** The dispatcher hands session-disk requests (39) here. */
	@Override
	public void cancelRequest(FileTransRequest request) {
		runFileRequest(request);
	}

	/** The dispatcher hands file transfer requests (38) here. */
	@Override
	public void finishRequest(FileTransRequest request) {
		runFileRequest(request);
	}

	@Override
	public void rejectRequest(FileTransRequest request) {
		FileTransResult result = result(request.getOperation(), request.getIdentity());
		result.fail("too many list requests");
		answer(result, null);
	}

	private static FileTransResult result(DiskOperation operation, int identity) {
		FileTransResult result = new FileTransResult();
		result.operation = operation;
		result.identity = identity;
		return result;
	}

	/**
	 * Runs a file request on the session: put, get and cancel on its file transfer, the quota on
	 * its session disk, the size and the disk operations on the one the request type names. A disk
	 * operation is answered with the command its operator replies (some reply from a pool task).
	 */
	private void runFileRequest(FileTransRequest request) {
		FileTransResult result = result(request.getOperation(), request.getIdentity());
		FileTransfer transfer = cache.getFileTransfer();
		SessionDisk disk = cache.getSessionDisk();
		FileOperator operator = request.getRequestType() == RequestMessage.CODE_39 ? disk : transfer;
		try {
			if (operator == null) {
				throw new DiskTransException("no file transfer in this session");
			}
			switch (request.getOperation()) {
			case FILE_SIZE:
				result.fileSize = operator.getFileSize(request.getPath());
				break;
			case CANCEL_FILE_TRANS:
				result.status = transfer.cancel(request.getJobId());
				answer(result, null);
				return;
			case PUT_FILE_FROM_DISK:
				result.jobId = transfer.putFileFromDisk(request.getPath(), disk, request.getDiskFile(), progress(request));
				break;
			case GET_FILE_TO_DISK:
				result.jobId = transfer.getFileToDisk(request.getPath(), disk, request.getDiskFile(), progress(request));
				break;
			case SET_DISK_QUOTA:
				disk.setDiskQuotaMap(request.getDiskQuotaMap());
				break;
			default:
				String[] params = request.getParams() == null ? new String[0] : request.getParams();
				String[] args = new String[params.length + 1];
				args[0] = request.getOperation().getOp();
				System.arraycopy(params, 0, args, 1, params.length);
				operator.handleFileOperation(command -> {
					result.success();
					answer(result, command);
				}, request.getRequestIndex(), args);
				return;
			}
			result.success();
		} catch (Exception e) {
			log.error("file request {} failed", request, e);
			result.fail(e.getMessage());
		}
		answer(result, null);
	}

	/** Reports a job's progress to the client as FILE_TRANS_PROGRESS results of the request. */
	private JobListener progress(FileTransRequest request) {
		return JobProgress.listener(p -> {
			FileTransResult result = result(DiskOperation.FILE_TRANS_PROGRESS, request.getIdentity());
			result.jobProgress = p;
			result.success();
			answer(result, null);
		});
	}

	/** Sends a result (and the command replied, if any) in the layout CommandReply reads. */
	private void answer(FileTransResult result, Command command) {
		try {
			ExpandableByteBuffer buf = new ExpandableByteBuffer();
			DataWriter out = new DataWriter(buf);
			out.writeShort(CommandType.FILE_TRANS_RESULT.getId());
			out.writeByte(0);
			out.writeUTF(JsonUtils.toJsonValue(result));
			int len = command == null ? 0 : command.getDataLen();
			out.writeInt(len);
			if (len > 0) {
				out.write(command.getDataBuffer(), 0, len);
			}
			sendMessage(new CommandReply(buf.toByteArray(), buf.size()));
			flushResponse(false);
		} catch (IOException e) {
			log.error("answer file request {} failed", result.identity, e);
		}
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
