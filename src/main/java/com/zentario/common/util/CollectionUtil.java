package com.zentario.common.util;

import java.util.Collection;

public class CollectionUtil {

	private CollectionUtil() {
	}

	public static boolean isNotEmpty(Collection<?> c) {
		return c != null && !c.isEmpty();
	}

	/**
	 * True when every collection is null or empty.
	 */
	public static boolean isAllEmpty(Collection<?>... cs) {
		if (cs != null) {
			for (Collection<?> c : cs) {
				if (isNotEmpty(c)) {
					return false;
				}
			}
		}
		return true;
	}
}
