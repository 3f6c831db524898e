/*
 * A SessionDisk that forwards its operations over a SessionClient to the remote side as
 * FileTransRequest messages, all tagged with request type CODE_39. Requests are built by the
 * client's FileTransManager and sent with sendRequest; for operations that need a reply, the
 * calling thread blocks in awaitResult until the matching result arrives. Disk quotas are kept in
 * a local concurrent map holding the values last sent, and quota reads are answered from this map
 * without a round trip. The disk reports itself usable only when the client's protocol version is
 * 6 or higher.
 */
package com.zentario.desktop.disk;

import com.zentario.desktop.cache2.ByteArrayAllocator;
import com.zentario.desktop.command.CmdInstruction;
import com.zentario.desktop.api.client.delegate.FileTransRequest;
import com.zentario.desktop.api.client.delegate.FileTransResult;
import com.zentario.desktop.api.client.ssh.disk.DiskOperation;
import com.zentario.desktop.api.consumer.CmdConsumer;
import com.zentario.desktop.api.disk.CFSService;
import com.zentario.desktop.api.exception.DiskTransException;
import com.zentario.files.disk.SessionDisk;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 客户端代理会话磁盘
 *
 */
public class AgentSessionDisk implements SessionDisk {

    private final static Logger log = LoggerFactory.getLogger(AgentSessionDisk.class);

    private SessionClient client;

    /**
     * Supplied by the caller; only BASE_PATH is read here.
     */
    private final Map<DiskParam, Object> params;

    private FileTransManager requestFactory;

    private byte operationCode = RequestMessage.CODE_39;

    /**
     * A ConcurrentHashMap rejects null values, so calling setDiskQuota with a null String throws
     * NullPointerException at the put.
     */
    private Map<DiskQuota, String> quotas = new ConcurrentHashMap<DiskQuota, String>();

    public AgentSessionDisk(SessionClient client, Map<SessionDisk.DiskParam, Object> params) {

        this.client = client;
        this.params = params;
        this.requestFactory = client.getRequestFactory();
    }

    @Override
    public DiskType getType() {
        return DiskType.Agent;
    }

    @Override
    public String getBasePath() {
        return (String) params.get(DiskParam.BASE_PATH);
    }

    @Override
    public void setDiskQuota(SessionDisk.DiskQuota quota, String maxSize) {
        // When the client is disconnected the call does nothing: no request is sent and the cache
        // is unchanged.
        if (!client.isConnected()) {
            return;
        }

        // Skips the round trip when the value is unchanged; for example, if "1024" is cached and
        // maxSize is "1024", the method returns without sending.
        String oldValues = getDiskQuota(quota);
        if (oldValues != null && oldValues.equals(maxSize)) {
            return;
        }

        // The cache is updated before the send and restored to its previous state if the send
        // fails.
        quotas.put(quota, maxSize);

        // No awaitResult follows this request; the quota change is sent without waiting for a
        // reply.
        FileTransRequest request = requestFactory.createRequest(operationCode, DiskOperation.SET_DISK_QUOTA);
        request.setDiskQuota(quota, maxSize);
        try {
            client.sendRequest(request);
        } catch (Exception e) {
            log.error("发送SET_DISK_QUOTA请求失败: " + e.toString(), e);
            // Rolls the cache back: the key is removed if it was absent before, otherwise the old
            // value is put back.
            if (oldValues == null) {
                quotas.remove(quota);
            } else {
                quotas.put(quota, oldValues);
            }
            throw new DiskTransException("网络异常");
        }
        // Removing the request from the factory after a successful send means no pending entry is
        // left for a reply that is never awaited.
        requestFactory.removeRequest(request);

    }

    @Override
    public void setDiskQuota(DiskQuota quota, Long maxSize) {
        // For a null Long, String.valueOf(Object) produces the text "null", which is then cached
        // and sent like any other value.
        setDiskQuota(quota, String.valueOf(maxSize));
    }

    @Override
    public void setDiskQuotaMap(Map<DiskQuota, String> quotas) {
        // Entries are sent one at a time, so if one send fails the exception stops the loop and
        // the entries already sent stay applied.
        for (Map.Entry<DiskQuota, String> entry : quotas.entrySet()) {
            setDiskQuota(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public String getDiskQuota(DiskQuota quota) {
        return quotas.get(quota);
    }

    @Override
    public Long getDiskQuotaAsLong(DiskQuota quota) {
        // Throws NumberFormatException when the quota was never set (parseLong(null)) or when the
        // cached text is not a number, such as "null".
        return Long.parseLong(getDiskQuota(quota));
    }

    /**
     * The quota cache is not cleared when the session closes.
     */
    @Override
    public void onSessionClosed() {

    }

    @Override
    public void handleFileOperation(CmdConsumer consumer, int cmdIndex, String[] params) {
        // params[0] names the operation; the rest, from index 1, become the request's parameters.
        // cmdIndex links the eventual reply to the command.
        DiskOperation operation = DiskOperation.operation(params[0]);
        FileTransRequest request = requestFactory.createRequest(this.operationCode, operation);
        request.copyParams(params, 1);
        request.setRequestIndex(cmdIndex);

        try {
            client.sendRequest(request);
        } catch (Exception e) {
            log.error("send file operation failed: " + e.toString(), e);
            throw new DiskTransException("网络异常");
        }

        byte[] tmp = ByteArrayAllocator.get(1024);
        try {
            FileTransManager.PendingRequest pendingRequest = requestFactory.awaitResult(request);
            FileTransResult result = pendingRequest.getResult();
            // A failed status or a reply without a command becomes a DiskTransException, which the
            // next catch rethrows to the caller instead of turning it into an error instruction.
            if (!result.status || pendingRequest.getCommand() == null) {
                log.error("文件操作失败, request={}, result={}", request, result);
                throw new DiskTransException("文件操作失败");
            }

            consumer.addInstruction(pendingRequest.getCommand());
        } catch (DiskTransException e) {
            throw e;
        } catch (Throwable e) {
            log.error("处理FileTrans请求失败", e);
            // Any other failure is reported to the consumer as an instruction with the same op and
            // index, carrying false followed by the error text.
            CmdInstruction errorCmd = new CmdInstruction(operation.getOp(), cmdIndex);
            errorCmd.writeBoolean(false);
            errorCmd.writeUTF("操作失败：" + e.getMessage());
            consumer.addInstruction(errorCmd);
        } finally {
            ByteArrayAllocator.release(tmp);
        }
    }

    @Override
    public long getFileSize(String file) throws IOException {
        FileTransRequest request = requestFactory.createRequest(this.operationCode, DiskOperation.FILE_SIZE);
        request.setPath(file);
        try {
            client.sendRequest(request);
        } catch (Exception e) {
            log.error("发送getFileSize请求失败: " + e.toString(), e);
            throw new DiskTransException("网络异常");
        }

        try {
            FileTransResult result = requestFactory.awaitResult(request).getResult();
            if (!result.status) {
                log.error("获取文件大小失败, request={}, result={}", request, result);
                throw new DiskTransException("获取文件大小失败");
            }
            return result.fileSize;
        } catch (DiskTransException e) {
            throw e;
        } catch (Throwable e) {
            log.error("处理getFileSize响应结果失败", e);
            // Unexpected errors while waiting yield -1, while a failed status throws; callers must
            // handle both outcomes.
            return -1;
        }
    }

    @Override
    public boolean isUseAble() {
        // Protocol versions below 6 mark this disk as unusable.
        return client.getProtocolVersion() >= 6;
    }

    @Override
    public CFSService getCFSService() {
        // This disk type provides no CFS service; callers must not request one.
        throw new UnsupportedOperationException("不支持此操作");
    }
}
