/*
 * Maps paths to staged LocalFile objects for CosCFSService. Map access is serialized on the map
 * itself, while writes lock only their own LocalFile, so different files can be written in
 * parallel. remove hands the file over to the caller, who must clean it; clean and destroy delete
 * the files themselves.
 */
package com.soldazo.cos;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

/**
 * 本地文件缓存，实现
 */
public class LocalFileCache {

    private Map<String, LocalFile> cache = new HashMap<>(0);

    public LocalFile remove(String path) {
        synchronized (cache) {
            return cache.remove(path);
        }
    }

    /**
     * Returns true only if a staged file existed and was cleaned.
     */
    public boolean clean(String path) {
        LocalFile file = remove(path);
        if (file != null) {
            file.clean();
            return true;
        }
        return false;
    }

    /**
     * Cleans every staged file while holding the map lock, so no entry can be added in the
     * meantime.
     */
    public void destroy() {
        synchronized (cache) {
            for (LocalFile localFile : cache.values()) {
                localFile.clean();
            }
            cache.clear();
        }
    }

    public LocalFile get(String path) {
        synchronized (cache) {
            return cache.get(path);
        }
    }

    /**
     * The unlocked get is a fast path; the second lookup under the lock stops two threads from
     * both creating and registering a temp file for one path.
     */
    public LocalFile getOrCreate(String path) throws IOException {
        LocalFile localFile = get(path);
        if (localFile == null) {
            synchronized (cache) {
                localFile = cache.get(path);
                if (localFile == null) {
                    localFile = LocalFile.create();
                    cache.put(path, localFile);
                }
            }
        }
        return localFile;
    }

    public void write(String path, long fileOffset, byte[] buf, int bufOffset, int length) throws IOException {
        LocalFile localFile = getOrCreate(path);
        synchronized (localFile) {
            RandomAccessFile raf = localFile.getRaFile();
            // Grows the file when the write ends past its end: with length 100, a 50-byte write at
            // offset 200 sets the length to 250 and leaves bytes 100 to 199 as a gap.
            if (raf.length() < fileOffset + length) {
                raf.setLength(fileOffset + length);
            }
            raf.seek(fileOffset);
            raf.write(buf, bufOffset, length);
        }
    }
}
