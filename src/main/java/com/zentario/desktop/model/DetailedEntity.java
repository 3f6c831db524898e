/*
 * Named entity carrying a description and a user name, both given to the constructor, plus a
 * ConnectionContext; all three can be changed through setters.
 */
package com.zentario.desktop.model;

import com.zentario.desktop.ssh.ConnectionContext;

public class DetailedEntity extends BaseEntity {

    private String description;

    private String username;

    /**
     * Not set by the constructor, so it stays null until setSession is called.
     */
    private ConnectionContext session;

    public DetailedEntity(String name, String description, String username) {
        super(name);

        this.description = description;
        this.username = username;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public ConnectionContext getSession() {
        return session;
    }

    public void setSession(ConnectionContext session) {
        this.session = session;
    }
}
