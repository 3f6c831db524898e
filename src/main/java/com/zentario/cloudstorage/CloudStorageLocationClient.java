package com.zentario.cloudstorage;

/**
 * A client together with the key prefix under which one account's files lie.
 */
public class CloudStorageLocationClient {

    private final CloudStorageClient client;

    private final String pathPrefix;

    public CloudStorageLocationClient(CloudStorageClient client, String pathPrefix) {
        this.client = client;
        this.pathPrefix = pathPrefix;
    }

    public CloudStorageClient getOssClient() {
        return client;
    }

    public String getPathPrefix() {
        return pathPrefix;
    }
}
