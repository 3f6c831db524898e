package com.zentario.desktop.task.pool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentario.desktop.api.service.JobPoolingService;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TaskSchedulerTest {

    @Test
    void runsNamedSubmittedAndDelayedJobs() throws Exception {
        JobPoolingService pool = TaskScheduler.getJobPoolingService();
        CompletableFuture<String> name = new CompletableFuture<>();
        pool.execute("job-name", () -> name.complete(Thread.currentThread().getName()));
        assertEquals("job-name", name.get(5, TimeUnit.SECONDS));
        assertEquals("named", pool.submit("named", () -> Thread.currentThread().getName()).get(5, TimeUnit.SECONDS));

        long start = System.nanoTime();
        CompletableFuture<Long> delayed = new CompletableFuture<>();
        TaskScheduler.getScheduler().schedule(() -> delayed.complete(System.nanoTime()), 200, TimeUnit.MILLISECONDS);
        assertTrue(TimeUnit.NANOSECONDS.toMillis(delayed.get(5, TimeUnit.SECONDS) - start) >= 200);
        assertEquals(3, TaskScheduler.getExecutor().submit(() -> 3).get(5, TimeUnit.SECONDS));
    }
}
