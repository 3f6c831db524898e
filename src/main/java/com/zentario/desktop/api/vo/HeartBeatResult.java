/*
 * Carries one session's heartbeat status together with disk quota values keyed by
 * SessionDisk.DiskQuota. Values are stored as strings and converted back on demand.
 */
package com.zentario.desktop.api.vo;

import com.zentario.files.disk.SessionDisk;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HeartBeatResult implements Serializable {

    private int sessionId;
    private int status;

    private Map<SessionDisk.DiskQuota, String> diskQuotaMap = new ConcurrentHashMap<>();

    public HeartBeatResult() {
    }

    public HeartBeatResult(int sessionId, int status) {
        this.sessionId = sessionId;
        this.status = status;
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * String.valueOf turns 1024L into "1024" and a null value into "null", so the
     * ConcurrentHashMap never gets a null value; a null key still throws NullPointerException.
     */
    public void setDiskQuota(SessionDisk.DiskQuota key, Object val) {
        this.diskQuotaMap.put(key, String.valueOf(val));
    }

    public String getDiskQuota(SessionDisk.DiskQuota key) {
        return this.diskQuotaMap.get(key);
    }

    public Long getDiskQuotaAsLong(SessionDisk.DiskQuota key) {
        // Throws NumberFormatException when the key is absent, since get returns null, or when the
        // stored text is not a long, such as "null".
        return Long.parseLong(getDiskQuota(key));
    }

    public Map<SessionDisk.DiskQuota, String> getDiskQuotaMap() {
        return diskQuotaMap;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("HeartBeatResult{");
        sb.append("sessionId=").append(sessionId);
        sb.append(", status=").append(status);
        sb.append(", diskQuotaMap=").append(diskQuotaMap);
        sb.append('}');
        return sb.toString();
    }
}
