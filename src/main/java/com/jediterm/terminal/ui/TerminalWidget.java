/*
 * Contract for a widget that builds sessions over a connector and resizes its grid.
 */
package com.jediterm.terminal.ui;

import com.jediterm.terminal.TtyConnector;

public interface TerminalWidget {
  TerminalSession createTerminalSession(TtyConnector ttyConnector);

  void changeSize(int rows, int cols);
}
