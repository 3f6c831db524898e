/*
 * Queues decoded file transfer requests and handles them one at a time on the TaskScheduler,
 * calling the handler to cancel a type 39 request or finish a type 38 one. Listing requests are
 * capped: enqueue counts them in under the object's lock, processRequest counts them out when
 * dequeued, and any request over the cap is rejected. The draining flag lets at most one drain
 * task run at a time.
 */
package com.zentario.desktop.disk;

import com.zentario.desktop.api.client.delegate.FileTransRequest;
import com.zentario.desktop.api.client.ssh.disk.DiskOperation;
import com.zentario.desktop.task.pool.TaskScheduler;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileTransDispatcher {

    private static final Logger logger = LoggerFactory.getLogger(FileTransDispatcher.class);

    /**
     * Limit on listing requests that are queued but not yet processed; with three outstanding, a
     * fourth is rejected.
     */
    private static final int MAX_LIST_REQUESTS = 3;

    private Queue<RequestMessage> pendingQueue = new ConcurrentLinkedQueue<RequestMessage>();
    private volatile int activeListCount = 0;
    private AtomicBoolean draining = new AtomicBoolean(false);
    private FileTransHandler handler;

    public FileTransDispatcher(FileTransHandler handler) {
        this.handler = handler;
    }

    public void enqueue(RequestMessage request) {
        // Expects a request decoded by readFileTransRequest, which stores the FileTransRequest
        // under this key.
        FileTransRequest r = (FileTransRequest) request.getAttribute("file_trans_request");
        if (r.getOperation() == DiskOperation.LS) {
            synchronized (this) {
                if (activeListCount >= MAX_LIST_REQUESTS) {
                    // A rejected request is never queued and never counted.
                    handler.rejectRequest(r);
                    return;
                } else {
                    activeListCount++;
                }
            }
        }
        pendingQueue.offer(request);
        scheduleDrain();
    }

    private void processRequest(RequestMessage rm) {
        if (rm == null) {
            return;
        }

        FileTransRequest r = (FileTransRequest) rm.getAttribute("file_trans_request");
        if (r.getOperation() == DiskOperation.LS) {
            synchronized (this) {
                // The count drops when the request is dequeued, before the handler runs, so the
                // slot frees even if the handler throws.
                activeListCount--;
            }
        }
        // 执行请求
        switch (rm.getRequestType()) {
            case 39:
                handler.cancelRequest(r);
                break;
            case 38:
                handler.finishRequest(r);
                break;
            // Other request types are consumed and dropped without calling the handler.
            default:
                break;
        }
    }



    private void scheduleDrain() {
        // Only the caller that flips the flag from false to true submits a task; other callers
        // rely on the running task to pick up their request.
        if (this.draining.compareAndSet(false, true)) {
            try {
                TaskScheduler.getInstance().submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            while (pendingQueue.size() > 0) {
                                processRequest(pendingQueue.poll());
                            }
                        } catch (Throwable t) {
                            logger.error("处理文件操作任务失败", t);
                        } finally {
                            // Clearing the flag and then rechecking the queue catches requests
                            // offered after the loop saw it empty, whose own scheduleDrain found
                            // the flag still set.
                            draining.set(false);
                            if (!pendingQueue.isEmpty()) {
                                scheduleDrain();
                            }
                        }
                    }
                });
            } catch (Throwable t) {
                // The flag is cleared so a later enqueue can try again; requests already queued
                // wait until then.
                draining.set(false);
                logger.error("无法提交任务", t);
            }
        }
    }

}
