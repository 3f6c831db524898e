package com.zentario.common.util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

/**
 * Text dumps of the JVM's thread stacks.
 */
public class ThreadDumper {

	private ThreadDumper() {
	}

	/**
	 * All live threads.
	 */
	public static String dump() {
		ThreadMXBean bean = ManagementFactory.getThreadMXBean();
		StringBuilder sb = new StringBuilder();
		for (ThreadInfo info : bean.dumpAllThreads(true, true)) {
			append(sb, info);
		}
		return sb.toString();
	}

	/**
	 * One thread; a thread that is not alive gives a line saying so.
	 */
	public static String dump(long tid) {
		ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(tid, Integer.MAX_VALUE);
		if (info == null) {
			return "thread " + tid + " not found\n";
		}
		StringBuilder sb = new StringBuilder();
		append(sb, info);
		return sb.toString();
	}

	private static void append(StringBuilder sb, ThreadInfo info) {
		sb.append('"').append(info.getThreadName()).append("\" Id=").append(info.getThreadId()).append(' ')
				.append(info.getThreadState());
		if (info.getLockName() != null) {
			sb.append(" on ").append(info.getLockName());
		}
		if (info.getLockOwnerName() != null) {
			sb.append(" owned by \"").append(info.getLockOwnerName()).append("\" Id=").append(info.getLockOwnerId());
		}
		sb.append('\n');
		for (StackTraceElement e : info.getStackTrace()) {
			sb.append("\tat ").append(e).append('\n');
		}
		sb.append('\n');
	}
}
