package com.zentario.job;

/**
 * Passes progress on to another listener at most once per interval; the final progress
 * (completed reaching total) is always passed on.
 */
public class IntervalProgressListener implements ProgressListener {

	private final ProgressListener delegate;

	private final long intervalMs;

	private long lastTime = 0;

	public IntervalProgressListener(ProgressListener delegate, long intervalMs) {
		this.delegate = delegate;
		this.intervalMs = intervalMs;
	}

	@Override
	public synchronized void onProgress(long completed, long total) {
		long now = System.currentTimeMillis();
		if (completed >= total || now - lastTime >= intervalMs) {
			lastTime = now;
			if (delegate != null) {
				delegate.onProgress(completed, total);
			}
		}
	}
}
