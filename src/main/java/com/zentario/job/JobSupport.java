package com.zentario.job;

/**
 * Base of a job run by a JobService. onRun does the work and reports progress; a long job checks
 * isCancelled between steps.
 */
public abstract class JobSupport<T> {

	private volatile boolean cancelled;

	protected abstract T onRun(ProgressListener progressListener) throws Exception;

	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Marks the job cancelled; with interrupt, also calls onInterrupt so a blocked job can stop.
	 */
	void cancel(boolean interrupt) {
		cancelled = true;
		if (interrupt) {
			onInterrupt();
		}
	}

	/**
	 * Called when the job is cancelled with interrupt; stops blocking work (closes streams, ...).
	 */
	protected void onInterrupt() {
	}
}
