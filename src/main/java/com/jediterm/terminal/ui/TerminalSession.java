/*
 * Contract for a terminal session: start it, reach its terminal and connector, and close it.
 */
package com.jediterm.terminal.ui;

import com.jediterm.terminal.TtyConnector;
import com.jediterm.terminal.model.JediTerminal;

public interface TerminalSession {
    void start();
    JediTerminal getTerminal();
    TtyConnector getTtyConnector();
    void close();
}
