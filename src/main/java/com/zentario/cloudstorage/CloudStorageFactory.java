package com.zentario.cloudstorage;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Makes the storage client of one endpoint and hands it out, with the endpoint's key prefix, to
 * the session file systems.
 * <p>
 * No cloud SDK is shipped: a cloud endpoint is served by the local-folder client over the folder
 * that the setting {@value #LOCAL_ROOT_PROPERTY} names, one sub folder per bucket. That folder is
 * the stand-in for the cloud object store.
 */
public class CloudStorageFactory {

    public static final String LOCAL_ROOT_PROPERTY = "zentario.cloudstorage.localRoot";

    private final StorageEndpoint endpoint;

    private CloudStorageClient client;

    public CloudStorageFactory(StorageEndpoint endpoint) {
        this.endpoint = endpoint;
    }

    /**
     * stsRoleSession names the role session a cloud SDK signs in with; the folder client needs no
     * sign-in.
     */
    public CloudStorageLocationClient getOssLocationAccount(String stsRoleSession) {
        return new CloudStorageLocationClient(client(), endpoint.getPathPrefix());
    }

    private synchronized CloudStorageClient client() {
        if (client == null) {
            client = endpoint instanceof LocalFsStorageEndpoint
                    ? new LocalFsStorageClient(Paths.get(((LocalFsStorageEndpoint) endpoint).getRootPath()))
                    : new LocalFsStorageClient(standInFolder(((CloudStorageEndpoint) endpoint).getBucketName()));
        }
        return client;
    }

    /**
     * The folder that stands in for a cloud bucket.
     */
    public static Path standInFolder(String bucket) {
        String root = System.getProperty(LOCAL_ROOT_PROPERTY);
        if (root == null) {
            throw new IllegalStateException("no client for cloud storage, set -D" + LOCAL_ROOT_PROPERTY);
        }
        return Paths.get(root, bucket == null ? "" : bucket);
    }
}
