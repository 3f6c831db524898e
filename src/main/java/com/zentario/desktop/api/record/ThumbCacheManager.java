/*
 * Keeps thumbnail bytes as one JPEG-named file per uuid under a fixed /tmp directory, and reads or
 * deletes those files again. Only writes take a lock: an exclusive file lock, and the write is
 * skipped when the lock can't be had. Errors are logged rather than thrown, so a failed read
 * returns null and a failed write leaves the file as it was.
 */
package com.zentario.desktop.api.record;

import com.zentario.desktop.io.DataReader;
import com.zentario.desktop.util.IoUtils;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 缩略图缓存管理器
 * 
 * 功能说明：
 * - 在本地文件系统中保存和读取缩略图
 * - 提供缓存的增删查操作
 * - 写入时使用文件锁
 * 
 * 缓存位置：
 * - 缓存目录：/tmp/zentario/record_thumbs/
 * - 缓存文件名：{uuid}.jpg
 * 
 */
public class ThumbCacheManager {

	private static final Logger log = LoggerFactory.getLogger(ThumbCacheManager.class);

	/**
	 * 将缩略图保存到缓存文件
	 * 
	 * @param uuid 缓存文件命名用的标识
	 * @param thumbBytes 缩略图的字节数据
	 */
	public static void saveThumbToCache(String uuid, byte[] thumbBytes) {
		// Null or empty data leaves any existing cache file untouched.
		if (thumbBytes == null || thumbBytes.length == 0)
			return;

		String thumbFile = getCacheFilename(uuid);

		// 创建缓存文件，确保父目录存在
		File file = new File(thumbFile);
		// Creates /tmp/zentario/record_thumbs/ on first use; the result of mkdirs is not
		// checked.
		file.getParentFile().mkdirs();

		FileOutputStream outStream = null;
		try {
			// Append mode keeps the file from being truncated before the lock is held. The
			// truncate(0) after locking then clears the old content.
			outStream = new FileOutputStream(file, true);

			// 获取独占锁，防止并发写入
			FileLock fileLock = outStream.getChannel().tryLock();
			// tryLock returns null when another process holds the lock, and the old contents stay.
			// An overlapping lock held in this JVM throws instead, and that lands in the catch
			// below.
			if (fileLock == null) {
				log.error("lock thumb file failed: " + thumbFile);
				return;
			}

			outStream.getChannel().truncate(0);
			outStream.write(thumbBytes);
			// Closing the channel releases the lock. The finally block closes again for the early
			// return and for the exception paths.
			outStream.close();
			log.info("save record thumb to cache: " + thumbFile);

		} catch (Exception e) {
			log.error("save record thumb to cache failed: " + thumbFile, e);
		} finally {
			IoUtils.closeQuietly(outStream);
		}
	}

	/**
	 * 从缓存文件中读取缩略图
	 * 
	 * @param uuid 用于定位缓存文件的标识
	 * @return 缩略图的字节数据，如果缓存不存在或读取失败则返回null
	 */
	public static byte[] getThumbFromCache(String uuid) {
		String thumbFile = getCacheFilename(uuid);

		File file = new File(thumbFile);
		// A zero-length file counts as absent and yields null, the same result as a missing file
		// or a read error.
		if (file.exists() && file.length() > 0) {
			byte[] ret = new byte[(int) file.length()];
			FileInputStream inStream = null;
			try {
				inStream = new FileInputStream(file);
				new DataReader(new BufferedInputStream(inStream)).readFully(ret, 0, ret.length);
				return ret;
			} catch (Exception e) {
				log.error("read record thumb cache failed: " + thumbFile, e);
			} finally {
				IoUtils.closeQuietly((Closeable) inStream);
			}
		}
		return null;
	}

	/**
	 * 删除指定的缩略图缓存文件
	 * 
	 * @param uuid 缓存文件的标识
	 */
	public static void cleanThumbFile(String uuid) {
		String thumbFile = getCacheFilename(uuid);
		File file = new File(thumbFile);
		if (file.exists() && file.isFile()) {
			FileUtils.deleteQuietly(file);
		}
	}

	/**
	 * 删除指定的缩略图缓存目录
	 * 
	 * @param uuid 用于定位缓存目录的标识
	 */
	public static void cleanThumbDirectory(String uuid) {
		// Removes a directory named by the bare uuid under the same root. This path differs from
		// the uuid + ".jpg" file that the other methods use.
		String cacheDir = "/tmp/zentario/record_thumbs/" + uuid;
		File file = new File(cacheDir);
		if (file.exists() && file.isDirectory()) {
			try {
				FileUtils.deleteDirectory(file);
			} catch (IOException e) {
				log.error("can not remove thumb cache", e);
			}
		}
	}

	/**
	 * 获取缩略图缓存文件名
	 * 
	 * @param uuid 缓存文件的标识
	 * @return 缓存文件的完整路径，格式为：/tmp/zentario/record_thumbs/{uuid}.jpg
	 */
	private static String getCacheFilename(String uuid) {
		// Example: uuid "abc" gives /tmp/zentario/record_thumbs/abc.jpg. The uuid is concatenated
		// as given.
		return "/tmp/zentario/record_thumbs/" + uuid + ".jpg";
	}

}
