/*
 * Holds the sequence and timing of one frame request; startTime defaults to construction time, and
 * endTime stays 0 until markEnded records the current millisecond.
 */
package com.zentario.desktop.consumer2;

/**
 * 一次请求返回数据的相关信息
 *
 */
public class FrameStats {
	private final long sequence;
	private final long startTime;
	private long endTime;
	private long waitTime;
	public FrameStats(long sequence) {
		this.sequence = sequence;
		startTime = System.currentTimeMillis();
	}
	/**
	 * Takes a caller-supplied start time; waitTime is set only here.
	 */
	public FrameStats(long sequence, long startTime, long waitTime) {
		this.sequence = sequence;
		this.startTime = startTime;
		this.waitTime = waitTime;
	}
	public void markEnded(){
		endTime = System.currentTimeMillis();
	}
	public long getSequence() {
		return sequence;
	}
	public long getStartTime() {
		return startTime;
	}
	public long getEndTime() {
		return endTime;
	}
	public long getWaitTime() {
		return waitTime;
	}
}
