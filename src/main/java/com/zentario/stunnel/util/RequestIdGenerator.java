package com.zentario.stunnel.util;

import java.util.UUID;

public class RequestIdGenerator {
	public static String randomRequestId() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
