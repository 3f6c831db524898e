/*
 * Hands AppendData items one at a time, in offer order, to a MessageOperation on a pooled thread.
 * offer queues an item and starts a drain task unless one is running. The drain frees each item's
 * length after handling it and wakes offerers blocked on the size limit; stop and clean wake them
 * too.
 */
package com.soldazo.oss;

import com.zentario.common.util.StringUtil;
import com.zentario.desktop.api.DesktopServiceFactory;
import com.zentario.desktop.api.service.JobPoolingService;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class AppendDataWorker {

    protected JobPoolingService jobPoolingService = DesktopServiceFactory.getJobPoolingService();

    private AtomicBoolean isScanning = new AtomicBoolean(false);

    private Queue<AppendData> works = new ConcurrentLinkedQueue<>();

    private MessageOperation messageOperation;

    private String name;

    /**
     * Soft cap of 512 KiB of queued data. queueDataLen changes only while the works lock is held.
     */
    private int maxQueueDataLen = 512 * 1024;
    private int queueDataLen = 0;

    private boolean stopped;

    public AppendDataWorker(String name, MessageOperation messageOperation) {
        this.messageOperation = messageOperation;
        this.name = name;
    }

    public void offer(AppendData data) {
        // Waits only while the queued data is over the cap and more than one item is queued, so
        // one large item never blocks the next offer. For example, two items totalling 600 KiB
        // make a third offer wait. An interrupt just rechecks the condition, and stop makes offer
        // return without queuing.
        synchronized (works) {
            // wait while the queued data exceeds the limit, unless stopped
            while (queueDataLen > maxQueueDataLen && works.size() > 1) {
                try {
                    works.wait();
                } catch (InterruptedException e) {
                }
                if (stopped)
                    return;
            }
            works.offer(data);
            queueDataLen += data.getLength();
        }
        doScan();
    }


    private void doScan() {
        // The flag allows at most one drain task at a time, which keeps items handled in order.
        if (!isScanning.compareAndSet(false, true))
            return;
        jobPoolingService.execute(new Runnable() {
            @Override
            public void run() {
                String oldName = Thread.currentThread().getName();
                try {
                    if (!StringUtil.isEmpty(name)) {
                        Thread.currentThread().setName(name);
                    }
                    while (!works.isEmpty()) {
                        AppendData data = works.poll();
                        if (data != null) {
                            messageOperation.handleMessage(data);
                            synchronized (works) {
                                queueDataLen = queueDataLen - data.getLength();
                                works.notifyAll();
                            }
                        }
                    }
                } finally {
                    // Rechecking the queue after clearing the flag picks up items that were
                    // offered while the flag was still set.
                    isScanning.set(false);
                    if (!works.isEmpty()) {
                        doScan();
                    }
                    Thread.currentThread().setName(oldName);
                }

            }
        });
    }

    public void stop() {
        synchronized (works) {
            stopped = true;
            works.notifyAll();
        }
    }

    /**
     * Discards every queued item whatever its path and subtracts their lengths. An item already
     * being handled is not affected.
     */
    public void clean(String path) {
        synchronized (works) {
            AppendData data;
            while ((data = works.poll()) != null) {
                queueDataLen = queueDataLen - data.getLength();
            }
            works.notifyAll();
        }
    }

    public interface MessageOperation {
        void handleMessage(AppendData data);
    }

}
