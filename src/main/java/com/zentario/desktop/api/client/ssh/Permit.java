package com.zentario.desktop.api.client.ssh;

/**
 * A command permit applied for at the host.
 */
public class Permit {
    private int id;

    public int getId() {
        return id;
    }
}
