/*
 * Tracks file transfer requests by a generated identity and routes incoming command replies to
 * them. createRequest registers a PendingRequest, registerListener can also place it in the
 * listened map, and awaitResult blocks until dispatchResult completes it or 30 seconds pass.
 * Progress replies go to the job listener, while any other reply completes the waiting request
 * with its result and command.
 */
package com.zentario.desktop.disk;

import com.zentario.desktop.command.CommandReply;
import com.zentario.desktop.api.client.delegate.FileTransRequest;
import com.zentario.desktop.api.client.delegate.FileTransResult;
import com.zentario.desktop.api.client.delegate.JobProgress;
import com.zentario.desktop.api.client.ssh.disk.DiskOperation;
import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.exception.DiskTransException;
import com.zentario.job.JobListener;
import com.zentario.job.Progress;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Matches file transfer replies to requests by identity. An entry stays in pendingRequests until
 * its waiter returns. A listened entry stays in listenedRequests until a RESULT progress arrives,
 * or until its waiter returns with no result.
 */
public class FileTransManager {

    private static final Logger logger = LoggerFactory.getLogger(FileTransManager.class);

    private AtomicInteger identitySequence = new AtomicInteger(1);
    private Map<Integer, PendingRequest> pendingRequests = new ConcurrentHashMap<Integer, PendingRequest>();
    private Map<Integer, PendingRequest> listenedRequests = new ConcurrentHashMap<Integer, PendingRequest>();

    public boolean dispatchResult(CommandReply reply) throws IOException {
        FileTransResult result = reply.getResult();
        switch (result.operation) {
            case FILE_TRANS_PROGRESS:
                // Progress for an identity with no listener entry, or with a null listener, is
                // ignored but still reported as handled.
                PendingRequest pr = listenedRequests.get(result.identity);
                if (pr != null) {
                    JobProgress progress = result.jobProgress;
                    JobListener listener = pr.listener;
                    if (listener == null) {
                        logger.info("no job listener found for request");
                        return true;
                    }
                    switch (progress.type) {
                        case STARTED:
                            listener.onStarted(progress.jobId, progress.data);
                            break;
                        case PROGRESS:
                            listener.onProgress(progress.jobId, new Progress(progress.completed, progress.total));
                            break;
                        case RESULT:
                            // 同时移除监听器
                            listener.onResult(progress.jobId, progress.result);
                            // After RESULT, no further progress for this identity reaches the
                            // listener.
                            listenedRequests.remove(result.identity);
                            break;

                    }
                }
                return true;
            default:
                // Returns false when no waiter holds this identity, for example because it already
                // timed out and removed itself.
                PendingRequest request = pendingRequests.get(result.identity);
                if (request != null) {
                    Command command;
                    command = reply.getCommand();
                    if (command != null) {
                        // The reply's index is set on the command before the waiter is released.
                        command.setIndex(reply.getIndex());
                    }
                    request.complete(result, command);
                    return true;
                } else {
                    return false;
                }
        }
    }

    public FileTransRequest createRequest(byte requestType, DiskOperation operation) {
        // Because addAndGet runs on a sequence that starts at 1, the first identity is 2; the
        // sequence wraps after Integer.MAX_VALUE.
        int identity = identitySequence.addAndGet(1);
        FileTransRequest request = new FileTransRequest(requestType, identity, operation);
        // The PendingRequest keeps this map so that await can remove its own entry.
        pendingRequests.put(request.getIdentity(), new PendingRequest(request, pendingRequests));
        return request;
    }

    /**
     * Must follow createRequest for the same request. The wait removes the pending entry, so
     * registerListener has to run before this returns.
     */
    public PendingRequest awaitResult(FileTransRequest request) throws InterruptedException {
        PendingRequest pendingRequest = pendingRequests.get(request.getIdentity());
        try {
            pendingRequest.await();
        } finally {
            // On timeout the listener entry is dropped as well; with a result, it stays until a
            // RESULT progress arrives.
            if (pendingRequest.getResult() == null) {
                listenedRequests.remove(request.getIdentity());
            }
        }
        return pendingRequest;
    }

    /**
     * For requests that are never awaited, since otherwise only await removes the entry.
     */
    public void removeRequest(FileTransRequest request) {
        pendingRequests.remove(request.getIdentity());
    }

    public void registerListener(FileTransRequest request, JobListener listener) {
        PendingRequest pendingRequest = pendingRequests.get(request.getIdentity());
        // Needs the pending entry from createRequest to still be present.
        pendingRequest.listener = listener;
        listenedRequests.put(request.getIdentity(), pendingRequest);
    }

    public static class PendingRequest {
        private CountDownLatch done = new CountDownLatch(1);
        private int identity;
        private final Map<Integer, PendingRequest> pending;
        private FileTransRequest request;
        private FileTransResult result;
        private Command command;
        private JobListener listener;

        public PendingRequest(FileTransRequest request, Map<Integer, PendingRequest> pending) {
            this.request = request;
            this.identity = request.getIdentity();
            this.pending = pending;
        }

        public void complete(FileTransResult result, Command command) throws IOException {
            // result and command are set before countDown, so a waiter released by the latch reads
            // them.
            this.result = result;
            this.command = command;
            done.countDown();
        }

        public void await() throws InterruptedException {
            // Whether the latch opened is ignored and the result decides instead. The entry is
            // removed unless the wait is interrupted, and a missing result raises
            // DiskTransException, which must be unchecked because only InterruptedException is
            // declared.
            done.await(30, TimeUnit.SECONDS);
            // 移除请求
            pending.remove(identity);
            if (result == null) {
                throw new DiskTransException("请求超时: " + request);
            }
        }

        public FileTransResult getResult() {
            return result;
        }

        public Command getCommand() {
            return command;
        }
    }

}
