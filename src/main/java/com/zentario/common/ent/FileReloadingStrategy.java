/*
 * Tells a Commons Configuration file configuration when its backing file has changed, by comparing
 * the file's last-modified time with the value recorded at init or at the last reload. Checks are
 * throttled to one per refreshDelay, five seconds by default, measured with System.nanoTime. Once
 * a change is seen, reloadingRequired keeps returning true until reloadingPerformed records the
 * new time. setConfiguration must come before init, since init reads the file through it.
 */
package com.zentario.common.ent;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.apache.commons.configuration.FileConfiguration;
import org.apache.commons.configuration.reloading.ReloadingStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileReloadingStrategy implements ReloadingStrategy {
	private Logger logger = LoggerFactory.getLogger(FileReloadingStrategy.class);
	// Configuration object to check if a reloading should take place
	protected FileConfiguration configuration;
	private long fileLastModified;
	/**
	 * Starts 24 hours in the past so the first reloadingRequired call checks the file at once.
	 */
	protected long lastChecked = System.nanoTime() - TimeUnit.HOURS.toNanos(24L);
	private boolean reloading;
	/**
	 * Kept in nanoseconds; setRefreshDelay takes milliseconds, so 2000 becomes 2,000,000,000.
	 */
	protected long refreshDelay = TimeUnit.MILLISECONDS.toNanos(5000L);

	@Override
	public void setConfiguration(FileConfiguration configuration) {
		this.configuration = configuration;
	}

	@Override
	public void init() {
		File file = getFile();
		fileLastModified = file.lastModified();
	}

	@Override
	public boolean reloadingRequired() {
		if (!reloading) {
			long now = System.nanoTime();

			if (now > lastChecked + refreshDelay) {
				lastChecked = now;
				if (hasChanged()) {
					if (logger.isDebugEnabled()) {
						logger.debug("File change detected : " + getFile());
					}
					reloading = true;
				}
			}
		}
		return reloading;
	}

	protected boolean hasChanged() {
		File file = getFile();
		if (file != null && file.exists()) {
			return file.lastModified() != fileLastModified;
		} else {
			// With warn logging on, a deleted file is logged once and the stored time drops to 0,
			// which then makes a recreated file count as changed.
			if (logger.isWarnEnabled() && fileLastModified != 0) {
				logger.warn("File was deleted: " + file.getAbsolutePath());
				fileLastModified = 0;
			}
			return false;
		}
	}

	@Override
	public void reloadingPerformed() {
		File file = getFile();
		if (file != null) {
			fileLastModified = file.lastModified();
		}
		reloading = false;
	}

	protected File getFile() {
		return configuration.getFile();
	}

	public void setRefreshDelay(long refreshDelay) {
		this.refreshDelay = TimeUnit.MILLISECONDS.toNanos(refreshDelay);
	}

	/**
	 * Makes the next reloadingRequired return true without checking the file.
	 */
	public void forceReload() {
		this.reloading = true;
	}

}
