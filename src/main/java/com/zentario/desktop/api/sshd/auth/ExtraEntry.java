package com.zentario.desktop.api.sshd.auth;

/**
 * A name/value pair that comes with an authentication answer.
 */
public class ExtraEntry {
    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
