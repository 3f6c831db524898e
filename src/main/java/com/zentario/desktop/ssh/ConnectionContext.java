package com.zentario.desktop.ssh;

/**
 * The connection behind a login form: login answers null (or blank) when the user is signed in,
 * else the error text to show; logout gives the connection up.
 */
public interface ConnectionContext {
    String login(String userName, String password);

    void logout();
}
