package com.zentario.cloudstorage;

/**
 * How a bucket is signed in to: its own access key pair, or a role assumed with the RAM key.
 */
public enum CredentialsType {
    accessKey,
    ramRole
}
