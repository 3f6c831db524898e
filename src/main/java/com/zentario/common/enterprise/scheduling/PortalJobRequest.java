/*
 * Base for portal job requests, holding a job key and a schedule type; subclasses pass their type
 * to a constructor.
 */
package com.zentario.common.enterprise.scheduling;

public abstract class PortalJobRequest {

	private PortalJobKey key;

	private PortalJobScheduleType scheduleType;

	public PortalJobScheduleType getScheduleType() {
		return scheduleType;
	}

	public PortalJobKey getKey() {
		return key;
	}

	public void setKey(PortalJobKey key) {
		this.key = key;
	}

	/**
	 * Lets the schedule type change after construction, overriding what a subclass constructor
	 * set.
	 */
	public void setScheduleType(PortalJobScheduleType scheduleType) {
		this.scheduleType = scheduleType;
	}

	public PortalJobRequest(PortalJobKey key, PortalJobScheduleType scheduleType) {
		this.key = key;
		this.scheduleType = scheduleType;
	}

	/**
	 * Leaves key null; callers set it afterwards with setKey.
	 */
	public PortalJobRequest(PortalJobScheduleType scheduleType) {
		this.scheduleType = scheduleType;
	}
}
