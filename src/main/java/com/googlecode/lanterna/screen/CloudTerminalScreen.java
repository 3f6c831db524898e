package com.googlecode.lanterna.screen;

import com.zentario.desktop.login.ui.TerminalProvider;

import java.io.IOException;

/**
 * Screen over the terminal of an incoming SSH session. Its size is the one the SSH client
 * announced (TerminalProvider), and stopping the screen leaves that terminal open, because the
 * session goes on after the text UI.
 */
public class CloudTerminalScreen extends TerminalScreen {

    public CloudTerminalScreen(TerminalProvider terminal) throws IOException {
        super(terminal);
    }
}
