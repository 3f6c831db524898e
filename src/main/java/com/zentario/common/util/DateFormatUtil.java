package com.zentario.common.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class DateFormatUtil {

	public static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

	private DateFormatUtil() {
	}

	/**
	 * A new "yyyy-MM-dd HH:mm:ss" format (a new one each call, as formats are not thread-safe).
	 */
	public static DateFormat getDefaultDateFormat() {
		return new SimpleDateFormat(DEFAULT_PATTERN);
	}
}
