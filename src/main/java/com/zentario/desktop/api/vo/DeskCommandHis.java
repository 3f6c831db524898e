/*
 * Records one command seen on a desktop session: its position indexes, creation time, text and
 * kind, plus the screen rectangle it came from, an environment string and an OCR rectangle. Only
 * index, time and text are set by the constructor; everything else is filled in later through
 * setters.
 */
package com.zentario.desktop.api.vo;

import java.awt.Rectangle;

public class DeskCommandHis {

    /**
     * Kind codes for type; TYPE_UNKNOWN is -1 so it differs from the int default.
     */
    public static final int TYPE_UNKNOWN = -1;
    public static final int TYPE_OTHER = 0;
    public static final int TYPE_WIN = 1;
    public static final int TYPE_CMD = 2;
    public static final int TYPE_MENU = 3;
    public static final int TYPE_SSH_CMD = 4;

    private long commandStartIndex;
    private long commandIndex;
    private long createTime;
    private String command;
    /**
     * Starts at 0, which is TYPE_OTHER, not TYPE_UNKNOWN, until setType is called.
     */
    private int type;

    private Rectangle bounds;

    private String envString;

    private Rectangle ocrBounds;

    public DeskCommandHis(long commandIndex, long createTime, String command) {
        this.commandIndex = commandIndex;
        this.createTime = createTime;
        this.command = command;
    }

    public long getCommandIndex() {
        return commandIndex;
    }

    public void setCommandIndex(long commandIndex) {
        this.commandIndex = commandIndex;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Rectangle getBounds() {
        return bounds;
    }

    /**
     * Stores the caller's Rectangle itself; Rectangle is mutable, so later changes by the caller
     * show through here, and the same holds for setOcrBounds.
     */
    public void setBounds(Rectangle bounds) {
        this.bounds = bounds;
    }

    public String getEnvString() {
        return envString;
    }

    public void setEnvString(String envString) {
        this.envString = envString;
    }

    public long getCommandStartIndex() {
        return commandStartIndex;
    }

    public void setCommandStartIndex(long commandStartIndex) {
        this.commandStartIndex = commandStartIndex;
    }

    @Override
    public String toString() {
        // Leaves out commandStartIndex, bounds, envString and ocrBounds.
        final StringBuilder sb = new StringBuilder("DeskCommandHis{");
        sb.append("commandIndex=").append(commandIndex);
        sb.append(", createTime=").append(createTime);
        sb.append(", command='").append(command).append('\'');
        sb.append(", type=").append(type);
        sb.append('}');
        return sb.toString();
    }

    public void setOcrBounds(Rectangle ocrBounds) {
        this.ocrBounds = ocrBounds;
    }

    public Rectangle getOcrBounds() {
        return ocrBounds;
    }
}
