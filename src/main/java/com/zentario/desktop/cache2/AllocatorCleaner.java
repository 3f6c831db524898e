package com.zentario.desktop.cache2;

import com.zentario.desktop.util.MemoryUsage;

/**
 * 定时清理各对象池的后台线程
 */
public class AllocatorCleaner {
    /**
     * 内存阈值
     **/
    private static long gcThreshold = 100 * 1024 * 1024;
    /**
     * 清理的间隔
     **/
    protected static long cleanInterval = 30000;
    private static Thread cleanerThread;
    private static boolean running;

    public static void start() {
        // Checked again under the lock in startThread. running becomes true only inside the new
        // thread, so cleanerThread guards the gap.
        if (!running && cleanerThread == null) {
            startThread();
        }
    }

    private static synchronized void startThread() {
        if (!running && cleanerThread == null) {
            cleanerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    threadRun();
                }
            });
            // Daemon, so the cleaner never keeps the JVM alive.
            cleanerThread.setDaemon(true);
            cleanerThread.start();
        }
    }

    public static void stop() {
        // The loop ends after its current sleep, up to cleanInterval later, then clears
        // cleanerThread so start() can launch it again.
        running = false;
    }

    private static void runLoop() {
        running = true;
        String name = Thread.currentThread().getName();
        Thread.currentThread().setName("AllocatorCleaner");
        while (running) {
            cleanAll();
            try {
                Thread.sleep(cleanInterval);
            } catch (InterruptedException e) {
                // Ignore
            }
        }
        cleanerThread = null;
        running = false;
        Thread.currentThread().setName(name);
    }

    private static void cleanAll() {
        ByteArrayAllocator.cleanup();
        IntArrayPool.clear();
        BufferedImageAllocator.cleanup();
        CloudPaletteAllocator.cleanup();
        CommandSliceAllocator.cleanup();
        // gcThreshold defaults to 100 MB. A GC is requested only when free memory falls below it.
        if (MemoryUsage.freeMemory() < gcThreshold) {
            System.gc();
        }
    }

    public static long getGcThreshold() {
        return gcThreshold;
    }

    public static void setGcThreshold(long gcThreshold) {
        AllocatorCleaner.gcThreshold = gcThreshold;
    }

    public static long getCleanInterval() {
        return cleanInterval;
    }

    public static void setCleanInterval(long cleanInterval) {
        AllocatorCleaner.cleanInterval = cleanInterval;
    }

    static void threadRun() {
        runLoop();
    }
}
