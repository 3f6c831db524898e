/*
 * Loads a per-device properties file whose path comes from the cloud.ctdevinfo.file setting with
 * {ctid} replaced by the given id, reading it under a shared file lock. It returns null when the
 * id is empty, the file is absent or the lock cannot be taken, and otherwise a Properties that
 * stays empty or partial if reading fails.
 */
package com.zentario.desktop.util;

import com.zentario.desktop.api.handlers.DesktopHandlerFactory;
import com.zentario.desktop.api.service.PropertyService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DeviceInfoLoader {

	private DeviceInfoLoader() {
	}

	private static final PropertyService propertyService = DesktopHandlerFactory.getPropertyService();
	/**
	 * Read once when the class loads, so later changes to the property are not picked up.
	 */
	private static String ctDevInfoPathTemplate = propertyService.getAsString("cloud.ctdevinfo.file");
	private static Logger logger = LoggerFactory.getLogger(DeviceInfoLoader.class);
	
	/**
	 * 加载设备的配置文件
	 */
	public static Properties loadDevInfo(String ctid) {
		if (ctid == null || ctid.isEmpty()) {
			return null;
		}
		String filePath = ctDevInfoPathTemplate.replace("{ctid}", ctid);
		File file = new File(filePath);
		if (!file.exists()) {
			return null;
		}
		Properties props = new Properties();
		FileInputStream fis = null;
		FileLock lock = null;
		FileChannel channel = null;
		try {
			fis = new FileInputStream(file);
			channel = fis.getChannel();
			// Non-blocking shared lock over the whole file; tryLock gives null when another
			// process holds a conflicting exclusive lock.
			lock = channel.tryLock(0, Long.MAX_VALUE, true);
			if (lock == null) {
				// 没有取到共享锁，直接返回 null
				return null;
			}
			props.load(fis);
		} catch (FileNotFoundException e) {
			// 忽略，返回空的 Properties
		} catch (IOException e) {
			logger.error("Get tunnel error: " + e.getMessage(), e);
		} finally {
			// Each close sits in its own try, so one failing, including on a reference still null
			// because opening failed, does not skip the others.
			try {
				channel.close();
			} catch (Exception e) {
				// ignore
			}
			try {
				lock.release();
			} catch (Exception e) {
				// ignore
			}
			try {
				fis.close();
			} catch (Exception e) {
				// ignore
			}
		}
		return props;
	}
}
