/*
 * Serializable description of a disk mapped into a session: identity, mapped path, read-only flag,
 * used and total capacity in bytes, whether it sits on the agent, and how it is persisted. Any
 * non-null PersistentMethod must itself be Serializable for writing to succeed, while the live
 * SessionDisk travels with it only in memory.
 */
package com.zentario.desktop.api.vo;

import com.zentario.files.PersistentMethod;
import com.zentario.files.disk.SessionDisk;

import java.io.Serializable;

public class DataStorageInfo implements Serializable {

    /**
     * Java serialization checks this id; changing it makes data written with the old value fail to
     * read with InvalidClassException.
     */
    private static final long serialVersionUID = 4267031233868804423L;

    private int id; //磁盘id
    private String name;
    private String basePath = null;// 映射磁盘的路径
    private boolean readonly = false;// 是否只读

    /** 已使用容量 byte */
	private long usedCapacity = 0l;

    /** 总容量 byte */
	private long allCapacity = 0l;

    private boolean onAgent;// 是否挂载在代理端

    /**
     * 持久化方式
     */
    private PersistentMethod persistentMethod;

    /**
     * Transient, so serialization skips it and a deserialized copy holds null here until
     * setSessionDisk is called again.
     */
    private transient SessionDisk sessionDisk;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public long getUsedCapacity() {
        return usedCapacity;
    }

    public void setUsedCapacity(long usedCapacity) {
        this.usedCapacity = usedCapacity;
    }

    public long getAllCapacity() {
        return allCapacity;
    }

    public void setAllCapacity(long allCapacity) {
        this.allCapacity = allCapacity;
    }

    public boolean isOnAgent() {
        return onAgent;
    }

    public void setOnAgent(boolean onAgent) {
        this.onAgent = onAgent;
    }

    public PersistentMethod getPersistentMethod() {
        return persistentMethod;
    }

    public void setPersistentMethod(PersistentMethod persistentMethod) {
        this.persistentMethod = persistentMethod;
    }

    public void setSessionDisk(SessionDisk sessionDisk) {
        this.sessionDisk = sessionDisk;
    }

    public SessionDisk getSessionDisk() {
        return sessionDisk;
    }
}
