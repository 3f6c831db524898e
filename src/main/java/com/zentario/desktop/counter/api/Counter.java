/*
 * Declares an integer counter that reads, sets, adds and subtracts, in get-then-change and
 * change-then-get forms, and derives new counters.
 */
package com.zentario.desktop.counter.api;

public interface Counter {
	int get();

	int set(int newVal);

	int getAndIncrement();

	int add(int value);

	int incrementAndGet();

	int subtract(int value);

	int decrementAndGet();

	int getAndAdd(int value);

	int getAndDecrement();

	int addAndGet(int value);

	Counter copy();

	int getAndSubtract(int value);

	int subtractAndGet(int value);

	Counter plus(int value);
}
