package com.zentario.files;

/**
 * Where recordings are kept: NONE is the local file system, the others a cloud object store.
 */
public enum PersistentMethod {
    NONE, OSS, MINIO, S3, COS, BLOB
}
