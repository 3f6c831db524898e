package com.zentario.common.util;

import javax.servlet.http.HttpServletRequest;

public class HttpUtil {

	private HttpUtil() {
	}

	/**
	 * The client IP: from the proxy headers if set, else the peer address of the request.
	 */
	public static String getRemoteIP(HttpServletRequest request) {
		return IpUtil.getRemoteIP(request::getHeader, request.getRemoteAddr());
	}
}
