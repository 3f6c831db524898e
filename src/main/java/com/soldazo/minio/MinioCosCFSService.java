/*
 * Keeps writes to a file in a local cache while it is open, then uploads the cached file as one
 * object when the last handle closes. createNewFile and write fill a LocalFile entry. While that
 * entry holds a file, loadInfo reports it instead of remote metadata. When the last handle closes,
 * the base class calls submitFile to upload the entry or cancelFile to discard it. Used capacity
 * grows with each written length and shrinks only when a write is cancelled or the object is
 * deleted.
 */
package com.soldazo.minio;

import com.zentario.cloudstorage.CloudObjectMetadata;
import com.zentario.cloudstorage.CloudStorageFactory;
import com.zentario.common.util.IOUtil;
import com.zentario.desktop.api.disk.FileEntity;
import com.soldazo.cos.LocalFile;
import com.soldazo.cos.LocalFileCache;
import com.soldazo.oss.AbstractCloudStorageCFSService;
import com.soldazo.oss.CFSServiceListener;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

public class MinioCosCFSService extends AbstractCloudStorageCFSService {
    /**
     * Cache of files being written, keyed by path. Entries are removed on submit or cancel, and
     * the whole cache is destroyed when the session closes.
     */
    private LocalFileCache localFileCache = new LocalFileCache();

    public MinioCosCFSService(CloudStorageFactory ossAccountFactory, String stsRoleSession, int sessionId,
                              CFSServiceListener listener) {
        super(ossAccountFactory, stsRoleSession, sessionId, listener);
    }

    @Override
    protected String preparePath(String path) {
        // Turns backslashes into slashes and drops one leading slash, so "\a\b.txt" becomes
        // "a/b.txt".
        path = path.replaceAll("\\\\", "/");
        if (path.startsWith("/"))
            path = path.substring(1);
        return path;
    }

    @Override
    protected CloudObjectMetadata prepareCloudObjectMetadata(CloudObjectMetadata objectMetadata) {
        return objectMetadata;
    }

    @Override
    public boolean createNewFile(String path) throws IOException {
        // Only a remote existence check is made. The new file exists just in the local cache until
        // close uploads it.
        if (exists(path)) {
            log.warn("create new file failed: already exists:{}", path);
            throw new IOException("already exists");
        }
        log.debug("create new file {}", path);
        localFileCache.getOrCreate(path);
        return true;
    }

    @Override
    public FileEntity loadInfo(String path, Boolean isDir) throws IOException {
        log.debug("loadInfo {}", path);
        LocalFile localFile = localFileCache.get(path);
        if (localFile != null) {
            // Locking the entry keeps submitFile or cancelFile from cleaning its file during the
            // read. An entry with no file falls through to remote metadata.
            synchronized (localFile) {
                if (localFile.getFile() != null)
                    return fromLocalFile(path, localFile);
            }
        }
        return super.loadInfo(path, isDir);
    }

    private FileEntity fromLocalFile(String path, LocalFile localFile) {
        FileEntity entity = new FileEntity();
        entity.setExists(true);
        entity.setDirectory(false);
        entity.setReadonly(false);
        entity.setName(path);
        entity.setSize(localFile.getFile().length());
        return entity;
    }

    @Override
    public void write(String path, long fileOffset, byte[] buf, int bufOffSet, int len) throws IOException {
        log.debug("write file, path: {}, offset:{}, len:{}", path, fileOffset, len);
        // Writes to a path flagged by cancelWriteFile are dropped and not counted toward capacity.
        if (cancelWriteFiles.containsKey(path))
            return;
        localFileCache.write(path, fileOffset, buf, bufOffSet, len);
        addUsedCapacity(len);
    }

    @Override
    public boolean delete(String path) throws IOException {
        localFileCache.clean(path);
        return super.delete(path);
    }

    @Override
    public boolean deleteIfExists(String path) throws IOException {
        localFileCache.clean(path);
        return super.deleteIfExists(path);
    }

    @Override
    protected void cancelFile(String path) {
        LocalFile localFile = localFileCache.remove(path);
        if (localFile == null)
            return;
        synchronized (localFile) {
            // The length is read before clean() so the capacity added by earlier writes can be
            // subtracted back.
            long fileLength = localFile.getFile().length();
            log.debug("cancel upload file to minio: {}, size:{}", localFile.getFile(), fileLength);
            localFile.clean();
            addUsedCapacity(-fileLength);
        }
    }

    @Override
    protected void submitFile(String path) throws FileNotFoundException {
        LocalFile localFile = localFileCache.remove(path);
        if (localFile == null)
            return;
        synchronized (localFile) {
            FileInputStream is = null;
            try {
                if (log.isDebugEnabled())
                    log.debug("uploading file to minio: {}", localFile.getFile());
                long t1 = System.currentTimeMillis();
                is = new FileInputStream(localFile.getFile());
                String realPath = realPath(path);
                long fileLength = localFile.getFile().length();
                // Uploads under the prefixed key, using the local file length as the content
                // length.
                client().putObject(realPath, is,
                        prepareCloudObjectMetadata(new CloudObjectMetadata(realPath, new Date(), fileLength)), null);
                long t2 = System.currentTimeMillis();
                // The rate keeps two decimals. For example, 10 MiB in 2000 ms gives
                // 10485760*100000/1048576 = 1000000, then /2000 = 500, then /100 = 5.0 MB/s. The
                // Math.max keeps the divisor at least 1 ms.
                if (log.isDebugEnabled())
                    log.debug("uploaded file to minio: {}, cost: {}ms, size: {}, rate: {}MB/s", localFile.getFile(), t2 - t1, fileLength,
                            (double) (fileLength * 100000 / 1024 / 1024 / Math.max(t2 - t1, 1L)) / 100);
            } finally {
                IOUtil.closeQuietly(is);
                // The local copy is cleaned even when the upload throws, so a failed upload cannot
                // be retried from this cache.
                localFile.clean();
            }
        }
    }

    @Override
    public void setAttribute(String path, long createTime, long accessTime, long modifyTime, int attributes)
            throws IOException {
        log.warn("MINIO 未实现setAttribute : {}", realPath(path));
    }

    @Override
    public void onSessionClosed() {
        try {
            // Errors are logged rather than rethrown, so session shutdown continues.
            localFileCache.destroy();
        } catch (Throwable throwable) {
            log.error("destroy local file cache error", throwable);
        }
    }
}
