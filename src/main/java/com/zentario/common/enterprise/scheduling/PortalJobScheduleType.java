/*
 * Lists the three ways a portal job request can be scheduled.
 */
package com.zentario.common.enterprise.scheduling;

public enum PortalJobScheduleType {
	oneshot, interval, weekHours;
}
