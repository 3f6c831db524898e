package com.zentario.common.util;

import org.slf4j.helpers.MessageFormatter;

/**
 * Short string formatting with slf4j placeholders: $("a {} b {}", 1, 2) gives "a 1 b 2".
 */
public final class __ {

	private __() {
	}

	public static String $(String format, Object... args) {
		return MessageFormatter.arrayFormat(format, args).getMessage();
	}
}
