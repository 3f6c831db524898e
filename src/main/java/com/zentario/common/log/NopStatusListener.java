/*
 * Logback status listener whose handler ignores each status event it receives.
 */
package com.zentario.common.log;

import ch.qos.logback.core.status.Status;
import ch.qos.logback.core.status.StatusListener;

public class NopStatusListener implements StatusListener {

	public NopStatusListener() {
	}

	@Override
	public void addStatusEvent(Status status) {

	}
}
