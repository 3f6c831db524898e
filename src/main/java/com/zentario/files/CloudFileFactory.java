package com.zentario.files;

import com.zentario.cloudstorage.CloudStorageFactory;
import com.zentario.files.nfs.LocalCloudFile;

public class CloudFileFactory {

    /**
     * NONE (or no method) opens the path on the local file system. A cloud method opens the path
     * in the bucket's folder of the cloud storage stand-in (see CloudStorageFactory).
     */
    public static CloudFile newFile(PersistentMethod method, String path, String mode, String bucket) {
        if (method == null || method == PersistentMethod.NONE) {
            return new LocalCloudFile(path, mode);
        }
        return new LocalCloudFile(CloudStorageFactory.standInFolder(bucket).resolve(path.replaceFirst("^/+", "")).toString(), mode);
    }
}
