package com.zentario.desktop.util.cache;

import com.zentario.desktop.util.IntArrayCache;
import com.zentario.desktop.util.IoUtils;
import com.zentario.desktop.cache2.ByteArrayAllocator;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于临时文件的int数组缓存
 */
public class FileCache implements IntArrayCache {

    private final static Logger LOG = LoggerFactory.getLogger(FileCache.class);
    private String path = null;
    private volatile boolean closed = false;

    /**
     * Creates the backing temp file. On failure the cache is marked closed before rethrowing, so
     * reads and writes do nothing.
     */
    public FileCache() throws IOException {
        File file;
        try {
            path = Files.createTempFile("zentario", ".menucache").toString();
            file = new File(path);
            file.deleteOnExit();
        } catch (IOException e) {
            LOG.error("创建缓存文件失败", e);
            this.closed = true;
            throw e;
        }
    }

    @Override
    public void read(int[] target, int targetOffset, int srcPos, final int len) {
        if (!closed) {
            // 每个int4字节
            byte[] data = ByteArrayAllocator.get(len * 4);
            RandomAccessFile file = null;
            try {
                file = new RandomAccessFile(path, "rw");
                if (file.length() < (srcPos + len) * 4L) {
                    file.setLength((srcPos + len) * 4L);
                }
                file.seek(srcPos * 4L);
                file.readFully(data, 0, len * 4);
                for (int i = 0; i < len; i++) {
                    // Each int is rebuilt big-endian: bytes 12 34 56 78 give 0x12345678.
                    target[targetOffset + i] = ((data[4 * i] & 0xff) << 24)
                            + ((data[4 * i + 1] & 0xff) << 16)
                            + ((data[4 * i + 2] & 0xff) << 8)
                            + ((data[4 * i + 3] & 0xff) << 0);
                }
            } catch (IOException e) {
                // I/O errors are logged, not thrown, so target may be left unchanged or partly
                // filled.
                LOG.error("操作缓存文件失败", e);
            } finally {
                IoUtils.closeQuietly(file);
                ByteArrayAllocator.release(data);
            }
        }
    }

    @Override
    public void write(int[] img, int arrayOffset, int dstPos, final int len) {
        if (!this.closed) {
            byte[] lineBytes = ByteArrayAllocator.get(len * 4);
            RandomAccessFile file = null;
            try {
                file = new RandomAccessFile(this.path, "rw");
                if (file.length() < (dstPos + len) * 4L) file.setLength((dstPos + len) * 4L);
                file.seek(dstPos * 4L);
                for (int i = 0; i < len; i++) {
                    // Each int is stored big-endian, highest byte first, matching the order read()
                    // expects.
                    lineBytes[4 * i] = (byte) (img[arrayOffset + i] >> 24 & 0xff);
                    lineBytes[4 * i + 1] = (byte) (img[arrayOffset + i] >> 16 & 0xff);
                    lineBytes[4 * i + 2] = (byte) (img[arrayOffset + i] >> 8 & 0xff);
                    lineBytes[4 * i + 3] = (byte) (img[arrayOffset + i] >> 0 & 0xff);
                }
                file.write(lineBytes, 0, 4 * len);
            } catch (IOException e) {
                LOG.error("操作缓存文件失败", e);
            } finally {
                IoUtils.closeQuietly(file);
                ByteArrayAllocator.release(lineBytes);
            }
        }
    }

    @Override
    public void clear() {
        if (!this.closed) {
            try (RandomAccessFile file = new RandomAccessFile(this.path, "rw")) {
                file.setLength(0);
            } catch (IOException e) {
                LOG.error("操作缓存文件失败", e);
            }
        }
    }

    @Override
    public void close() {
        // Mark closed before deleting so later reads and writes skip the missing file.
        this.closed = true;
        try {
            Files.deleteIfExists(Paths.get(this.path));
        } catch (IOException e) {
            LOG.error("删除临时缓存文件失败", e);
        }
    }

    @Override
    public void finalize() {
        try {
            Files.deleteIfExists(Paths.get(this.path));
        } catch (IOException e) {
            LOG.error("删除临时缓存文件失败", e);
        }
    }
}
