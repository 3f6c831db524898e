package com.zentario.desktop.api.sshd.md;

/**
 * A team of the signed-in user, as the desktop handler answers it ("teams").
 */
public class TTeam {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
