/*
 * Bounds the backlog of a thread pool that hands work straight to threads instead of queuing it.
 * execute wraps each task in a RetryTask and queues it on a single-thread queue pool. That one
 * thread keeps offering the task to the worker pool until a worker takes it. Tasks therefore reach
 * workers in submission order and at most queueSize wait; any overflow goes to the rejection
 * handler. The submit and invoke methods build FutureTasks and go through execute. Shutdown starts
 * at the queue pool and reaches the worker pool from its terminated hook.
 */
package com.zentario.desktop.task.pool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class DualPoolExecutorService implements ExecutorService
{
    private final static RejectedExecutionHandler abortPolicy = new ThreadPoolExecutor.AbortPolicy();
    private final static ThreadFactory threadFactory = Executors.defaultThreadFactory();
    private final ThreadPoolExecutor workerPool, queuePool;
    /**
     * The task that the queue thread is retrying right now; shutdownNow reads it so that task is
     * reported too. One field is enough because the queue pool has one thread.
     */
    private volatile Runnable currentTask = null;
    
    public DualPoolExecutorService(int corePoolSize, int maximumPoolSize, int queueSize, long keepAliveTime, TimeUnit unit)
    {
        this(corePoolSize,maximumPoolSize,queueSize,keepAliveTime,unit,threadFactory,abortPolicy);
    }

    /**
     * The worker pool uses a SynchronousQueue and its own AbortPolicy, so a busy pool throws and
     * RetryTask can retry. The supplied handler applies only when the backlog is full. queueSize
     * must be at least 2, since LinkedBlockingQueue needs a capacity of 1 or more.
     */
    public DualPoolExecutorService(int corePoolSize, int maximumPoolSize, int queueSize, long keepAliveTime, TimeUnit unit,
            ThreadFactory threadFactory, RejectedExecutionHandler handler)
    {
        //Here, we are creating the two internal thread pools
        workerPool = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, unit, new SynchronousQueue<Runnable>(), threadFactory,new ThreadPoolExecutor.AbortPolicy());
        // Capacity is queueSize - 1 because the task being retried also counts: with queueSize 5,
        // four wait in the queue and one is being offered.
        queuePool = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(queueSize-1), handler) {
            // shutdown stops only the queue pool, so queued tasks keep reaching workers until it
            // has drained.
            @Override
            protected void terminated() {
                // The worker pool stops once the queue pool has terminated.
                DualPoolExecutorService.this.workerPool.shutdown();
            }
        };
    }

    @Override
    public void execute(Runnable r)
    {
        //We are submitting the task to the queue threadpool. We don't have a
        // direct interface to the pool with a SynchronousQueue, so we are
        // wrapping the task in one that retries until the worker pool accepts it.
        queuePool.execute(new RetryTask(workerPool,r));
    }

    @Override
    public <T> Future<T> submit(Callable<T> task)
    {
        // A FutureTask is itself Runnable, so it takes the same execute path and the caller gets
        // it back as the Future.
        RunnableFuture<T> ftask = newTaskFor(task);
        execute(ftask);
        return ftask;
    }

    @Override
    public <T> Future<T> submit(Runnable task, T result)
    {
        RunnableFuture<T> ftask = newTaskFor(task, result);
        execute(ftask);
        return ftask;
    }

    @Override
    public Future<?> submit(Runnable task)
    {
        RunnableFuture<Object> ftask = newTaskFor(task, null);
        execute(ftask);
        return ftask;
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException
    {
        if (tasks == null) throw new NullPointerException();
        List<Future> futures = new ArrayList<>(tasks.size());
        boolean done = false;
        try  {
       	    for (Callable<T> t : tasks) {
		        RunnableFuture<T> f = newTaskFor(t);
		        futures.add(f);
        	    execute(f);
       	    }
            for (Future<T> f : futures) {
                if (!f.isDone()) {
                    try {
                        // Tasks are awaited in order; their failures and cancellations stay in the
                        // futures for the caller to read.
                        f.get();
                    } catch (CancellationException cancelled) {
                    } catch (ExecutionException ignore) {
                    }
                }
            }
            done = true;
            return (List)futures;
        } finally {
            // done stays false if execute is rejected or get is interrupted, and then every future
            // is cancelled with interruption.
            if (!done){
                for (Future<T> f : futures)
                    f.cancel(true);
            }
        }
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException
    {
        if (tasks == null || unit == null)  throw new NullPointerException();
        long nanos = unit.toNanos(timeout);
        List<Future> futures = new ArrayList<>(tasks.size());
        boolean done = false;
        try {
            for (Callable<T> t : tasks) {
                // All futures are created before the deadline is set, so wrapping them is not
                // charged to the timeout.
                futures.add(newTaskFor(t));                
            }
            final long deadline = System.nanoTime() + nanos;
            final int size = futures.size();
            // Interleave time checks and calls to execute in case
            // executor doesn't have any/much parallelism.
            for (int i = 0; i < size; i++) {
                execute((Runnable)futures.get(i));
                nanos = deadline - System.nanoTime();
                // Once the deadline passes, the remaining tasks are never executed; done stays
                // false, so finally cancels every future.
                if (nanos <= 0L)
                    return (List)futures;
            }
            for (Future<T> f : futures) {
                if (!f.isDone()) {
                    if (nanos <= 0L)
                        return (List)futures;
                    try {
                        f.get(nanos, TimeUnit.NANOSECONDS);
                    } catch (CancellationException cancelled) {
                    } catch (ExecutionException ignore) {
                    } catch (TimeoutException toe) {
                        // A timeout on one future ends the wait for all of them, and finally
                        // cancels those still pending.
                        return (List)futures;
                    }
                    nanos = deadline - System.nanoTime();
                }
            }
            done = true;
            return (List)futures;
        } finally {
            if (!done){
                for (Future<T> f : futures)
                    f.cancel(true);
            }
        }
    }

    /**
     * Backs both invokeAny forms: returns the first normally completed result. Tasks start one at
     * a time, and another starts only when a poll finds none finished, so a fast first task can
     * keep the rest from starting.
     */
    private <T> T invokeAnyTimed(Collection<? extends Callable<T>> tasks,
                                    boolean timed,
                                    long nanos)
            throws InterruptedException, ExecutionException, TimeoutException {
        if (tasks == null)
            throw new NullPointerException();
        int ntasks = tasks.size();
        if (ntasks == 0)
            throw new IllegalArgumentException();
        List<Future<T>> futures= new ArrayList<Future<T>>(ntasks);
        ExecutorCompletionService<T> ecs =
                new ExecutorCompletionService<T>(this);
        try {
            ExecutionException ee = null;
            final long deadline = timed ? System.nanoTime() + nanos : 0L;
            Iterator<? extends Callable<T>> it = tasks.iterator();

            // Start one task for sure; the rest incrementally
            futures.add(ecs.submit(it.next()));
            --ntasks;
            int active = 1;

            // With three tasks where the first fails at once, the poll returns it, active drops to
            // 0 and its exception is kept. The next poll submits task two, and so on until one
            // returns or all fail and the last failure is thrown.
            for (;;) {
                Future<T> f = ecs.poll();
                if (f == null) {
                    if (ntasks > 0) {
                        --ntasks;
                        futures.add(ecs.submit(it.next()));
                        ++active;
                    }
                    else if (active == 0)
                        break;
                    else if (timed) {
                        f = ecs.poll(nanos, TimeUnit.NANOSECONDS);
                        if (f == null)
                            throw new TimeoutException();
                        nanos = deadline - System.nanoTime();
                    }
                    else
                        f = ecs.take();
                }
                if (f != null) {
                    --active;
                    try {
                        return f.get();
                    } catch (ExecutionException eex) {
                        ee = eex;
                    } catch (RuntimeException rex) {
                        ee = new ExecutionException(rex);
                    }
                }
            }

            if (ee == null)
                ee = new ExecutionException(null);
            throw ee;

        } finally {
            // The returned task is cancelled too, but cancelling a completed FutureTask has no
            // effect.
            for (Future<T> f : futures)
                f.cancel(true);
        }
    }


    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks) throws InterruptedException, ExecutionException
    {
        try  {
            return invokeAnyTimed(tasks, false, 0);
        } catch (TimeoutException cannotHappen) {
            assert false;
            return null;
        }
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException
    {
        return invokeAnyTimed(tasks, true, unit.toNanos(timeout));
    }

    @Override
    public void shutdown()
    {
        queuePool.shutdown();
    }

    @Override
    public List<Runnable> shutdownNow()
    {
    	// Interrupts workers, then the queue thread. The list holds the RetryTask wrappers that
    	// never ran, with the task being retried placed first, unwrapped.
    	workerPool.shutdownNow();
    	List ret = queuePool.shutdownNow();
    	if (currentTask != null) ret.add(0,currentTask);
        return ret;
    }

    @Override
    public boolean isShutdown()
    {
        return queuePool.isShutdown();
    }

    @Override
    public boolean isTerminated()
    {
        // Reflects both pools.
        return queuePool.isTerminated() && workerPool.isTerminated();
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException
    {
    	// The timeout is split 90/10: with 10 seconds the worker pool gets 9 and the queue pool 1.
    	// If the worker pool does not finish in time, the queue pool is not awaited.
    	long nanos = unit.toNanos(timeout);
    	return workerPool.awaitTermination((long)(nanos*0.9), TimeUnit.NANOSECONDS) && 
    			queuePool.awaitTermination((long)(nanos*0.1), TimeUnit.NANOSECONDS);
    }

    private <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
        return new FutureTask<>(runnable,value);
    }
    
    private <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
        return new FutureTask<>(callable);
    }

    /** Returns the approximate maximum number of threads that have ever simultaneously been in the pool. */
    public int getLargestPoolSize() {
        return workerPool.getLargestPoolSize();
    }

    /** Returns the approximate total number of tasks that have been scheduled for execution. */
    public long getTaskCount() {
        // Counted on the queue pool, so it includes tasks still waiting to reach a worker.
        return queuePool.getTaskCount();
    }

    /** Returns the current number of threads in the pool. */
    public int getPoolSize() {
        return workerPool.getPoolSize();
    }

    /** Returns the maximum allowed number of threads. */
    public int getMaximumPoolSize() {
        return workerPool.getMaximumPoolSize();
    }

    /** Returns the number of tasks that are waiting for execution. */
    public int getQueuedCount() {
        int count = queuePool.getQueue().size();
        // An active queue thread is holding one task that it is retrying, so that task is counted
        // as waiting.
        if (queuePool.getActiveCount()>0)
            count++;
        return count;
    }

    /* Returns the number of active tasks */
    public int getActiveCount() {
        return workerPool.getActiveCount();
    }

    /** Returns the approximate total number of tasks that have completed execution.*/
    public long getCompletedTaskCount() {
        return workerPool.getCompletedTaskCount();
    }

    /**  Returns the thread keep-alive time, which is the amount of time which threads in
     * excess of the core pool size may remain idle before being terminated. */
    public long getKeepAliveTime(TimeUnit unit) {
        return workerPool.getKeepAliveTime(unit);
    }

    /**
     * Runs on the queue pool's single thread and blocks it until the worker pool takes the task,
     * which holds back the rest of the backlog.
     */
    private class RetryTask implements Runnable
    {
        private Runnable task = null;
        private ThreadPoolExecutor pool = null;
        public RetryTask(ThreadPoolExecutor pool, Runnable task)
        {
            this.pool = pool;
            this.task = task;
        }

        public void run()
        {
        	currentTask = task;
            while (true)
            {
                // Retries about every 50 ms, followed by a yield. There is no retry limit, so a
                // saturated worker pool keeps this task and the whole backlog waiting.
                if (trySubmit())
                {
                	currentTask = null;
                    return;
                }
                
                try
                {
                    synchronized (this)
                    {
                        wait(50);
                    }
                    Thread.yield();
                } catch (InterruptedException e)
                {
                    // An interrupt, as from shutdownNow, ends the retry without handing the task
                    // over; currentTask stays set so shutdownNow can report it.
                    e.printStackTrace();
                    return;
                }
            }
        }

        private boolean trySubmit()
        {
            boolean hasTask;
            int tries = 0;
            try
            {
                // A ThreadPoolExecutor with a SynchronousQueue rejects when no idle worker takes
                // the task and the pool is already at its maximum size.
                pool.execute(task);
                hasTask = true;
            }
            catch (RejectedExecutionException e)
            {
                hasTask = false;
            }
            return hasTask;
        }
    }
}
