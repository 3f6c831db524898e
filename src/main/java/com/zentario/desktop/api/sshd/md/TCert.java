package com.zentario.desktop.api.sshd.md;

/**
 * A credential of a host that the user may log in with.
 */
public class TCert {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
