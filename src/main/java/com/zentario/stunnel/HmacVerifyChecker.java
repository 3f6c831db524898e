package com.zentario.stunnel;

import java.util.Map;

@FunctionalInterface
public interface HmacVerifyChecker {
	boolean checkHmac(String hmac, EndpointAddress source, Map<String, Object> params);
}
