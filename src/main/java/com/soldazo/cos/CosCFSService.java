/*
 * Stores a session's files in cloud object storage by staging writes in local temporary files and
 * uploading each file whole. write and createNewFile put data into one LocalFileCache entry per
 * path, and loadInfo reports a staged file from its local copy until it is submitted. submitFile
 * uploads the staged file with user and session headers and deletes it, cancelFile discards it and
 * returns its size to the used capacity, and delete and session close remove staged files. Submit
 * and cancel lock the LocalFile, so no write can run on it while it is uploaded or cleaned.
 */
package com.soldazo.cos;

import com.zentario.cloudstorage.CloudObjectMetadata;
import com.zentario.cloudstorage.CloudStorageFactory;
import com.zentario.common.util.IOUtil;
import com.zentario.desktop.api.disk.CFSService;
import com.zentario.desktop.api.disk.FileEntity;
import com.soldazo.oss.AbstractCloudStorageCFSService;
import com.soldazo.oss.CFSServiceListener;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

public class CosCFSService extends AbstractCloudStorageCFSService implements CFSService {
    //到cfs结束时，put到cos中
    private LocalFileCache localFileCache = new LocalFileCache();

    public CosCFSService(CloudStorageFactory ossAccountFactory, String stsRoleSession, int sessionId, CFSServiceListener cfsServiceListener) {
        super(ossAccountFactory, stsRoleSession, sessionId, cfsServiceListener);
    }

    @Override
    public boolean isKeyValueFS() {
        return true;
    }

    /**
     * Adds a leading slash when one is missing, so 'dir/a.txt' becomes '/dir/a.txt'.
     */
    @Override
    protected String preparePath(String path) {
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        return path;
    }

    /**
     * Adds bizAttr only when a user id exists, but always adds creatorid; with no user id,
     * creatorid holds the text 'null' because of string concatenation. A null metadata object is
     * returned unchanged.
     */
    @Override
    protected CloudObjectMetadata prepareCloudObjectMetadata(CloudObjectMetadata objectMetadata) {
        if (objectMetadata != null) {
            if (this.getUserId() != null) {
                objectMetadata.getUserHeaders().put("bizAttr", String.valueOf(this.getUserId()));
            }
            objectMetadata.getUserHeaders().put("creatorid", "" + this.getUserId());
            objectMetadata.getUserHeaders().put("sessionid", "" + this.getSessionId());
        }
        return objectMetadata;
    }

    /**
     * Throws IOException if exists reports the path; otherwise only an empty local temp file is
     * registered, and nothing reaches storage until submitFile.
     */
    public boolean createNewFile(String path) throws IOException {
        if (exists(path)) {
            log.warn("create new file failed: already exists");
            throw new IOException("already exists");
        } else {
            log.debug("create new file {}", path);
            localFileCache.getOrCreate(path);
            return true;
        }
    }

    @Override
    public FileEntity loadInfo(String path, Boolean isDir) throws IOException {
        log.debug("loadInfo {}", path);
        //如果在本地的临时文件缓存中有，那么这是没有提交的
        //TODO 可能还要考虑文件夹的问题，但不确定文件夹的处理流程
        LocalFile localFile = localFileCache.get(path);
        if (localFile != null) {
            // Locked so that a concurrent submit or cancel cannot delete the file between the null
            // check and the size read; after clean, getFile is null and the stored entry is used
            // instead.
            synchronized (localFile) {
                if (localFile.getFile() != null) {
                    return fromLocalFile(path, localFile);
                }
            }
        }
        return super.loadInfo(path, isDir);
    }

    /**
     * The size is the current staged length, so it grows as writes arrive; the name is set to the
     * full path.
     */
    private FileEntity fromLocalFile(String path, LocalFile localFile) {
        FileEntity entity = new FileEntity();
        entity.setExists(true);
        entity.setReadonly(false);
        entity.setDirectory(false);
        entity.setName(path);
        entity.setSize(localFile.getFile().length());
        return entity;
    }

    public void write(String path, long fileOffset, byte[] buf, int bufOffSet, int len) throws IOException {
        log.debug("write file, path: {}, offset:{}, len:{}", path, fileOffset, len);
        // Writes to a path listed in the parent's cancelWriteFiles are dropped silently, with no
        // error and no change to capacity.
        if (cancelWriteFiles.containsKey(path)) {
            return;
        }

        //写入本地临时文件
        localFileCache.write(path, fileOffset, buf, bufOffSet, len);

        // Adds the byte count of this write to the used capacity.
        addUsedCapacity(len);
    }

    @Override
    public boolean delete(String path) throws IOException {
        //清理本地临时文件
        localFileCache.clean(path);
        //不管临时文件删除没删除，都调用一次父类的接口
        return super.delete(path);
    }

    @Override
    public boolean deleteIfExists(String path) throws IOException {
        //清理本地临时文件
        localFileCache.clean(path);
        //不管临时文件删除没删除，都调用一次父类的接口
        return super.deleteIfExists(path);
    }


    @Override
    protected void cancelFile(String path) {
        // Removing the entry from the cache first means a write that arrives afterwards creates a
        // fresh temp file instead of reusing the one being discarded.
        LocalFile localFile = localFileCache.remove(path);
        if (localFile == null) {
            return;
        }
        //这里需要进行线程同步，不能上传的时候同时进行了写操作
        synchronized (localFile) {
            // The length is read before clean, because clean deletes the file and nulls the
            // reference.
            long fileLength = localFile.getFile().length();
            log.debug("cancel upload file to cos: {}, size:{}", localFile.getFile(), fileLength);
            //cancel upload，删除本地临时文件
            localFile.clean();
            addUsedCapacity(-fileLength);
        }
    }

    @Override
    protected void submitFile(String path) throws FileNotFoundException {
        // Taken out of the cache before the upload, so later writes to this path stage a new file.
        LocalFile localFile = localFileCache.remove(path);
        if (localFile == null) {
            return;
        }
        //这里需要进行线程同步，不能上传的时候同时进行了写操作
        synchronized (localFile) {
            FileInputStream is = null;
            try {
                log.debug("uploading file to cos: {}", localFile.getFile());
                long t1 = System.currentTimeMillis();
                is = new FileInputStream(localFile.getFile());
                String realPath = realPath(path);
                long fileLength = localFile.getFile().length();
                // Uploads under the path from realPath, with the file length as the object size
                // and the current time, plus the headers from prepareCloudObjectMetadata.
                client().putObject(realPath, is, prepareCloudObjectMetadata(new CloudObjectMetadata(realPath, new Date(), fileLength)), null);
                long t2 = System.currentTimeMillis();
                // The rate keeps two decimals. Example: 5 MB in 2000 ms gives 5*100000/2000 = 250,
                // logged as 2.5 MB/s.
                log.debug("uploaded file to cos: {}, cost: {}ms, size: {}, rate: {}MB/s", localFile.getFile(), (t2 - t1), fileLength, (double) (fileLength * 100000 / 1024 / 1024 / Math.max(1L, t2 - t1)) / 100);
            } finally {
                // Runs on success and on failure, so after a failed upload the staged data is
                // gone.
                IOUtil.closeQuietly(is);
                //这里清理本地临时文件了
                localFile.clean();
            }
        }
    }

    /**
     * Only logs a warning; the times and attributes are not stored.
     */
    public void setAttribute(String path, long createTime, long accessTime, long modifyTime, int attributes) throws IOException {
        //TODO 要在COS上设置meta信息？
        log.warn("COS 未实现setAttribute : {}", realPath(path));
    }

    /**
     * Deletes all staged files still pending; any Throwable is logged, not thrown, so closing the
     * session goes on.
     */
    @Override
    public void onSessionClosed() {
        try {
            localFileCache.destroy();
        } catch (Throwable throwable) {
            log.error("destroy local file cache error", throwable);
        }
    }
}
