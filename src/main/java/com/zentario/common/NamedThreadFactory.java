package com.zentario.common;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread factory giving its threads the name "prefix-N" (N counts from 1).
 */
public class NamedThreadFactory implements ThreadFactory {

	private final String prefix;

	private final AtomicInteger counter = new AtomicInteger(0);

	public NamedThreadFactory(String prefix) {
		this.prefix = prefix;
	}

	@Override
	public Thread newThread(Runnable r) {
		return new Thread(r, prefix + "-" + counter.incrementAndGet());
	}
}
