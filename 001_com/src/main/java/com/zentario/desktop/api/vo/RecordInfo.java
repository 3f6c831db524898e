package com.zentario.desktop.api.vo;

/**
 * A recording known to the host.
 */
public class RecordInfo {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
