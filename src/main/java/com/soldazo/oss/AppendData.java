/*
 * Describes one positional write: the target path, the offset in the file, and a slice of a byte
 * buffer given by offset and length. The buffer reference is kept as passed, not copied.
 */
package com.soldazo.oss;

import java.util.Arrays;

public class AppendData {
    private String path;
    private long fileOffset;
    private byte[] buf;
    private int offset;
    private int length;

    public AppendData(String path, long fileOffset, byte[] buf, int offset, int length) {
        this.path = path;
        this.fileOffset = fileOffset;
        this.buf = buf;
        this.offset = offset;
        this.length = length;
    }

    public long getFileOffset() {
        return fileOffset;
    }

    public byte[] getBuf() {
        return buf;
    }

    public int getLength() {
        return length;
    }

    public String getPath() {
        return path;
    }

    public int getOffset() {
        return offset;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the entire buffer, not just the offset-to-length slice.
        return "AppendData{" +
                "path='" + path + '\'' +
                ", fileOffset=" + fileOffset +
                ", buf=" + Arrays.toString(buf) +
                ", offset=" + offset +
                ", length=" + length +
                '}';
    }
}
