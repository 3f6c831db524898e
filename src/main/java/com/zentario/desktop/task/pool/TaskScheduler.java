package com.zentario.desktop.task.pool;

import com.zentario.desktop.api.service.JobPoolingService;
import com.zentario.desktop.task.NamedThreadFactory;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The process-wide job pool. Jobs run on a DualPoolExecutorService; delayed jobs are timed by a
 * small scheduler and then handed to the same pool. The worker and timer threads are daemons.
 */
public class TaskScheduler implements JobPoolingService {
    private static final TaskScheduler INSTANCE = new TaskScheduler();

    private final ExecutorService executor;
    private final ScheduledExecutorService timer;

    private TaskScheduler() {
        executor = new DualPoolExecutorService(8, 512, 10000, 60, TimeUnit.SECONDS,
                daemon(new NamedThreadFactory("zentario-job")), new ThreadPoolExecutor.AbortPolicy());
        timer = new ScheduledThreadPoolExecutor(1, daemon(new NamedThreadFactory("zentario-timer")));
    }

    private static ThreadFactory daemon(ThreadFactory factory) {
        return r -> {
            Thread t = factory.newThread(r);
            t.setDaemon(true);
            return t;
        };
    }

    public static TaskScheduler getInstance() {
        return INSTANCE;
    }

    public static JobPoolingService getScheduler() {
        return INSTANCE;
    }

    public static JobPoolingService getPool() {
        return INSTANCE;
    }

    public static JobPoolingService getJobPoolingService() {
        return INSTANCE;
    }

    public static ExecutorService getExecutor() {
        return INSTANCE.executor;
    }

    @Override
    public void execute(Runnable task) {
        executor.execute(task);
    }

    @Override
    public void execute(String name, Runnable task) {
        executor.execute(named(name, task));
    }

    @Override
    public Future<?> submit(Runnable task) {
        return executor.submit(task);
    }

    @Override
    public <T> Future<T> submit(Callable<T> task) {
        return executor.submit(task);
    }

    @Override
    public <T> Future<T> submit(String name, Callable<T> task) {
        return executor.submit(() -> {
            Thread thread = Thread.currentThread();
            String oldName = thread.getName();
            thread.setName(name);
            try {
                return task.call();
            } finally {
                thread.setName(oldName);
            }
        });
    }

    @Override
    public ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit) {
        return timer.schedule(() -> executor.execute(task), delay, unit);
    }

    private static Runnable named(String name, Runnable task) {
        return () -> {
            Thread thread = Thread.currentThread();
            String oldName = thread.getName();
            thread.setName(name);
            try {
                task.run();
            } finally {
                thread.setName(oldName);
            }
        };
    }
}
