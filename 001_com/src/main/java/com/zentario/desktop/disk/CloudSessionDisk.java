package com.zentario.desktop.disk;

import com.zentario.desktop.api.consumer.CmdConsumer;
import com.zentario.desktop.api.disk.CFSService;
import com.zentario.files.disk.SessionDisk;

import java.io.IOException;
import java.util.Map;

/**
 * 云存储会话磁盘: a session disk whose files and quotas are those of a CFSService (the cloud
 * store the host names for the disk's type and base path).
 */
public class CloudSessionDisk implements SessionDisk {

    private final DiskType type;
    private final String basePath;
    private final CFSService cfsService;

    public CloudSessionDisk(DiskType type, String basePath, CFSService cfsService) {
        this.type = type;
        this.basePath = basePath;
        this.cfsService = cfsService;
    }

    @Override
    public DiskType getType() {
        return type;
    }

    @Override
    public String getBasePath() {
        return basePath;
    }

    @Override
    public void setDiskQuota(DiskQuota quota, String value) {
        cfsService.setDiskQuota(quota, value);
    }

    @Override
    public void setDiskQuota(DiskQuota quota, Long value) {
        cfsService.setDiskQuota(quota, value);
    }

    @Override
    public void setDiskQuotaMap(Map<DiskQuota, String> quotas) {
        for (Map.Entry<DiskQuota, String> entry : quotas.entrySet()) {
            setDiskQuota(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public String getDiskQuota(DiskQuota quota) {
        return cfsService.getDiskQuota(quota);
    }

    @Override
    public Long getDiskQuotaAsLong(DiskQuota quota) {
        return cfsService.getDiskQuotaAsLong(quota);
    }

    @Override
    public void onSessionClosed() {
        cfsService.onSessionClosed();
    }

    @Override
    public boolean isUseAble() {
        return true;
    }

    @Override
    public CFSService getCFSService() {
        return cfsService;
    }

    @Override
    public long getFileSize(String file) throws IOException {
        return cfsService.loadInfo(file, false).getSize();
    }

    /**
     * The browser's file operations go to the session's file transfer, not to this disk.
     */
    @Override
    public void handleFileOperation(CmdConsumer consumer, int cmdIndex, String[] params) {
        throw new UnsupportedOperationException("不支持此操作");
    }
}
