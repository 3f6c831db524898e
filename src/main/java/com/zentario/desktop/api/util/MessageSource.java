/*
 * Abstracts message lookup by key, arguments and locale; of adapts a Spring MessageSource by
 * forwarding each call unchanged.
 */
package com.zentario.desktop.api.util;

import java.util.Locale;

public interface MessageSource{

	String getMessage(String key, Object[] args, String defaultMessage, Locale locale);
	String getMessage(String key, Object[] args, Locale locale) throws Exception;

	/**
	 * The host's Spring message source in this form, for DesktopHandlerFactory.registerMessageSource.
	 */
	static MessageSource of(org.springframework.context.MessageSource source) {
		return new MessageSource() {
			@Override
			public String getMessage(String key, Object[] args, String defaultMessage, Locale locale) {
				return source.getMessage(key, args, defaultMessage, locale);
			}

			@Override
			public String getMessage(String key, Object[] args, Locale locale) {
				// Without a default, Spring throws NoSuchMessageException when the key is not
				// found.
				return source.getMessage(key, args, locale);
			}
		};
	}
}
