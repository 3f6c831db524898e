/*
 * Supplies a display name and description for a login option.
 */
package com.zentario.desktop.login.ui;

public interface LoginInfo {
    String getName();

    String getDescription();
}
