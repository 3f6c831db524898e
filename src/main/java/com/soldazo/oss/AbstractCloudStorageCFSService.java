/*
 * Maps file-system style calls onto a cloud object store for one session. realPath turns each path
 * into a prefixed object key, and object metadata becomes FileEntity values. Directories are keys
 * ending in a slash, so deletes, moves and copies retry a path as a directory when no plain object
 * exists. Open and close keep a per-path reference count; when it falls to zero, the subclass
 * uploads or discards the file depending on the cancel flag. Quotas are strings in a map: reads
 * are checked against remaining traffic, and writes and deletes adjust used capacity and notify
 * the listener.
 */
package com.soldazo.oss;

import com.zentario.cloudstorage.CloudObjectMetadata;
import com.zentario.cloudstorage.CloudStorageClient;
import com.zentario.cloudstorage.CloudStorageFactory;
import com.zentario.cloudstorage.CloudStorageLocationClient;
import com.zentario.cloudstorage.oss.CloudOssPath;
import com.zentario.cloudstorage.oss.OssHelper;
import com.zentario.common.util.StringUtil;
import com.zentario.common.util.io.LengthListenerInputStream;
import com.zentario.desktop.api.disk.CFSService;
import com.zentario.desktop.api.disk.FileEntity;
import com.zentario.files.disk.SessionDisk;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractCloudStorageCFSService implements CFSService {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Open-handle count per path. It is changed only under a lock on this map, so concurrent opens
     * and closes do not lose counts.
     */
    protected Map<String, Integer> fileRefMap = new ConcurrentHashMap<>();

    private CloudStorageFactory ossAccountFactory;

    private String stsRoleSession;
    private CloudStorageClient client = null;

    protected int sessionId;

    protected CFSServiceListener cfsServiceListener;

    private Integer userId;

    private String nickname;


    private Map<SessionDisk.DiskQuota, String> diskQuotaMap = new ConcurrentHashMap<>();

    /**
     * Paths flagged by cancelWriteFile. close() removes the flag and discards the file instead of
     * uploading it.
     */
    protected Map<String, Object> cancelWriteFiles = new ConcurrentHashMap<>();

    public AbstractCloudStorageCFSService(CloudStorageFactory ossAccountFactory, String stsRoleSession, int sessionId,
                                          CFSServiceListener listener) {
        this.ossAccountFactory = ossAccountFactory;
        this.stsRoleSession = stsRoleSession;
        this.sessionId = sessionId;
        this.cfsServiceListener = listener;
    }

    protected CloudStorageLocationClient account() {
        return ossAccountFactory.getOssLocationAccount(stsRoleSession);
    }

    /**
     * The client is created on first use and then reused. account() itself is fetched from the
     * factory on every call.
     */
    protected CloudStorageClient client() {
        if (client == null) {
            client = account().getOssClient();
        }
        return client;
    }

    @Override
    public boolean isKeyValueFS() {
        return false;
    }

    /**
     * Joins the account's path prefix and the session path to form the object key.
     */
    protected String realPath(String path) {
        return StringUtil.joinPath(account().getPathPrefix(), path);
    }

    /**
     * Returns the last path segment, ignoring one trailing slash, so "a/b/c/" gives "c". A lone
     * leading slash is kept because p must be above zero, so "/c" stays "/c".
     */
    protected String reletivePath(String path) {
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        int p = path.lastIndexOf('/');
        if (p > 0) {
            path = path.substring(p + 1);
        }
        return path;
    }

    protected abstract String preparePath(String path);

    protected abstract CloudObjectMetadata prepareCloudObjectMetadata(CloudObjectMetadata objectMetadata);

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public String getNickname() {
        return nickname;
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }


    /**
     * Appends a slash to a non-empty path that lacks one. Null and empty paths are returned
     * unchanged.
     */
    protected String asDirectory(String path) {
        if (path != null && path.length() > 0 && !path.endsWith("/")) {
            path = path + '/';
        }
        return path;
    }

    @Override
    public boolean mkdir(String path) throws IOException {
        log.debug("mkdir {}", path);
        client().makeDir(realPath(path));
        return true;
    }

    /**
     * The first open of a path starts its count at one. The entry is never removed, only
     * decremented by removeFileRef.
     */
    @Override
    public void open(String path) throws IOException {
        Integer refCount;
        synchronized (fileRefMap) {
            refCount = fileRefMap.get(path);
            if (refCount == null) {
                refCount = 0;
            }
            refCount++;
            fileRefMap.put(path, refCount);
        }
        log.debug("open file: {}, ref count: {} ", path, refCount);

    }

    @Override
    public void close(String path) throws IOException {
        // Only the close that brings the count to zero or below finishes the file. Earlier closes
        // return at once.
        if (!removeFileRef(path))
            return;
        // Removing the flag here makes the cancel apply to this one close, so a later open and
        // write of the same path uploads normally.
        if (cancelWriteFiles.remove(path) != null) {
            cancelFile(path);
        } else {
            submitFile(path);
        }
    }

    protected abstract void cancelFile(String path);

    protected abstract void submitFile(String path) throws FileNotFoundException, IOException;

    /**
     * Treats a missing entry as zero and reports whether no handles remain. After two opens, the
     * closes give 1 (false) and then 0 (true).
     */
    protected boolean removeFileRef(String path) {
        Integer refCount;
        synchronized (fileRefMap) {
            refCount = fileRefMap.get(path);
            if (refCount == null) {
                refCount = 0;
            }
            refCount--;
            fileRefMap.put(path, refCount);
        }
        log.debug("close file: {} , ref count: {}", path, refCount);
        return refCount <= 0;
    }

    @Override
    public FileEntity loadInfo(String path, Boolean isDir) throws IOException {
        if (isDir != null && isDir) {
            if (!path.endsWith("/")) {
                path = path + "/";
            }
        }
        CloudObjectMetadata ossObjectMetadata = client().getObjectMeta(realPath(path));
        FileEntity fileEntity = fromOSSObjectMetadata(ossObjectMetadata);
        // When the plain key is missing and the caller did not mark the path as a directory, the
        // key is retried with a slash, so "docs" can resolve to "docs/". Names ending in
        // desktop.ini skip this second lookup.
        if (!fileEntity.isExists() && (isDir == null || !isDir) && !path.endsWith("/") && !path.endsWith("desktop.ini")) {
            path = path + "/";
            CloudObjectMetadata tempOssObjectMetadata = client().getObjectMeta(realPath(path));
            FileEntity tempFileEntity = fromOSSObjectMetadata(tempOssObjectMetadata);
            if (tempFileEntity.isExists()) {
                fileEntity = tempFileEntity;
            }
        }
        return fileEntity;
    }

    /**
     * Null metadata yields an entity with only exists set to false. Otherwise the last-modified
     * time, or 0 when absent, fills the create, access and write times.
     */
    protected FileEntity fromOSSObjectMetadata(CloudObjectMetadata ossObjectMetadata) {
        FileEntity fileEntity = new FileEntity();
        if (ossObjectMetadata != null) {
            String originPath = ossObjectMetadata.getPath();
            String path = reletivePath(originPath);

            Date lastModified = ossObjectMetadata.getLastModified();
            long lastModifiedTime = lastModified != null ? lastModified.getTime() : 0;

            fileEntity.setCreateTime(lastModifiedTime);
            fileEntity.setLastAccessTime(lastModifiedTime);
            fileEntity.setLastWriteTime(lastModifiedTime);
            fileEntity.setDirectory(ossObjectMetadata.isDirectory());
            fileEntity.setName(path);
            fileEntity.setSize(ossObjectMetadata.getContentLength());
            fileEntity.setExists(true);
            fileEntity.setReadonly(false);
            fileEntity.setHidden(false);
        } else {
            fileEntity.setExists(false);
        }
        return fileEntity;
    }

    @Override
    public boolean delete(String path) throws IOException {
        // A path with no plain object is taken as a directory key. Its size is read before
        // deleting so used capacity can drop, except for cache files.
        if (!path.endsWith("/") && !exists(path)) {
            path = OssHelper.asDirectory(path);
        }
        path = realPath(path);
        if (log.isDebugEnabled())
            log.debug("delete path : {}", path);
        CloudObjectMetadata objectMeta = client().getObjectMeta(path);
        long objectLength = objectMeta != null ? objectMeta.getContentLength() : 0;
        client().deleteFile(path);

        if (!CloudOssPath.isCacheFile(path)) {
            addUsedCapacity(-objectLength);
        }

        return true;
    }

    @Override
    public boolean deleteIfExists(String path) throws IOException {
        return delete(path);
    }

    @Override
    public boolean exists(String path) throws IOException {
        return client().isExists(realPath(path));
    }

    @Override
    public void read(String path, long offset, byte[] buf, int bufOffset, int length) throws IOException {
        log.debug("read file: {}, offset:{}, len:{}", path, offset, length);
        // The traffic check comes before the fetch, and the listener is told the requested length
        // after it.
        checkTraffic(length);

        String realPath = realPath(path);
        client().read(realPath, offset, length, buf, bufOffset);
        if (cfsServiceListener != null) {
            cfsServiceListener.onTrafficOut(sessionId, realPath, length);
        }
    }

    @Override
    public InputStream readAsStream(String path) throws IOException {
        log.debug("readAsStream file: {}", path);

        // Metadata is loaded first so the whole object size can be checked against remaining
        // traffic. Outgoing traffic is reported with the length the wrapping stream passes to its
        // listener.
        FileEntity fileEntity = loadInfo(path, false);
        checkTraffic(fileEntity.getSize());

        String realPath = realPath(path);
        InputStream in = client().readAsStream(realPath);
        return new LengthListenerInputStream(in, new LengthListenerInputStream.LengthListener() {
            @Override
            public void onLength(long length) {
                //下载成功
                onReadFileFinished(realPath, length);
            }
        });
    }

    private void onReadFileFinished(String path, long readLen) {
        if (cfsServiceListener != null) {
            cfsServiceListener.onTrafficOut(sessionId, path, readLen);
        }
    }

    /**
     * Throws only when the size would push remaining traffic below zero. With 100 remaining, a
     * size of 100 still passes.
     */
    protected void checkTraffic(long size) throws IOException {
        Long remainTraffic = getDiskQuotaAsLong(SessionDisk.DiskQuota.REMAIN_TRAFFIC);
        if ((remainTraffic - size) < 0) {
            log.info("disk traffic exceeded, remainTraffic:{}, required size:{}", remainTraffic, size);
            throw new IOException("disk traffic exceeded");
        }
    }

    @Override
    public void writeFromStream(String path, InputStream inputStream, Long contentLength, boolean needAddCapacity) throws IOException {
        log.debug("writeFromStream: {}", path);
        String realPath = realPath(path);

        // An existing object is deleted first, so the upload replaces it.
        if (client().isExists(realPath)) {
            client().deleteFile(realPath);
        }
        // Capacity is added from the length the stream reports, not from contentLength. It is
        // added only when needAddCapacity is set and the key is not a cache file.
        InputStream csInput = new LengthListenerInputStream(inputStream, new LengthListenerInputStream.LengthListener() {
            @Override
            public void onLength(long length) {
                // 空间大小只增不自动减了，只删除才减
                if (needAddCapacity) {
                    onWriteFileFinished(realPath, length);
                }
            }
        });
        client().putObject(realPath, csInput,
                prepareCloudObjectMetadata(new CloudObjectMetadata(path, new Date(), contentLength)), null);
    }

    private void onWriteFileFinished(String realPath, long readLen) {
        if (!CloudOssPath.isCacheFile(realPath)) {
            addUsedCapacity(readLen);
        }
    }

    @Override
    public List<FileEntity> listEverything(String path) throws IOException {
        List<CloudObjectMetadata> metadatas = client().listAll(realPath(path));
        List<FileEntity> entities = new ArrayList<>();
        for (CloudObjectMetadata ossObjectMetadata : metadatas) {
            entities.add(fromOSSObjectMetadata(ossObjectMetadata));
        }
        return entities;
    }

    @Override
    public List<FileEntity> list(String path) throws IOException {
        if (!path.endsWith("/")) {
            path = path + "/";
        }
        // Unlike listEverything, entries whose path matches the host disk cache pattern are left
        // out.
        List<CloudObjectMetadata> metadatas = client().listAll(realPath(path));
        List<FileEntity> entities = new ArrayList<>();
        for (CloudObjectMetadata ossObjectMetadata : metadatas) {
            Matcher matcher = CloudOssPath.hostDiskCachePattern.matcher(ossObjectMetadata.getPath());
            if (matcher.find())
                continue;
            entities.add(fromOSSObjectMetadata(ossObjectMetadata));
        }
        return entities;
    }

    @Override
    public boolean isDirectory(String path) throws IOException {
        // The subclass normalises the path, and a slash is appended so the directory key is the
        // one looked up.
        path = asDirectory(preparePath(path));
        CloudObjectMetadata metadata = client().getObjectMeta(realPath(path));
        return metadata != null && metadata.isDirectory();
    }

    @Override
    public boolean isEmpty(String path) throws IOException {
        return list(path).isEmpty();
    }

    @Override
    public void move(String src, String dst) throws IOException {
        // As in delete, a source with no plain object is treated as a directory, and the
        // destination is made a directory key to match. An existing destination aborts the call.
        if (!src.endsWith("/") && !exists(src)) {
            src = asDirectory(src);
            dst = asDirectory(dst);
        }
        log.debug("move file: {} -> {}", src, dst);

        if (exists(dst)) {
            throw new IOException("文件" + dst + "已存在");
        }
        client().move(realPath(src), realPath(dst), null);

    }

    @Override
    public void copy(String src, String dst) throws IOException {
        if (!src.endsWith("/") && !exists(src)) {
            src = asDirectory(src);
            dst = asDirectory(dst);
        }
        log.debug("move file: {} -> {}", src, dst);

        if (exists(dst)) {
            throw new IOException("文件" + dst + "已存在");
        }
        client().copy(realPath(src), realPath(dst), null);
    }


    @Override
    public void setDiskQuota(SessionDisk.DiskQuota diskQuota, String value) {
        diskQuotaMap.put(diskQuota, value);
    }

    @Override
    public void setDiskQuota(SessionDisk.DiskQuota diskQuota, Long value) {
        // A Long is stored as its decimal string for getDiskQuotaAsLong to parse back. A null Long
        // is stored as the text "null".
        diskQuotaMap.put(diskQuota, String.valueOf(value));

    }

    @Override
    public String getDiskQuota(SessionDisk.DiskQuota diskQuota) {
        return diskQuotaMap.get(diskQuota);
    }

    @Override
    public Long getDiskQuotaAsLong(SessionDisk.DiskQuota diskQuota) {
        // An unset quota gives null, and a non-numeric value makes Long.parseLong throw
        // NumberFormatException.
        String value = getDiskQuota(diskQuota);
        if (value == null) {
            return null;
        }
        return Long.parseLong(value);
    }

    protected void addUsedCapacity(long len) {
        // The read, add and write share one lock so concurrent writes and deletes do not lose
        // updates; for example, 100 used and len -40 stores 60. The listener is called outside the
        // lock and skipped when len is 0.
        synchronized (diskQuotaMap) {
            Long usedCapacity = getDiskQuotaAsLong(SessionDisk.DiskQuota.USED_CAPACITY);
            if (usedCapacity == null) {
                usedCapacity = 0L;
            }
            usedCapacity += len;
            setDiskQuota(SessionDisk.DiskQuota.USED_CAPACITY, usedCapacity);
        }
        if (cfsServiceListener != null && len != 0) {
            cfsServiceListener.onCapacityChange(sessionId, len);
        }
    }


    @Override
    public void cancelWriteFile(String path) {
        // Only flags the path. The effect comes when close() finds the flag.
        cancelWriteFiles.put(path, true);
    }

    @Override
    public void onSessionClosed() {

    }
}
