package com.zentario.gateway.app.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Limits failed identity checks per IP: after 5 failures the IP is refused for 10 minutes after
 * its last failure. A success clears its count.
 */
public class AccessRateUtil {
	private static final int MAX_ERRORS = 5;
	private static final long LOCK_MILLIS = TimeUnit.MINUTES.toMillis(10);
	private static final AccessRateUtil instance = new AccessRateUtil();

	private final Map<String, long[]> errors = new ConcurrentHashMap<>();

	public static AccessRateUtil getInstance() {
		return instance;
	}

	public boolean checkRate(String ip) {
		long[] error = errors.get(ip);
		if (error == null || error[0] < MAX_ERRORS) {
			return true;
		}
		if (System.currentTimeMillis() - error[1] > LOCK_MILLIS) {
			errors.remove(ip);
			return true;
		}
		return false;
	}

	public void onOK(String ip) {
		errors.remove(ip);
	}

	public void onError(String ip) {
		errors.compute(ip, (k, error) -> error == null ? new long[] { 1, System.currentTimeMillis() }
				: new long[] { error[0] + 1, System.currentTimeMillis() });
	}
}
