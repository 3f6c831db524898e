package com.zentario.job;

/**
 * How far a job has come: completed out of total (bytes, items, ...).
 */
public class Progress {

	private final long completed;

	private final long total;

	public Progress(long completed, long total) {
		this.completed = completed;
		this.total = total;
	}

	public long getCompleted() {
		return completed;
	}

	public long getTotal() {
		return total;
	}

	@Override
	public String toString() {
		return completed + "/" + total;
	}
}
