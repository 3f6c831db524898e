/*
 * Stand-in written for this project from its callers: the vendor's concurrency library
 * (com.cloubility.util.concurrent) is not served by any registry. This is a small working
 * scheduler with only the members the project calls.
 */
package com.cloubility.util.concurrent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A RichTimeScheduler over a cached thread pool, with one timer thread that hands due tasks to
 * the pool.
 */
public class MixTimeScheduler implements RichTimeScheduler {

	private static final Logger log = LoggerFactory.getLogger(MixTimeScheduler.class);

	private final ExecutorService pool;

	private final ScheduledExecutorService timer;

	/**
	 * Waiting tasks per sequential key; a key is present while one of its tasks runs.
	 */
	private final Map<String, Queue<Runnable>> sequences = new HashMap<String, Queue<Runnable>>();

	private MixTimeScheduler(final String name) {
		final AtomicInteger counter = new AtomicInteger();
		this.pool = Executors.newCachedThreadPool(r -> new Thread(r, name + "-" + counter.incrementAndGet()));
		this.timer = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, name + "-timer");
			t.setDaemon(true);
			return t;
		});
	}

	/**
	 * A scheduler whose threads are named after name; threads are made as tasks need them.
	 */
	public static RichTimeScheduler newCachedThreadPool(String name) {
		return new MixTimeScheduler(name);
	}

	@Override
	public void execute(Runnable task) {
		pool.execute(guard(null, task));
	}

	@Override
	public void execute(String name, Runnable task) {
		pool.execute(guard(name, task));
	}

	@Override
	public void executeSequentially(final String key, final Runnable task) {
		synchronized (sequences) {
			Queue<Runnable> queue = sequences.get(key);
			if (queue != null) {
				queue.add(task);
				return;
			}
			sequences.put(key, new ArrayDeque<Runnable>());
		}
		pool.execute(sequence(key, task));
	}

	@Override
	public void schedule(final String name, final Runnable task, long delayMs) {
		timer.schedule(() -> execute(name, task), delayMs, TimeUnit.MILLISECONDS);
	}

	private Runnable sequence(final String key, final Runnable task) {
		return () -> {
			guard(key, task).run();
			Runnable next;
			synchronized (sequences) {
				next = sequences.get(key).poll();
				if (next == null) {
					sequences.remove(key);
				}
			}
			if (next != null) {
				pool.execute(sequence(key, next));
			}
		};
	}

	/**
	 * Names the thread after the task while it runs, and logs what the task throws.
	 */
	private static Runnable guard(final String name, final Runnable task) {
		return () -> {
			Thread thread = Thread.currentThread();
			String oldName = thread.getName();
			if (name != null) {
				thread.setName(oldName + "=>" + name);
			}
			try {
				task.run();
			} catch (Throwable e) {
				log.error("error running task {}", name != null ? name : task, e);
			} finally {
				thread.setName(oldName);
			}
		};
	}
}
