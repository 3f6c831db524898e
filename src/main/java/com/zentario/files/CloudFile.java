package com.zentario.files;

import java.io.Closeable;
import java.io.IOException;

/**
 * A file read at any position and grown at its end, as recordings are. Numbers are big-endian.
 */
public interface CloudFile extends Closeable {

    String getFilePath();

    Meta getMeta() throws IOException;

    /**
     * Another handle on the same file, with its own position.
     */
    CloudFile cloneOf() throws IOException;

    void seek(long pos) throws IOException;

    long getFilePointer() throws IOException;

    void readFully(byte[] buf, int off, int len) throws IOException;

    int readInt() throws IOException;

    /**
     * Three bytes as an unsigned number.
     */
    int readInt24() throws IOException;

    long readLong() throws IOException;

    /**
     * Writes the first len bytes of data after the current end of the file.
     */
    void append(byte[] data, int len) throws IOException;

    final class Meta {

        private final boolean exists;

        private final long size;

        public Meta(boolean exists, long size) {
            this.exists = exists;
            this.size = size;
        }

        public boolean isExists() {
            return exists;
        }

        public long getSize() {
            return size;
        }
    }
}
