package com.zentario.cloudstorage;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Object store operations on full keys. Directory keys end in "/".
 */
public interface CloudStorageClient {

    void makeDir(String key) throws IOException;

    /**
     * Null when there is no object under the key.
     */
    CloudObjectMetadata getObjectMeta(String key) throws IOException;

    boolean isExists(String key) throws IOException;

    void deleteFile(String key) throws IOException;

    void read(String key, long offset, int length, byte[] buf, int bufOffset) throws IOException;

    InputStream readAsStream(String key) throws IOException;

    /**
     * Reads the stream to its end and stores it under the key, replacing an existing object.
     * Failures are unchecked, as in the store SDKs.
     */
    void putObject(String key, InputStream in, CloudObjectMetadata metadata, Object options);

    /**
     * The objects directly below the prefix, like a listing with "/" as delimiter.
     */
    List<CloudObjectMetadata> listAll(String prefix) throws IOException;

    void move(String srcKey, String dstKey, Object options) throws IOException;

    void copy(String srcKey, String dstKey, Object options) throws IOException;
}
