/*
 * Stand-in written for this project from its callers: the vendor's concurrency library
 * (com.cloubility.util.concurrent) is not served by any registry. This is a small working
 * scheduler with only the members the project calls.
 */
package com.cloubility.util.concurrent;

import java.util.concurrent.Executor;

/**
 * An executor whose tasks carry names, that runs the tasks of one key one after another, and that
 * runs tasks after a delay.
 */
public interface RichTimeScheduler extends Executor {

	/**
	 * Runs the task in a pool thread that bears the name while it runs.
	 */
	void execute(String name, Runnable task);

	/**
	 * Runs the task after every task given before under the same key has finished; tasks of
	 * different keys run in parallel.
	 */
	void executeSequentially(String key, Runnable task);

	/**
	 * Runs the named task once, delayMs milliseconds from now.
	 */
	void schedule(String name, Runnable task, long delayMs);
}
