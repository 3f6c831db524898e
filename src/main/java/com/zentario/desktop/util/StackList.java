/*
 * An ArrayList with stack-style access to the last element and a public removeRange.
 */
package com.zentario.desktop.util;

import java.util.ArrayList;
import java.util.Collection;

public class StackList<E> extends ArrayList<E> {

	public StackList(int initialCapacity) {
		super(initialCapacity);
	}

	public StackList() {
	}

	public StackList(Collection<? extends E> c) {
		super(c);
	}

	@Override
	public void removeRange(int fromIndex, int toIndex) {
		super.removeRange(fromIndex, toIndex);
	}

	/**
	 * Reads the top element without removing it; on an empty list get(-1) throws
	 * IndexOutOfBoundsException.
	 */
	public E getLast() {
		return get(size() - 1);
	}

}
