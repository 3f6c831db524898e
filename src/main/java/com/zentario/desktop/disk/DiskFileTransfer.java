/*
 * Implements FileTransfer by sending FileTransRequest messages of type CODE_38 through a
 * SessionClient and, for every operation that sends a request, blocking on the client's
 * FileTransManager until the matching result is returned. Uploads and downloads between a path and
 * a session-disk file register the caller's JobListener on the request before it is sent and
 * return the job id from the result; that id is what cancel takes. Send failures become a
 * DiskTransException with a network error message, and response failures become operation-specific
 * DiskTransExceptions, except in handleFileOperation, which reports them to the CmdConsumer as an
 * error instruction.
 */
package com.zentario.desktop.disk;

import com.zentario.desktop.util.StringUtils2;
import com.zentario.desktop.cache2.ByteArrayAllocator;
import com.zentario.desktop.command.CmdInstruction;
import com.zentario.desktop.api.client.FileTransfer;
import com.zentario.desktop.api.client.delegate.FileTransRequest;
import com.zentario.desktop.api.client.delegate.FileTransResult;
import com.zentario.desktop.api.client.ssh.disk.DiskOperation;
import com.zentario.desktop.api.consumer.CmdConsumer;
import com.zentario.desktop.api.exception.DiskTransException;
import com.zentario.files.disk.SessionDisk;
import com.zentario.job.JobListener;
import com.google.common.util.concurrent.RateLimiter;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * 文件传输实现，通过客户端发送文件传输请求并处理响应结果
 *
 */
public class DiskFileTransfer implements FileTransfer {

    private final static Logger log = LoggerFactory.getLogger(DiskFileTransfer.class);

    private static int bufferSize = 1024 * 10;

    private final SessionClient client;

    private AtomicBoolean started = new AtomicBoolean(false);

    private RateLimiter rateLimiter = RateLimiter.create(1024 * 100);

    private FileTransManager requestFactory;

    /**
     * Every request from this class uses CODE_38, while AgentSessionDisk uses CODE_39.
     */
    private byte requestType = RequestMessage.CODE_38;

    public DiskFileTransfer(SessionClient client) {
        super();
        this.client = client;
        this.requestFactory = client.getRequestFactory();
    }

    @Override
    public String putFileFromDisk(String dest, SessionDisk srcDisk, String file, JobListener listener)
            throws IOException {
        FileTransRequest request = requestFactory.createRequest(requestType, DiskOperation.PUT_FILE_FROM_DISK);
        request.setPath(dest);
        request.setDiskFile(file);
        // The listener is registered before sendRequest, so it is already attached to the request
        // when the request goes out.
        requestFactory.registerListener(request, listener);
        try {
            client.sendRequest(request);
        } catch (Exception e) {
            log.error("发送putFileFromDisk请求失败: " + e.toString(), e);
            throw new DiskTransException("网络异常");
        }

        // The catch below also catches the DiskTransException thrown on a failed status, so
        // result.msg reaches only the log and the caller gets the generic upload-failure message.
        try {
            FileTransResult result = requestFactory.awaitResult(request).getResult();
            if (!result.status) {
                throw new DiskTransException("上传文件失败: " + result.msg);
            }
            return result.jobId;
        } catch (Exception e) {
            log.error("处理putFileFromDisk响应结果失败", e);
            throw new DiskTransException("上传文件失败");
        }
    }

    @Override
    public String getFileToDisk(String src, SessionDisk destDisk, String file, JobListener listener) throws IOException {
        FileTransRequest request = requestFactory.createRequest(requestType, DiskOperation.GET_FILE_TO_DISK);
        request.setPath(src);
        request.setDiskFile(file);
        requestFactory.registerListener(request, listener);
        try {
            client.sendRequest(request);
        } catch (Exception e) {
            log.error("发送getFileToDisk请求失败: " + e.toString(), e);
            throw new DiskTransException("网络异常");
        }

        // As in putFileFromDisk, a failed status is caught here too and rethrown with the generic
        // download-failure message.
        try {
            FileTransResult result = requestFactory.awaitResult(request).getResult();
            if (!result.status) {
                throw new DiskTransException("下载文件失败: " + result.msg);
            }
            return result.jobId;
        } catch (Exception e) {
            log.error("处理getFileToDisk响应结果失败", e);
            throw new DiskTransException("下载文件失败");
        }
    }

    @Override
    public boolean cancel(String jobId) {

        FileTransRequest request = requestFactory.createRequest(requestType, DiskOperation.CANCEL_FILE_TRANS);
        request.setJobId(jobId);
        try {
            client.sendRequest(request);
        } catch (Exception e) {
            log.error("发送CANCEL_FILE_TRANS请求失败: " + e.toString(), e);
            throw new DiskTransException("网络异常");
        }

        // A failed status is reported as false; exceptions are thrown only when sending or waiting
        // fails.
        try {
            FileTransResult result = requestFactory.awaitResult(request).getResult();
            if (!result.status) {
                return false;
            }
            return true;
        } catch (Exception e) {
            log.error("处理CANCEL_FILE_TRANS响应结果失败", e);
            throw new DiskTransException("取消文件传输操作失败");
        }
    }

    @Override
    public long getFileSize(String file) {
        FileTransRequest request = requestFactory.createRequest(requestType, DiskOperation.FILE_SIZE);

        request.setPath(file);
        try {
            client.sendRequest(request);
        } catch (Exception e) {
            log.error("发送getFileSize请求失败: " + e.toString(), e);
            throw new DiskTransException("网络异常");
        }

        // Unlike AgentSessionDisk.getFileSize, unexpected errors here throw a DiskTransException
        // rather than returning -1.
        try {
            FileTransResult result = requestFactory.awaitResult(request).getResult();
            if (!result.status) {
                log.error("获取文件大小失败, request={}, result={}", request, result);
                throw new DiskTransException("获取文件大小失败");
            }
            return result.fileSize;
        } catch (DiskTransException e) {
            throw e;
        } catch (Exception e) {
            log.error("处理getFileSize响应结果失败", e);
            throw new DiskTransException("获取文件大小失败");
        }
    }

    /**
     * Does nothing; the SessionClient connection is left as it is.
     */
    @Override
    public void disconnect() {

    }

    @Override
    public boolean isUseAble() {
        return client.getProtocolVersion() >= 6;
    }

    /**
     * Unlike AgentSessionDisk, a failed status is caught by the catch below and sent to the
     * consumer as an error instruction rather than thrown. For example, a failed result with an
     * empty msg yields the instruction false, "操作失败：文件操作失败". Only send failures propagate to the
     * caller.
     */
    @Override
    public void handleFileOperation(CmdConsumer consumer, int cmdIndex, String[] params) {
        DiskOperation operation = DiskOperation.operation(params[0]);
        FileTransRequest request = requestFactory.createRequest(this.requestType, operation);
        request.setRequestIndex(cmdIndex);
        request.copyParams(params, 1);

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
            if (!result.status || pendingRequest.getCommand() == null) {
                log.error("文件操作失败, request={}, result={}", request, result);
                // Uses the remote message when present and falls back to the fixed text otherwise.
                throw new DiskTransException(StringUtils2.isEmpty(result.msg) ? "文件操作失败" : result.msg);
            }

            consumer.addInstruction(pendingRequest.getCommand());
        } catch (Exception e) {
            log.error("处理FileTrans请求失败", e);
            CmdInstruction errorCmd = new CmdInstruction(operation.getOp(), cmdIndex);
            errorCmd.writeBoolean(false);
            errorCmd.writeUTF("操作失败：" + e.getMessage());
            consumer.addInstruction(errorCmd);
        } finally {
            ByteArrayAllocator.release(tmp);
        }
    }

}
