package com.zentario.job;

/**
 * A job handed to a JobService, known by its id.
 */
public class JobFuture {

	private final String jobId;

	private final JobSupport<?> job;

	private volatile boolean done;

	private volatile Thread runner;

	JobFuture(String jobId, JobSupport<?> job) {
		this.jobId = jobId;
		this.job = job;
	}

	public String getJobId() {
		return jobId;
	}

	/**
	 * Cancels the job; with mayInterruptIfRunning a running job is interrupted. False when the job
	 * had already finished.
	 */
	public synchronized boolean cancel(boolean mayInterruptIfRunning) {
		if (done) {
			return false;
		}
		job.cancel(mayInterruptIfRunning);
		Thread t = runner;
		if (mayInterruptIfRunning && t != null) {
			t.interrupt();
		}
		return true;
	}

	boolean isCancelled() {
		return job.isCancelled();
	}

	void setRunner(Thread runner) {
		this.runner = runner;
	}

	synchronized void setDone() {
		this.done = true;
		this.runner = null;
	}
}
