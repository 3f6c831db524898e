package com.zentario.desktop.api.util;

import java.util.Locale;

public interface MessageSource{

	/**
	 * Takes a fallback text, while the other overload declares Exception instead.
	 */
	String getMessage(String key, Object[] args, String defaultMessage, Locale locale);
	String getMessage(String key, Object[] args, Locale locale) throws Exception;
}
