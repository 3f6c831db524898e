/*
 * Lists the two login methods, each paired with the numeric id returned by getId.
 */
package com.zentario.desktop.api.client.ssh;

public enum AuthMethod {

    PASSWORD(0),
    PRIVATEKEY(1);
    private int id;

    AuthMethod(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
