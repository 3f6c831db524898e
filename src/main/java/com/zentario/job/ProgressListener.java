package com.zentario.job;

/**
 * Told how far a job has come.
 */
public interface ProgressListener {

	void onProgress(long completed, long total);
}
