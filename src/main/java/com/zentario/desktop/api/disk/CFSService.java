/*
 * File system service for a session. It offers path-based create, delete, existence and listing
 * calls, offset-addressed reads and writes on byte arrays, and stream reads and writes. It also
 * provides open and close by path, move and copy, and attributes. Disk quota values are keyed by
 * SessionDisk.DiskQuota and can be set and read as String or Long. isKeyValueFS lets callers tell
 * when the store is key-value based.
 */
package com.zentario.desktop.api.disk;

import com.zentario.files.disk.SessionDisk;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface CFSService {

    boolean isKeyValueFS();

    boolean createNewFile(String path) throws IOException;

    boolean mkdir(String path) throws IOException;

    /**
     * followSymLink is a boxed Boolean, so null is a third value besides true and false.
     */
    FileEntity loadInfo(String filePath, Boolean followSymLink) throws IOException;

    boolean delete(String filePath) throws IOException;

    boolean deleteIfExists(String filePath) throws IOException;

    boolean exists(String filePath) throws IOException;

    /**
     * Writes len bytes of bytes, starting at index start, into filePath at the given file offset;
     * read mirrors this layout.
     */
    void write(String filePath, long offset, byte[] bytes, int start, int len) throws IOException;

    /**
     * len is a boxed Long, so a caller may pass null.
     */
    void writeFromStream(String filePath, InputStream stream, Long len, boolean isPipe) throws IOException;

    void read(String filePath, long offset, byte[] bytes, int start, int len) throws IOException;

    void open(String filePath) throws IOException;

    void close(String filePath) throws IOException;

    InputStream readAsStream(String filePath) throws IOException;

    List<FileEntity> list(String path) throws IOException;

    List<FileEntity> listEverything(String path) throws IOException;

    boolean isDirectory(String filePath) throws IOException;

    boolean isEmpty(String filePath) throws IOException;

    void setAttribute(String path, long lastAccessTime, long lastModifiedTime, long fileType, int fileSize) throws IOException;

    void move(String sourceFile, String destFile) throws IOException;

    void copy(String sourceFile, String destFile) throws IOException;

    /**
     * Quota setters overload on String and Long, and the getters mirror this with getDiskQuota and
     * getDiskQuotaAsLong.
     */
    void setDiskQuota(SessionDisk.DiskQuota quota, String value);

    void setDiskQuota(SessionDisk.DiskQuota quota, Long value);

    String getDiskQuota(SessionDisk.DiskQuota quota);

    Long getDiskQuotaAsLong(SessionDisk.DiskQuota quota);

    void cancelWriteFile(String filePath);

    void onSessionClosed();

}
