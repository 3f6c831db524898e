/*
 * Slows a worker thread so the share of wall time it spends working stays under a threshold. The
 * caller brackets each unit of work with markWorkStart before it and throttle after it; throttle
 * adds the elapsed time to workNanos and, once more than 100 ms have passed since the last reset,
 * sleeps until the work ratio falls to the threshold, adds a further pause chosen by system CPU
 * load, then restarts the measurement. All state is per instance and has no locking.
 */
package com.zentario.desktop.util;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CpuThrottler {

	private static final Logger logger = LoggerFactory.getLogger(CpuThrottler.class);

	private long startNanos;
	private long windowStartNanos;
	private long workNanos;
	/**
	 * Pause lengths in milliseconds used when system load is above 0.7, 0.8, 0.9 and 0.95, in that
	 * order.
	 */
	private int[] cpuLoadPauseTimes = { 30, 40, 50, 60 };
	private float cpuLoadThreshold = 0.8F;
	private long workStartNanos;

	public CpuThrottler() {
		this.reset();
	}

	public CpuThrottler(float cpuLoadThreshold) {
		this.cpuLoadThreshold = cpuLoadThreshold;
		this.reset();
	}

	public void reset() {
		this.startNanos = System.nanoTime();
		this.windowStartNanos = this.startNanos;
		this.workNanos = 0;
	}

	public void markWorkStart() {
		this.workStartNanos = System.nanoTime();
	}

	public void throttle() {
		long workEndNanos = System.nanoTime();
		this.workNanos += (workEndNanos - this.workStartNanos);
		long ws = workEndNanos - this.windowStartNanos;
		long p = workEndNanos - this.startNanos;
		if (ws > 5000000L && p > 100000000L) {
			waitForLoadDrop();
			pauseForCpuLoad();
			reset();
		}
	}

	private boolean waitForLoadDrop() {
		boolean slept = false;
		while (getCpuLoadRatio() > this.cpuLoadThreshold) {
			// Sleeps just long enough for the ratio to reach the threshold: 90 ms of work over 100
			// ms elapsed at 0.8 gives 90 - 80 = 10 ms; the loop re-checks because time passes
			// between reading the clock and sleeping.
			long pauseNanos = (long) (this.workNanos - this.cpuLoadThreshold * (System.nanoTime() - this.startNanos));
			if (pauseNanos > 0L) {
				slept = true;
				try {
					TimeUnit.NANOSECONDS.sleep(pauseNanos);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return slept;
	}

	/**
	 * Load at or below 0.7, or NaN, matches no branch and leaves the pause at 0.
	 */
	private void pauseForCpuLoad() {
		try {
			int cpuLoadPauseTime = 0;
			double systemCpuLoad = CpuMonitor.getSystemCpuLoad();
			if (systemCpuLoad > 0.95D) {
				cpuLoadPauseTime = this.cpuLoadPauseTimes[3];
			} else if (systemCpuLoad > 0.9D) {
				cpuLoadPauseTime = this.cpuLoadPauseTimes[2];
			} else if (systemCpuLoad > 0.8D) {
				cpuLoadPauseTime = this.cpuLoadPauseTimes[1];
			} else if (systemCpuLoad > 0.7D) {
				cpuLoadPauseTime = this.cpuLoadPauseTimes[0];
			}

			if (cpuLoadPauseTime > 0) {
				logger.debug("systemCpuLoad: {}, pauseTime:{}",
						Double.valueOf(systemCpuLoad), Integer.valueOf(cpuLoadPauseTime));
				try {
					Thread.sleep(cpuLoadPauseTime);
				} catch (InterruptedException ignored) {
					Thread.currentThread().interrupt();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public float getCpuLoadRatio() {
		long currentNanos = System.nanoTime();
		return 1.0F * this.workNanos / (currentNanos - this.startNanos);
	}

	public float getCpuLoadThreshold() {
		return this.cpuLoadThreshold;
	}

	public void setCpuLoadThreshold(float cpuLoadTreshold) {
		this.cpuLoadThreshold = cpuLoadTreshold;
	}

	public int[] getCpuLoadPauseTimes() {
		return this.cpuLoadPauseTimes;
	}

	public void setCpuLoadPauseTimes(int[] cpuLoadPauseTimes) {
		if (cpuLoadPauseTimes.length != 4) {
			throw new IllegalArgumentException("cpuLoadPauseTimes's value must be 4 numbers");
		}
		this.cpuLoadPauseTimes = cpuLoadPauseTimes;
	}

	/**
	 * Parses a comma-separated list such as "30, 40, 50, 60"; a non-number gives
	 * IllegalArgumentException, and a count other than four is rejected by setCpuLoadPauseTimes.
	 */
	public void setCpuLoadPauseTimesFromString(String pauseTimesStr) {
		
		int[] cpuLoadPauseTimes = new int[0];
		try {
			String[] arr = pauseTimesStr.split(",");
			cpuLoadPauseTimes = new int[arr.length];
			for (int i = 0; i < arr.length; i++) {
				int pauseTime = Integer.parseInt(StringUtils2.trim(arr[i]));
				cpuLoadPauseTimes[i] = pauseTime;
			}
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("parse cpu load pause time failed");
		}
		setCpuLoadPauseTimes(cpuLoadPauseTimes);
	}
}
