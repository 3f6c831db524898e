/*
 * Base for disk commands over BufferedCommand: a new one is built from a version and capacity, or
 * wraps received bytes. Subclasses define success().
 */
package com.zentario.desktop.api.cmd;

import com.zentario.desktop.command.BufferedCommand;

public abstract class AbstractDiskCommand extends BufferedCommand {
    public AbstractDiskCommand(int version, int capacity) {
        super(version, capacity);
    }

    protected AbstractDiskCommand(byte[] buf, int len) {
        super(buf, len);
    }

    public abstract void success();
}
