package com.zentario.desktop.login.ui;

import com.googlecode.lanterna.terminal.Terminal;

/**
 * Terminal of an incoming SSH session whose size is the one the client announced, not one
 * queried from the stream.
 */
public interface TerminalProvider extends Terminal {
    int getColumns();

    int getRows();
}
