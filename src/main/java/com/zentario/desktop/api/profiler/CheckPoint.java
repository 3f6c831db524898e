package com.zentario.desktop.api.profiler;

/**
 * A named point in a command recording, stored as JSON by the check point service. Points sort by
 * command index.
 */
public class CheckPoint implements Comparable<CheckPoint> {
	private int id;
	private String name;
	private long cmdIndex;
	private long cmdTime;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getCmdIndex() {
		return cmdIndex;
	}

	public void setCmdIndex(long cmdIndex) {
		this.cmdIndex = cmdIndex;
	}

	public long getCmdTime() {
		return cmdTime;
	}

	public void setCmdTime(long cmdTime) {
		this.cmdTime = cmdTime;
	}

	@Override
	public int compareTo(CheckPoint o) {
		return Long.compare(cmdIndex, o.cmdIndex);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CheckPoint)) {
			return false;
		}
		CheckPoint cp = (CheckPoint) o;
		return id == cp.id && cmdIndex == cp.cmdIndex && cmdTime == cp.cmdTime
				&& (name == null ? cp.name == null : name.equals(cp.name));
	}

	@Override
	public int hashCode() {
		return Long.hashCode(cmdIndex);
	}
}
