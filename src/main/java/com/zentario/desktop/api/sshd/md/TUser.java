package com.zentario.desktop.api.sshd.md;

/**
 * The signed-in user, as the desktop handler answers it ("user").
 */
public class TUser {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
