/*
 * Size-based logback rolling trigger that can also roll at startup. The first check compares the
 * active file's existing length with the limit, and later checks defer to the parent policy.
 */
package com.zentario.common.log;

import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.util.FileSize;

import java.io.File;

public class TriggerOnFirstLogSizeBasedTriggeringPolicy<E> extends
		SizeBasedTriggeringPolicy<E> {

	private FileSize maxFileSize;
	
	private volatile boolean triggered = false;
	
	public TriggerOnFirstLogSizeBasedTriggeringPolicy() {
		super();
		// 10 * 1024 * 1024 = 10485760 bytes, which gives a 10 MiB default limit.
		this.setMaxFileSize(Long.toString(10 * 1024 * 1024));
	}

	public TriggerOnFirstLogSizeBasedTriggeringPolicy(String maxFileSize) {
		super();
		this.setMaxFileSize(maxFileSize);
	}
	
	@Override
    public boolean isTriggeringEvent(File activeFile, final E event) {
		if(triggered){
			return super.isTriggeringEvent(activeFile, event);
		}
		triggered = true;
		long currentModified = activeFile.length();
		return currentModified >= maxFileSize.getSize();
	}

	/**
	 * Keeps the local limit in step with the parent's, so the first check uses the same size.
	 */
	@Override
	public void setMaxFileSize(String maxFileSize) {
		super.setMaxFileSize(maxFileSize);
		this.maxFileSize = FileSize.valueOf(maxFileSize);
	}
	
}
