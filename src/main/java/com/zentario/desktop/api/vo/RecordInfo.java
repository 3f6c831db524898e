package com.zentario.desktop.api.vo;

import com.zentario.files.PersistentMethod;

/**
 * A recording known to the host: its command and meta files and where they are stored.
 */
public class RecordInfo {
    private String id;
    private String recordFile;
    private String metaFile;
    private PersistentMethod persistentMethod;
    private String bucket;
    private Integer teamId;
    private Integer sessionId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRecordFile() {
        return recordFile;
    }

    public String getMetaFile() {
        return metaFile;
    }

    public PersistentMethod getPersistentMethod() {
        return persistentMethod;
    }

    public String getBucket() {
        return bucket;
    }

    public Integer getTeamId() {
        return teamId;
    }

    public Integer getSessionId() {
        return sessionId;
    }
}
