/*
 * Carries one file system action together with its source and target storage endpoints and an
 * optional job id. Static helpers turn a loosely typed map, such as parsed JSON, into a concrete
 * endpoint. getStorageEndpoint reads the map's "storageType" entry through getStorageType. It then
 * binds the whole map to the matching endpoint class with JsonUtil.fromJsonMap.
 */
package com.zentario.common.gateway.fs;

import com.zentario.cloudstorage.CloudStorageEndpoint;
import com.zentario.cloudstorage.LocalFsStorageEndpoint;
import com.zentario.cloudstorage.StorageEndpoint;
import com.zentario.cloudstorage.StorageType;
import com.zentario.common.util.JsonUtil;

import java.util.Map;

public class FsActionRequest {
    private StorageEndpoint srcEndpoint;
    private StorageEndpoint targetEndpoint;
    private FsAction action;
    private Integer jobId;

    public StorageEndpoint getSrcEndpoint() {
        return srcEndpoint;
    }

    public void setSrcEndpoint(StorageEndpoint srcEndpoint) {
        this.srcEndpoint = srcEndpoint;
    }

    public StorageEndpoint getTargetEndpoint() {
        return targetEndpoint;
    }

    public void setTargetEndpoint(StorageEndpoint targetEndpoint) {
        this.targetEndpoint = targetEndpoint;
    }

    public FsAction getAction() {
        return action;
    }

    public void setAction(FsAction action) {
        this.action = action;
    }

    public Integer getJobId() {
        return jobId;
    }

    public void setJobId(Integer jobId) {
        this.jobId = jobId;
    }


    /**
     * Accepts a StorageType, a String resolved by StorageType.byName, or a Map whose "storageType"
     * entry is resolved the same way, recursing as needed. null and any other type give null.
     */
    public static StorageType getStorageType(Object object) {
        if (object == null) {
            return null;
        }
        if (object instanceof StorageType) {
            return (StorageType) object;
        }
        if (object instanceof Map) {
            Map map = (Map) object;
            return getStorageType(map.get("storageType"));
        }



        if (object instanceof String) {
            return StorageType.byName((String) object);
        }

        return null;
    }

    /**
     * Returns null when the map has no usable storage type; the map itself must not be null. A
     * resolved type other than cloud or local throws IllegalArgumentException.
     */
    public static StorageEndpoint getStorageEndpoint(Map map) {
        StorageType storageType = getStorageType(map.get("storageType"));
        if (storageType == null) {
            return null;
        }
        switch (storageType) {
            case cloud:
                return (StorageEndpoint) JsonUtil.fromJsonMap(map, CloudStorageEndpoint.class);
            case local:
                return (StorageEndpoint) JsonUtil.fromJsonMap(map, LocalFsStorageEndpoint.class);
            default:
                throw new IllegalArgumentException("unsupported storageType:" + storageType);
        }
    }
}
