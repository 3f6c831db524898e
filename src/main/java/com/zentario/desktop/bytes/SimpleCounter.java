/*
 * Keeps one int in a field that every method reads and writes directly, with no locking.
 * Get-then-change methods return the old value and change-then-get methods return the new one, so
 * after set(5), getAndIncrement() returns 5 and a following incrementAndGet() returns 7. Sums past
 * the int range wrap around as Java int arithmetic does. copy and plus build a new counter and
 * leave this one unchanged.
 */
package com.zentario.desktop.bytes;

import com.zentario.desktop.counter.api.Counter;

public class SimpleCounter implements Counter {
	int value = 0;

	public SimpleCounter() {
		this(0);
	}

	/**
	 * Goes through set, so both constructors start from the given value; the no-argument form
	 * starts at 0.
	 */
	public SimpleCounter(int x) {
		set(x);
	}
	
	@Override
	public int set(int newVal) {
		this.value = newVal;

		return newVal;
	}

	@Override
	public int get() {
		return this.value;
	}

	@Override
	public int add(int value) {
		this.value += value;

		return this.value;
	}

	@Override
	public int subtract(int value) {
		this.value -= value;

		return this.value;
	}

	@Override
	public int getAndIncrement() {
		return this.value++;
	}

	@Override
	public int incrementAndGet() {
		return ++this.value;
	}

	@Override
	public int getAndAdd(int value) {
		int previous = this.value;
		this.value += value;
		return previous;
	}

	@Override
	public int addAndGet(int value) {
		this.value += value;
		return this.value;
	}

	@Override
	public int decrementAndGet() {
		return --this.value;
	}

	@Override
	public int getAndDecrement() {
		return this.value--;
	}

	@Override
	public int getAndSubtract(int value) {
		int previous = this.value;
		this.value -= value;

		return previous;
	}

	@Override
	public int subtractAndGet(int value) {
		this.value -= value;

		return this.value;
	}

	@Override
	public String toString() {
		return "Counter=" + value;
	}

	@Override
	public Counter copy() {
		return plus(0);
	}

	@Override
	public Counter plus(int value) {
		// Reads through get, so plus(3) on a counter at 4 returns a new counter at 7 while this
		// one stays at 4.
		return new SimpleCounter(this.get() + value);
	}
}
