package com.zentario.cloudstorage;

/**
 * A folder of the local file system used as an object store.
 */
public class LocalFsStorageEndpoint extends StorageEndpoint {

    private String rootPath;

    public LocalFsStorageEndpoint() {
        setStorageType(StorageType.local);
    }

    public String getRootPath() {
        return rootPath;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }
}
