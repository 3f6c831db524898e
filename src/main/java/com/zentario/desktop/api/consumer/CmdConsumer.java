/*
 * Minimal contract shared by cloud and native consumers: accept one Command through
 * addInstruction.
 */
package com.zentario.desktop.api.consumer;

import com.zentario.desktop.api.cmd.Command;

public interface CmdConsumer {
    void addInstruction(Command command);
}
