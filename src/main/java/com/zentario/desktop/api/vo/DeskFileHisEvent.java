package com.zentario.desktop.api.vo;

/**
 * One file operation of a session (UPLOAD, DOWNLOAD, MKDIR, RENAME, ...) reported to the host's file history.
 */
public class DeskFileHisEvent {
    private String action;
    private String src;
    private String dst;
    private String name;
    private long size;
    private boolean folder;
    private String protocol;
    private Integer fileCopySessionId;
    private boolean success;
    private String diskKey;
    private String failMsg;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getDst() {
        return dst;
    }

    public void setDst(String dst) {
        this.dst = dst;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public boolean isFolder() {
        return folder;
    }

    public void setFolder(boolean folder) {
        this.folder = folder;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public Integer getFileCopySessionId() {
        return fileCopySessionId;
    }

    public void setFileCopySessionId(Integer fileCopySessionId) {
        this.fileCopySessionId = fileCopySessionId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getDiskKey() {
        return diskKey;
    }

    public void setDiskKey(String diskKey) {
        this.diskKey = diskKey;
    }

    public String getFailMsg() {
        return failMsg;
    }

    public void setFailMsg(String failMsg) {
        this.failMsg = failMsg;
    }
}
