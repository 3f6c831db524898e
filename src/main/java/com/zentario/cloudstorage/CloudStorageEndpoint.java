package com.zentario.cloudstorage;

/**
 * A bucket of a cloud object store (OSS, COS, S3, MinIO, Azure Blob).
 */
public class CloudStorageEndpoint extends StorageEndpoint {

    private String provider;

    private String bucketName;

    private CredentialsType credentialsType;

    public CloudStorageEndpoint() {
        setStorageType(StorageType.cloud);
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public CredentialsType getCredentialsType() {
        return credentialsType;
    }

    public void setCredentialsType(CredentialsType credentialsType) {
        this.credentialsType = credentialsType;
    }
}
