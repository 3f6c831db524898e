/*
 * A portal job request whose schedule type is fixed to oneshot by its constructor, plus a delay
 * value.
 */
package com.zentario.common.enterprise.scheduling;

public class OneshotPortalJobRequest extends PortalJobRequest {

	public OneshotPortalJobRequest() {
		super(PortalJobScheduleType.oneshot);
	}

	private long delay;

	public long getDelay() {
		return delay;
	}

	public void setDelay(long delay) {
		this.delay = delay;
	}
}
