/*
 * Static factory that pairs a disk command name with its request index in a new CmdInstruction.
 */
package com.zentario.desktop.api.cmd;

import com.zentario.desktop.command.CmdInstruction;

public class CommandCreator {
    public CommandCreator() {
    }

    public static CmdInstruction createDiskCommand(String name, int requestIndex) {
        return new CmdInstruction(name, requestIndex);
    }
}
