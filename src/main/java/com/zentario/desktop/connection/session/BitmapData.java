package com.zentario.desktop.connection.session;

import com.zentario.desktop.cache2.ByteArrayAllocator;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A bitmap of the RDP bitmap cache: raw pixels of bitsPerPixel bits in the given byte order
 * (0 little endian, as RDP sends them). The pixel array comes from ByteArrayAllocator and goes
 * back to it when the last reference is released.
 */
public class BitmapData {
	private static final AtomicInteger KEYS = new AtomicInteger();

	public int length;

	private byte[] data;
	private final int width;
	private final int height;
	private final int byteOrder;
	private final int bitsPerPixel;
	private final int key = KEYS.incrementAndGet();
	private long commandIndex;
	private int cacheSize;
	private int refCount;

	public BitmapData(byte[] data, int length, int width, int height, int x, int y, int byteOrder,
			int bitsPerPixel) {
		this.data = data;
		this.length = length;
		this.width = width;
		this.height = height;
		this.byteOrder = byteOrder;
		this.bitsPerPixel = bitsPerPixel;
	}

	public byte[] getData() {
		return data;
	}

	public int getDataLength() {
		return length;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getByteOrder() {
		return byteOrder;
	}

	public int getBitsPerPixel() {
		return bitsPerPixel;
	}

	/**
	 * A number that tells this bitmap apart from every other one of the process.
	 */
	public int getKey() {
		return key;
	}

	public long getCommandIndex() {
		return commandIndex;
	}

	public void setCommandIndex(long commandIndex) {
		this.commandIndex = commandIndex;
	}

	/**
	 * The index of the command that carried the bitmap.
	 */
	public void setIndex(long index) {
		this.commandIndex = index;
	}

	public void setCacheSize(int cacheSize) {
		this.cacheSize = cacheSize;
	}

	/**
	 * The room the client keeps for this bitmap in its cache.
	 */
	public int getCacheSlot() {
		return cacheSize;
	}

	/**
	 * The key of the bitmap as one byte of a command.
	 */
	public int getCacheKey() {
		return key & 0xFF;
	}

	public synchronized void acquire() {
		refCount++;
	}

	public synchronized void retain() {
		refCount++;
	}

	public synchronized void addReference() {
		refCount++;
	}

	/**
	 * Drops one reference; the pixels are given back when none is left.
	 */
	public synchronized void release() {
		if (--refCount <= 0 && data != null) {
			refCount = 0;
			ByteArrayAllocator.release(data);
			data = null;
		}
	}
}
