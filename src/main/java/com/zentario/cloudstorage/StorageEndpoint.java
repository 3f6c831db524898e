package com.zentario.cloudstorage;

/**
 * Where a storage client works: the kind of store and the key prefix that paths are joined to.
 */
public abstract class StorageEndpoint {

    private StorageType storageType;

    private String pathPrefix;

    public StorageType getStorageType() {
        return storageType;
    }

    public void setStorageType(StorageType storageType) {
        this.storageType = storageType;
    }

    public String getPathPrefix() {
        return pathPrefix;
    }

    public void setPathPrefix(String pathPrefix) {
        this.pathPrefix = pathPrefix;
    }
}
