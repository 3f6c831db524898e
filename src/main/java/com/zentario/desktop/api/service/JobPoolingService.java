package com.zentario.desktop.api.service;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Shared pool for background jobs. The named variants run the job under that thread name.
 */
public interface JobPoolingService {
    void execute(Runnable task);

    void execute(String name, Runnable task);

    Future<?> submit(Runnable task);

    <T> Future<T> submit(Callable<T> task);

    <T> Future<T> submit(String name, Callable<T> task);

    ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit);
}
