package com.zentario.cloudstorage;

/**
 * A client of a store whose objects can be written as one growing stream (OSS, Azure Blob).
 */
public interface AppendCloudStorageClient extends CloudStorageClient {
}
