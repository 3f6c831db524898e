/*
 * Public-field holder describing a portal job by type, key, interval, unit, delete flag and
 * first-time string.
 */
package com.zentario.common.enterprise;

import com.zentario.common.enums.PortalJobType;
import com.zentario.openapi.vo.IntervalUnit;

public class PortalJobTransfer {
	public PortalJobTransfer() {
	}

	/**
	 * Sets only type and key; interval, unit and FirstTime stay null and delete stays false.
	 */
	public PortalJobTransfer(PortalJobType jobType, String key) {
		this.jobType = jobType;
		this.key = key;
	}

	public PortalJobType jobType;
	public String key;
	public Integer interval;
	public IntervalUnit unit;
	public boolean delete = false;
	public String FirstTime;

}
