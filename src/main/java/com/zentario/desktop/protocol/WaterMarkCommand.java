/*
 * Defines a command of the watermark type that writes no bytes and reports itself drawable, so
 * dispatchCommand queues it with drawing commands; callers share one instance.
 */
package com.zentario.desktop.protocol;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.CommandType;

import java.io.IOException;

public class WaterMarkCommand extends Command {
    public static WaterMarkCommand INSTANCE = new WaterMarkCommand();

    @Override
    public CommandType getType() {
        return CommandType.WATER_MARK_MARK;
    }

    @Override
    protected void encodeByteData() throws IOException {
        // do nothing
    }

    @Override
    public boolean isDrawable() {
        return true;
    }
}
