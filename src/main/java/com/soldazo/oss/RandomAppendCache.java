/*
 * Keeps out-of-order blocks per path keyed by file offset, and one lock object per path so callers
 * can serialize writes to one file while other files proceed. Both outer maps are guarded by
 * synchronizing on the map itself. clean removes a path from both maps and returns how many blocks
 * were still waiting.
 */
package com.soldazo.oss;

import java.util.HashMap;
import java.util.Map;

public class RandomAppendCache {

	private Map<String, Map<Long, AppendData>> cache = new HashMap<String, Map<Long, AppendData>>(0);
	private Map<String, Object> locks = new HashMap<String, Object>(0);

	/**
	 * Removes and returns only the block at exactly this offset, or null if there is none or the
	 * path has no map.
	 */
	public AppendData poll(String path, Long offset) {

		Map<Long, AppendData> map = null;
		synchronized (cache) {
			map = cache.get(path);
		}
		if (map == null) {
			return null;
		}
		return map.remove(offset);
	}

	/**
	 * A second block at the same offset replaces the first.
	 */
	public void offer(String path, Long offset, AppendData value) {

		Map<Long, AppendData> map = getOrCreate(path);
		map.put(offset, value);
	}

	private Map<Long, AppendData> getOrCreate(String path) {
		Map<Long, AppendData> map = null;
		synchronized (cache) {
			map = cache.get(path);
			if (map == null) {
				map = new HashMap<Long, AppendData>();
				cache.put(path, map);
			}
		}
		return map;
	}

	/**
	 * Returns the same object for a path until clean or destroy drops it.
	 */
	public Object getLock(String path) {
		Object lock;
		synchronized (locks) {
			lock = locks.get(path);
			if (lock == null) {
				lock = new Object();
				locks.put(path, lock);
			}
		}
		return lock;
	}

	public int clean(String path) {
		int count = 0;
		synchronized (cache) {
			Map<Long, AppendData> map = cache.remove(path);
			if (map != null) {
				count = map.size();
			}
		}
		synchronized (locks) {
			locks.remove(path);
		}
		return count;
	}

	public void destroy() {
		synchronized (cache) {
			cache.clear();
		}
		synchronized (locks) {
			locks.clear();
		}
	}
}
