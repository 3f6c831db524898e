package com.zentario.job;

/**
 * Runs jobs in the background and reports them to their listeners.
 */
public interface JobService {

	/**
	 * Runs the job after the jobs given before under the same key. The listener (may be null) is
	 * told of its start, progress and result.
	 */
	<T> JobFuture runSequentially(String key, JobSupport<T> job, JobListener listener);

	/**
	 * The job of that id while it is waiting or running, else null.
	 */
	JobFuture getJobFuture(String jobId);
}
