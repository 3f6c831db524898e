/*
 * Callback contract that receives commands and size events, each through its own method.
 */
package com.zentario.desktop.filetransfer.zmodem;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.command.SizeCommand;

public interface CommandListener {

    public void onCommand(Command cmd);

    public void onEvent(SizeCommand cmd);
}
