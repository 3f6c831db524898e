package com.zentario.files.disk;

import com.zentario.desktop.api.disk.CFSService;
import com.zentario.desktop.api.disk.FileOperator;

import java.util.Map;

/**
 * A disk mapped into a desktop session: file operations, its quotas, and the file service that
 * holds its files.
 */
public interface SessionDisk extends FileOperator {

    enum DiskType {
        Local, MINIO, OSS, COS, S3, BLOB, Agent
    }

    enum DiskParam {
        BASE_PATH
    }

    /**
     * Quota values are kept as decimal strings of bytes.
     */
    enum DiskQuota {
        MAX_CAPACITY, USED_CAPACITY, REMAIN_TRAFFIC
    }

    DiskType getType();

    String getBasePath();

    void setDiskQuota(DiskQuota quota, String value);

    void setDiskQuota(DiskQuota quota, Long value);

    void setDiskQuotaMap(Map<DiskQuota, String> quotas);

    String getDiskQuota(DiskQuota quota);

    Long getDiskQuotaAsLong(DiskQuota quota);

    void onSessionClosed();

    boolean isUseAble();

    CFSService getCFSService();
}
