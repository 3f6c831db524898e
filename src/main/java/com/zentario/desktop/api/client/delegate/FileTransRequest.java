/*
 * Carries one file-transfer request. Request type, identity and disk operation are fixed at
 * construction; path, disk file, byte range, extra parameters, job id, request index and disk
 * quota entries are filled in afterwards through setters. Params can be stored either as a copied
 * tail of a larger argument array or as the caller's own array. toString prints every field, with
 * params expanded element by element.
 */
package com.zentario.desktop.api.client.delegate;

import com.zentario.desktop.api.client.ssh.disk.DiskOperation;
import com.zentario.files.disk.SessionDisk;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileTransRequest implements Serializable {
    
    private int identity;

    private int requestType;
    private DiskOperation operation;

    private String path;
    private String diskFile;
    private Long offset;
    private Long size;

    private String[] params;

    private String jobId;

    private int requestIndex;

    /**
     * Quota entries go into a ConcurrentHashMap, so a null key or value passed to setDiskQuota
     * throws NullPointerException, and setting the same key again replaces the earlier value.
     */
    private Map<SessionDisk.DiskQuota, String> diskQuotaMap = new ConcurrentHashMap<>();

    /**
     * Only these three fields are set here, and none of them has a setter; the other fields stay
     * null or zero, and the quota map stays empty, until their setters run.
     */
    public FileTransRequest(int requestType, int identity, DiskOperation operation) {
        this.requestType = requestType;
        this.identity = identity;
        this.operation = operation;
    }

    // Keeps the elements of the given array starting at startIdx.
    public void copyParams(String[] params, int startIdx) {
        // Example: params of length 5 with startIdx 2 gives a new array of length 3 holding
        // elements 2 to 4. A startIdx equal to the length gives an empty array, and a larger one
        // makes the length negative and throws NegativeArraySizeException.
        this.params = new String[params.length - startIdx];
        System.arraycopy(params, startIdx, this.params, 0, this.params.length);
    }



    // Getters & Setters

    public int getRequestType() {
        return requestType;
    }

    public int getIdentity() {
        return identity;
    }

    public DiskOperation getOperation() {
        return operation;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDiskFile() {
        return diskFile;
    }

    public void setDiskFile(String diskFile) {
        this.diskFile = diskFile;
    }

    public Long getOffset() {
        return offset;
    }

    public void setOffset(Long offset) {
        this.offset = offset;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public String[] getParams() {
        return params;
    }

    /**
     * Unlike copyParams, this keeps the caller's array itself, so later writes to that array show
     * up in this request.
     */
    public void setParams(String[] params) {
        this.params = params;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public int getRequestIndex() {
        return requestIndex;
    }

    public void setRequestIndex(int requestIndex) {
        this.requestIndex = requestIndex;
    }

    public void setDiskQuota(SessionDisk.DiskQuota key, String value) {
        this.diskQuotaMap.put(key, value);
    }

    public Map<SessionDisk.DiskQuota, String> getDiskQuotaMap() {
        return diskQuotaMap;
    }

    @Override
    public String toString() {
        return "FileTransRequest{" +
                "identity=" + identity +
                ", requestType=" + requestType +
                ", operation=" + operation +
                ", path='" + path + '\'' +
                ", diskFile='" + diskFile + '\'' +
                ", offset=" + offset +
                ", size=" + size +
                ", params=" + Arrays.toString(params) +
                ", jobId='" + jobId + '\'' +
                ", requestIndex=" + requestIndex +
                ", diskQuotaMap=" + diskQuotaMap +
                '}';
    }
}
