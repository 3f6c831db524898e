package com.zentario.gateway.proxy;

import com.soldazo.aws.AwsS3CFSService;
import com.soldazo.blob.AzureBlobCFSService;
import com.soldazo.cos.CosCFSService;
import com.soldazo.minio.MinioCosCFSService;
import com.soldazo.oss.OssCFSService;
import com.zentario.cloudstorage.CloudStorageFactory;
import com.zentario.common.gateway.fs.FsActionRequest;
import com.zentario.common.util.JsonUtil;
import com.zentario.desktop.api.DesktopServiceFactory;
import com.zentario.desktop.api.cache.CloudCache;
import com.zentario.desktop.api.cache.NativeConsumerRegistrar;
import com.zentario.desktop.api.client.ssh.AuthMethod;
import com.zentario.desktop.api.client.ssh.CheckPermitResult;
import com.zentario.desktop.api.client.ssh.Permit;
import com.zentario.desktop.api.constant.DesktopType;
import com.zentario.desktop.api.consumer.CloudConsumer;
import com.zentario.desktop.api.consumer.RecordListener;
import com.zentario.desktop.api.consumer.WebSocketConsumer;
import com.zentario.desktop.api.disk.CFSService;
import com.zentario.desktop.api.event.script.ExecuteEvent;
import com.zentario.desktop.api.handlers.AbstractDesktopHandler;
import com.zentario.desktop.api.sshd.auth.ApproveResult;
import com.zentario.desktop.api.vo.DeskFileHisEvent;
import com.zentario.desktop.api.vo.HeartBeatResult;
import com.zentario.desktop.api.vo.TransEnvironment;
import com.zentario.desktop.xrdp.session.ResponseChecker;
import com.zentario.files.disk.SessionDisk;
import com.zentario.files.oss.OSSService;
import com.zentario.job.JobListener;
import com.zentario.stunnel.Endpoint;
import com.zentario.stunnel.EndpointAddress;
import com.zentario.stunnel.packet.Packet;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The desktop service's host side in the proxy gateway: every question (logins, sessions,
 * two-factor codes, approvals, command permits, file history) is a request to the management
 * server over the STunnel, and session events are reported there the same way. Recordings are
 * written under a local folder; cloud session disks use the storage the server names.
 */
public class ProxyDesktopHandler extends AbstractDesktopHandler {

	private static final Logger log = LoggerFactory.getLogger(ProxyDesktopHandler.class);
	private static final long TIMEOUT = 10000L;

	private final Supplier<Endpoint> endpoint;
	private final File recordDir;

	public ProxyDesktopHandler(Supplier<Endpoint> endpoint, File recordDir) {
		this.endpoint = endpoint;
		this.recordDir = recordDir;
	}

	/**
	 * The server's answer to a request, a refusal too, with its "success" flag as a Boolean as
	 * ResponseChecker reads it.
	 */
	private Map<String, Object> answer(String path, Map<String, ?> params) {
		Endpoint ep = endpoint.get();
		if (ep == null) {
			throw new IllegalStateException("not connected to the server");
		}
		Packet reply = ep.fire(EndpointAddress.SERVER, Packet.createRequest(path, params), TIMEOUT);
		Map<String, Object> m = new HashMap<>(reply.dict().getMap());
		m.put("success", reply.isSuccess());
		return m;
	}

	/**
	 * The server's answer to a request; a refusal becomes a RuntimeException with its message.
	 */
	private Map<String, Object> call(String path, Map<String, ?> params) {
		Map<String, Object> m = answer(path, params);
		if (!ResponseChecker.isSuccess(m)) {
			throw new RuntimeException((String) m.get("msg"));
		}
		return m;
	}

	/** Reports an event; a failure is only logged. */
	private void report(String path, Map<String, ?> params) {
		try {
			call(path, params);
		} catch (RuntimeException e) {
			log.warn("report {} failed: {}", path, e.getMessage());
		}
	}

	private static Map<String, Object> params(Object... keyValues) {
		Map<String, Object> m = new HashMap<>();
		for (int i = 0; i < keyValues.length; i += 2) {
			m.put((String) keyValues[i], keyValues[i + 1]);
		}
		return m;
	}

	private <T> T callFor(Class<T> type, String path, Map<String, ?> params) {
		return JsonUtil.fromJsonMap(call(path, params), type);
	}

	@Override
	public Map<String, Object> authIdentity(String userName, String password, Map options) {
		return answer("/proxy/authIdentity", params("userName", userName, "password", password, "options", options));
	}

	@Override
	public Map<String, Object> authIdentity(AuthMethod method, String seed, String second, Map meta) {
		return answer("/proxy/authIdentity", params("method", String.valueOf(method), "seed", seed, "second", second, "options", meta));
	}

	/**
	 * A native client's session ("env"); the session of a desktop (not an scp or exec) is loaded
	 * here, for the listener finds it by id (findNativeConsumerRegistrar).
	 */
	@Override
	public Map<String, Object> createSession(DesktopType type, String token, Map options) {
		Map<String, Object> m = answer("/proxy/createSession", params("type", String.valueOf(type), "token", token, "options", options));
		if (ResponseChecker.isSuccess(m) && type != DesktopType.SCP) {
			DesktopServiceFactory.getDeskCacheService().loadCache(JsonUtil.fromJson((String) m.get("env"), TransEnvironment.class));
		}
		return m;
	}

	@Override
	public Map<String, Object> fetchTransitEnv(DesktopType type, String token) {
		return answer("/proxy/fetchTransitEnv", params("type", String.valueOf(type), "token", token));
	}

	/** The text the two-factor window shows: none when the server accepts, else its refusal. */
	private String refusal(String path, Map<String, ?> params) {
		Map<String, Object> m = answer(path, params);
		return ResponseChecker.isSuccess(m) ? (String) m.get("msg") : String.valueOf(m.get("msg"));
	}

	@Override
	public String checkTFACode(Map params) {
		return refusal("/proxy/tfa/check", params);
	}

	@Override
	public String sendTFACode(Map params) {
		return refusal("/proxy/tfa/send", params);
	}

	@Override
	public ApproveResult sendHostApprove(String hostId, String reason, String kind) {
		return callFor(ApproveResult.class, "/proxy/approve/send", params("hostId", hostId, "reason", reason, "kind", kind));
	}

	@Override
	public ApproveResult finishApproveByCode(String hostId, Integer workflowId, String code) {
		return callFor(ApproveResult.class, "/proxy/approve/finish", params("hostId", hostId, "workflowId", workflowId, "code", code));
	}

	@Override
	public ApproveResult checkApproveStatus(String hostId, Integer workflowId) {
		return callFor(ApproveResult.class, "/proxy/approve/status", params("hostId", hostId, "workflowId", workflowId));
	}

	@Override
	public void cancelApprove(String hostId, Integer workflowId) {
		report("/proxy/approve/cancel", params("hostId", hostId, "workflowId", workflowId));
	}

	@Override
	public Permit applyCmdPermit(int userId, String cmd, int provider, int approver) {
		Map<String, Object> m = answer("/proxy/permit/apply", params("userId", userId, "cmd", cmd, "provider", provider, "approver", approver));
		return ResponseChecker.isSuccess(m) ? JsonUtil.fromJsonMap(m, Permit.class) : null;
	}

	@Override
	public boolean canUserRun(int userId, int deviceId, String cmd) {
		return Boolean.TRUE.equals(answer("/proxy/permit/canRun", params("userId", userId, "deviceId", deviceId, "cmd", cmd)).get("allowed"));
	}

	@Override
	public CheckPermitResult checkCmdPermitCode(int userId, String code) {
		return JsonUtil.fromJsonMap(answer("/proxy/permit/check", params("userId", userId, "code", code)), CheckPermitResult.class);
	}

	@Override
	public void cancelApply(int id) {
		report("/proxy/permit/cancel", params("id", id));
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<String> triggerFileHis(int sessionId, List<DeskFileHisEvent> fileOpers) {
		Object ids = answer("/proxy/fileHis", params("sessionId", sessionId, "events", JsonUtil.toJson(fileOpers))).get("ids");
		return ids instanceof List ? (List<String>) ids : Collections.emptyList();
	}

	@Override
	public boolean checkRoleFunction(int roleId, int funcId, String deviceType) {
		return Boolean.TRUE.equals(call("/proxy/roleFunction", params("roleId", roleId, "funcId", funcId, "deviceType", deviceType)).get("allowed"));
	}

	@Override
	public Map getProviderVncConnectionInfo(int extraDataId, boolean writable) {
		return call("/proxy/providerVnc", params("extraDataId", extraDataId, "writable", writable));
	}

	@Override
	public void requestSshKeyboardInteractive(int sessionId, Map headers) {
		report("/proxy/session/keyboardInteractive", params("sessionId", sessionId, "headers", headers));
	}

	@Override
	public void onDeviceConnected(CloudCache cache) {
		report("/proxy/session/connected", params("sessionId", cache.getSessionId()));
	}

	@Override
	public void onSessionClosed(CloudCache cache, String sessionData) {
		report("/proxy/session/closed", params("sessionId", cache.getSessionId(), "msg", sessionData));
	}

	@Override
	public void onReloadApp(CloudCache cache) {
		report("/proxy/session/reloadApp", params("sessionId", cache.getSessionId()));
	}

	@Override
	public void reportShellStatus(ExecuteEvent event) {
		report("/proxy/session/shellStatus", JsonUtil.convertAsMap(event));
	}

	@Override
	public void onConsumerOpen(CloudCache cache, WebSocketConsumer consumer) {
		report("/proxy/session/consumerOpen", params("sessionId", cache.getSessionId(), "userId", consumer.getUserId()));
	}

	@Override
	public void onConsumerClosed(CloudCache cache, WebSocketConsumer consumer) {
		report("/proxy/session/consumerClosed", params("sessionId", cache.getSessionId(), "userId", consumer.getUserId()));
	}

	@Override
	public void onConsumerTimeout(int sessionId, int sessionType) {
		report("/proxy/session/consumerTimeout", params("sessionId", sessionId, "sessionType", sessionType));
	}

	/**
	 * Reports a live session; the server's answer (HeartBeatResult: its status, the disk quotas)
	 * goes to the session registry.
	 */
	@Override
	public void sessionHeartBeat(int id) {
		try {
			Map<String, Object> m = call("/proxy/session/heartbeat", params("sessionId", id));
			DesktopServiceFactory.getDeskCacheService().handleHeartbeatResult(JsonUtil.fromJsonMap(m, HeartBeatResult.class));
		} catch (RuntimeException e) {
			log.warn("heartbeat of session {} failed: {}", id, e.getMessage());
		}
	}

	@Override
	public void notifyCapacityChanged() {
		report("/proxy/capacity", params("sessions", DesktopServiceFactory.getDeskCacheService().getSize()));
	}

	@Override
	public NativeConsumerRegistrar findNativeConsumerRegistrar(int sessionId) {
		return DesktopServiceFactory.getDeskCacheService().getCacheBySessionId(sessionId);
	}

	/**
	 * Recordings go to the record folder as &lt;session&gt;-&lt;start&gt;.cmddata and .cmdmeta;
	 * the server hears of each one when it ends.
	 */
	@Override
	public RecordListener getRecordListener() {
		return new RecordListener() {
			@Override
			public RecordParams onCreate(CloudCache cache) {
				RecordParams p = new RecordParams();
				p.sessionId = cache.getSessionId();
				p.startTime = System.currentTimeMillis();
				p.protocol = cache.getProtocol();
				String base = new File(recordDir, p.sessionId + "-" + p.startTime).getAbsolutePath();
				p.recordFile = base + ".cmddata";
				p.metaFile = base + ".cmdmeta";
				recordDir.mkdirs();
				return p;
			}

			@Override
			public void onClose(CloudCache cache, RecordParams p) {
				report("/proxy/session/recorded", params("sessionId", p.sessionId, "recordFile", p.recordFile, "metaFile", p.metaFile));
			}
		};
	}

	@Override
	public boolean isSTunnelConnected() {
		return endpoint.get() != null;
	}

	@Override
	public boolean isSaaS() {
		return false;
	}

	@Override
	public boolean runInGateway() {
		return true;
	}

	@Override
	public OSSService getOSSService(String path) {
		return null;
	}

	@Override
	public JobListener createFileJobListener(String jobType, CloudConsumer customize) {
		return null;
	}

	/**
	 * The storage of a cloud session disk: the server names the endpoint (FsActionRequest's map
	 * form) of the disk's base path and the role session to sign in with.
	 */
	private Map<String, Object> storage(SessionDisk.DiskType type, Map<SessionDisk.DiskParam, Object> params) {
		return call("/proxy/storageEndpoint", params("type", String.valueOf(type), "basePath", params.get(SessionDisk.DiskParam.BASE_PATH)));
	}

	private static CloudStorageFactory factory(Map<String, Object> storage) {
		return new CloudStorageFactory(FsActionRequest.getStorageEndpoint(storage));
	}

	@Override
	protected CFSService createMinioCFSService(Map<SessionDisk.DiskParam, Object> params) {
		Map<String, Object> s = storage(SessionDisk.DiskType.MINIO, params);
		return new MinioCosCFSService(factory(s), (String) s.get("stsRoleSession"), 0, null);
	}

	@Override
	protected CFSService createAwsS3CFSService(Map<SessionDisk.DiskParam, Object> params) {
		Map<String, Object> s = storage(SessionDisk.DiskType.S3, params);
		return new AwsS3CFSService(factory(s), (String) s.get("stsRoleSession"), 0, null);
	}

	@Override
	protected CFSService createAzureBlobCFSService(Map<SessionDisk.DiskParam, Object> params) {
		Map<String, Object> s = storage(SessionDisk.DiskType.BLOB, params);
		return new AzureBlobCFSService(factory(s), (String) s.get("stsRoleSession"), 0, null);
	}

	@Override
	protected CFSService createOssCFSService(Map<SessionDisk.DiskParam, Object> params) {
		Map<String, Object> s = storage(SessionDisk.DiskType.OSS, params);
		return new OssCFSService(factory(s), (String) s.get("stsRoleSession"), 0, null);
	}

	@Override
	protected CFSService createCosCFSService(Map<SessionDisk.DiskParam, Object> params) {
		Map<String, Object> s = storage(SessionDisk.DiskType.COS, params);
		return new CosCFSService(factory(s), (String) s.get("stsRoleSession"), 0, null);
	}
}
