/*
 * Orders attribute entries by comparing their keys as strings, and rejects any entry whose key is
 * null.
 */
package com.zentario.common.license;

import java.util.Comparator;

public class EntryComparator implements Comparator<AttrEntry> {



	@Override
	public int compare(AttrEntry o1, AttrEntry o2) {
		String key1 = o1.getKey();
		String key2 = o2.getKey();
		if (key1 == null || key2 == null) {
			throw new IllegalArgumentException("entry's key must not be null.");
		}
		// The order is case-sensitive, so "Z" sorts before "a".
		return key1.compareTo(key2);
	}


	
}
