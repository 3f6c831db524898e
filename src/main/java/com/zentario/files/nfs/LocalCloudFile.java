package com.zentario.files.nfs;

import com.zentario.files.CloudFile;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A CloudFile on the local (or NFS mounted) file system. The file is opened on first use, so a
 * handle made in "rw" mode does not create a missing file before it is written.
 */
public class LocalCloudFile implements CloudFile {

    private final String filePath;

    private final String mode;

    private RandomAccessFile raf;

    public LocalCloudFile(String filePath) {
        this(filePath, "r");
    }

    public LocalCloudFile(String filePath, String mode) {
        this.filePath = filePath;
        this.mode = mode;
    }

    private RandomAccessFile file() throws IOException {
        if (raf == null) {
            raf = new RandomAccessFile(filePath, mode);
        }
        return raf;
    }

    @Override
    public String getFilePath() {
        return filePath;
    }

    @Override
    public Meta getMeta() {
        File f = new File(filePath);
        return new Meta(f.exists(), f.length());
    }

    @Override
    public CloudFile cloneOf() {
        return new LocalCloudFile(filePath, mode);
    }

    @Override
    public void seek(long pos) throws IOException {
        file().seek(pos);
    }

    @Override
    public long getFilePointer() throws IOException {
        return file().getFilePointer();
    }

    @Override
    public void readFully(byte[] buf, int off, int len) throws IOException {
        file().readFully(buf, off, len);
    }

    @Override
    public int readInt() throws IOException {
        return file().readInt();
    }

    @Override
    public int readInt24() throws IOException {
        RandomAccessFile f = file();
        return f.readUnsignedByte() << 16 | f.readUnsignedShort();
    }

    @Override
    public long readLong() throws IOException {
        return file().readLong();
    }

    @Override
    public void append(byte[] data, int len) throws IOException {
        RandomAccessFile f = file();
        f.seek(f.length());
        f.write(data, 0, len);
    }

    @Override
    public void close() throws IOException {
        if (raf != null) {
            raf.close();
            raf = null;
        }
    }

    @Override
    public String toString() {
        return filePath;
    }
}
