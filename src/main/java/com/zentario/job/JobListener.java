package com.zentario.job;

/**
 * Told of a job's start, progress and outcome.
 */
public interface JobListener {

	void onStarted(String jobId, Object data);

	void onProgress(String jobId, Progress progress);

	void onResult(String jobId, Result result);
}
