package com.zentario.common.util;

/**
 * An immutable pair of values.
 */
public class Tuple<A, B> {

	private final A val1;

	private final B val2;

	public Tuple(A val1, B val2) {
		this.val1 = val1;
		this.val2 = val2;
	}

	public A getVal1() {
		return val1;
	}

	public B getVal2() {
		return val2;
	}

	@Override
	public String toString() {
		return "(" + val1 + ", " + val2 + ")";
	}
}
