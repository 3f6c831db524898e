package com.zentario.common.util;

/**
 * A local IP with a port range (start and end inclusive; equal for a single port).
 */
public class IpPortRange {

	private String ip;

	private int start;

	private int end;

	public IpPortRange() {
	}

	public IpPortRange(String ip, int start, int end) {
		this.ip = ip;
		this.start = start;
		this.end = end;
	}

	public String getIp() {
		return ip;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	@Override
	public String toString() {
		return ip + ":" + (start == end ? String.valueOf(start) : start + "-" + end);
	}
}
