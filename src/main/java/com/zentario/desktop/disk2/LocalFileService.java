package com.zentario.desktop.disk2;

import com.zentario.desktop.util.IoUtils;
import com.zentario.desktop.util.StringUtils2;
import com.zentario.desktop.api.disk.CFSService;
import com.zentario.desktop.api.disk.FileEntity;
import com.zentario.files.disk.SessionDisk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cloud desktop disk service backed by the local file system.
 */
public class LocalFileService implements CFSService {

    private Map<SessionDisk.DiskParam, Object> params;
    private final String basePath;
    /**
     * All path arguments are resolved against this folder, and resolvePath rejects any path that
     * normalizes to a place outside it.
     */
    private final java.nio.file.Path rootPath;
    private Map<SessionDisk.DiskQuota, String> diskQuotas = new ConcurrentHashMap<>();

    public LocalFileService(Map<SessionDisk.DiskParam, Object> params) {
        this.params = params;

        basePath = (String) params.get(SessionDisk.DiskParam.BASE_PATH);
        rootPath = Paths.get(basePath);
    }

    @Override
    public boolean isKeyValueFS() {
        return false;
    }

    @Override
    public boolean createNewFile(String path) throws IOException {
        // Throws FileAlreadyExistsException if the entry exists and does not create missing parent
        // folders, so true is only returned on success.
        Files.createFile(resolvePath(path));
        return true;
    }

    @Override
    public boolean mkdir(String path) throws IOException {
        // Creates one level only. A missing parent or an existing entry makes it throw.
        Files.createDirectory(resolvePath(path));
        return true;
    }

    @Override
    public FileEntity loadInfo(String path, Boolean showThumbnail) throws IOException {
        java.nio.file.Path p = resolvePath(path);
        if (Files.exists(p)) {
            File f = p.toFile();
            BasicFileAttributes attrs = Files.readAttributes(p, BasicFileAttributes.class);

            FileEntity file = new FileEntity();
            file.setExists(true);
            file.setName(p.getFileName().toString());
            // The disk root itself reports an empty name instead of the base folder's name.
            if (StringUtils2.isEqual(file.getName(), rootPath.getFileName().toString())) {
                file.setName("");
            }
            file.setDirectory(attrs.isDirectory());
            file.setCreateTime(attrs.creationTime().toMillis());
            file.setLastAccessTime(attrs.lastAccessTime().toMillis());
            file.setLastWriteTime(attrs.lastModifiedTime().toMillis());
            file.setSize(attrs.size());
            file.setHidden(f.isHidden());
            file.setReadonly(!f.canWrite());
            return file;
        } else {
            // A missing entry is still returned, not null, with exists false and every other field
            // zero, false or empty.
            FileEntity file = new FileEntity();
            file.setExists(false);
            file.setName("");
            file.setDirectory(false);
            file.setCreateTime(0L);
            file.setLastAccessTime(0L);
            file.setLastWriteTime(0L);
            file.setSize(0L);
            file.setHidden(false);
            file.setReadonly(false);
            return file;
        }
    }

    @Override
    public boolean delete(String path) throws IOException {
        // Throws NoSuchFileException when the entry is missing and fails on a non-empty folder;
        // deleteIfExists returns false for a missing entry instead.
        Files.delete(resolvePath(path));
        return true;
    }

    @Override
    public boolean deleteIfExists(String path) throws IOException {
        return Files.deleteIfExists(resolvePath(path));
    }

    @Override
    public boolean exists(String path) throws IOException {
        return Files.exists(resolvePath(path));
    }

    @Override
    public void write(String path, long off, byte[] buf, int bufOff, int bufLen) throws IOException {
        File file = resolvePath(path).toFile();

        // Each call opens and closes the file, so nothing stays open between calls; "rw" creates
        // the file when it is missing.
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        try {
            // The file is grown to cover the written range first. Example: length 10, off 8 and
            // bufLen 4 give setLength(12).
            if (raf.length() < off + bufLen) {
                raf.setLength(off + bufLen);
            }
            raf.seek(off);
            raf.write(buf, bufOff, bufLen);
        } finally {
            raf.close();
        }
    }

    @Override
    public void writeFromStream(String path, InputStream in, Long off, boolean sync) throws IOException {
        File file = resolvePath(path).toFile();

        FileOutputStream fos = null;
        try {
            // FileOutputStream truncates the file on open, so the stream replaces the whole
            // content.
            fos = new FileOutputStream(file);
            IoUtils.copy(in, fos);
        } finally {
            IoUtils.closeQuietly(fos);
        }
    }

    @Override
    public void read(String path, long off, byte[] buf, int bufOff, int bufLen) throws IOException {
        File file = resolvePath(path).toFile();

        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            if (raf.length() < off + bufLen) {
                raf.setLength(off + bufLen);
            }
            raf.seek(off);
            raf.readFully(buf, bufOff, bufLen);
        } finally {
            raf.close();
        }
    }

    @Override
    public void open(String path) throws IOException {

    }

    @Override
    public void close(String path) {

    }

    @Override
    public InputStream readAsStream(String path) throws IOException {
        File file = resolvePath(path).toFile();

        // The caller owns the returned stream and must close it.
        return new FileInputStream(file);
    }

    @Override
    public List<FileEntity> listEverything(String path) throws IOException {
        return list(path);
    }

    @Override
    public List<FileEntity> list(String path) throws IOException {
        java.nio.file.Path p = resolvePath(path);
        String[] fnames = p.toFile().list();

        List<FileEntity> list = new ArrayList<>();
        if (fnames.length > 0) {
            for (int i = 0; i < fnames.length; i++) {
                String filename = fnames[i];
                java.nio.file.Path fp = p.resolve(filename);
                File f = fp.toFile();
                // Attributes are read per entry, so an entry removed between listing and reading
                // makes the whole call throw.
                BasicFileAttributes attrs = Files.readAttributes(fp, BasicFileAttributes.class);

                FileEntity file = new FileEntity();
                file.setExists(true);
                file.setName(filename);
                file.setDirectory(attrs.isDirectory());
                file.setCreateTime(attrs.creationTime().toMillis());
                file.setLastAccessTime(attrs.lastAccessTime().toMillis());
                file.setLastWriteTime(attrs.lastModifiedTime().toMillis());
                file.setSize(attrs.size());
                file.setHidden(f.isHidden());
                file.setReadonly(!f.canWrite());

                list.add(file);
            }
        }
        return list;
    }

    @Override
    public boolean isDirectory(String path) throws IOException {
        return Files.isDirectory(resolvePath(path));
    }

    @Override
    public boolean isEmpty(String path) throws IOException {
        java.nio.file.Path p = resolvePath(path);

        if (Files.isDirectory(p)) {
            // A file or a missing path counts as empty; only a directory with entries is not
            // empty.
            return p.toFile().list().length == 0;
        } else {
            return true;
        }
    }

    @Override
    public void setAttribute(String path, long createTime, long accessTime, long writeTime, int attributes)
            throws IOException {
        java.nio.file.Path p = resolvePath(path);
        BasicFileAttributeView fav = Files.getFileAttributeView(p, BasicFileAttributeView.class);
        // setTimes takes last-modified, then last-access, then creation time. A null from
        // toFileTime leaves that time unchanged.
        fav.setTimes(toFileTime(writeTime), toFileTime(accessTime), toFileTime(createTime));
    }

    @Override
    public void move(String srcPath, String destPath) throws IOException {
        // Without copy options both move and copy throw when the target already exists.
        Files.move(resolvePath(srcPath), resolvePath(destPath));
    }

    @Override
    public void copy(String srcPath, String destPath) throws IOException {
        Files.copy(resolvePath(srcPath), resolvePath(destPath));
    }

    @Override
    public void cancelWriteFile(String path) {

    }

    @Override
    public void setDiskQuota(SessionDisk.DiskQuota quota, String value) {
        diskQuotas.put(quota, value);
    }

    @Override
    public void setDiskQuota(SessionDisk.DiskQuota quota, Long value) {
        // Quotas are kept as strings, so the Long overload stores the decimal text: 1048576
        // becomes "1048576".
        diskQuotas.put(quota, String.valueOf(value));
    }

    @Override
    public String getDiskQuota(SessionDisk.DiskQuota quota) {
        return diskQuotas.get(quota);
    }

    @Override
    public Long getDiskQuotaAsLong(SessionDisk.DiskQuota quota) {
        // Throws NumberFormatException when the quota was never set or holds text that is not a
        // long.
        return Long.parseLong(getDiskQuota(quota));
    }

    /**
     * Maps a disk path to the local file system, with null meaning the root. One leading "~" and
     * then one leading "/" are dropped, so "~/a/b" resolves to "a/b" under the root.
     */
    private java.nio.file.Path resolvePath(String fileName) {
        if (fileName == null) {
            fileName = "";
        }
        if (fileName.startsWith("~")) {
            fileName = fileName.substring(1);
        }
        if (fileName.startsWith("/")) {
            fileName = fileName.substring(1);
        }

        // Checking against the normalized absolute root catches paths like "a/../../x", which
        // throw InvalidPathException. The returned path keeps the caller's form and is not
        // normalized.
        java.nio.file.Path root = rootPath.toAbsolutePath().normalize();
        if (!root.resolve(fileName).normalize().startsWith(root)) {
            throw new java.nio.file.InvalidPathException(fileName, "path is outside the disk base folder");
        }

        return rootPath.resolve(fileName);
    }

    // 0 and -1 mean "leave this time unchanged"
    private FileTime toFileTime(long t) {
        if (t == 0 || t == -1) {
            return null;
        } else {
            return FileTime.fromMillis(t);
        }
    }

    @Override
    public void onSessionClosed() {

    }
}
