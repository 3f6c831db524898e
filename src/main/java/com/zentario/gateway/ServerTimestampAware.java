package com.zentario.gateway;

public interface ServerTimestampAware {
	/**
	 * The timestamp is boxed, so implementations must accept null.
	 */
	void setServerTimestamp(Long timestamp);

	long getSystemTimestamp();

	long getDeltaTimeInMills();
}
