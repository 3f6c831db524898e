/*
 * Locates one key frame by its id, its command index and time, an offset, and the frame's width
 * and height. The fields are public and also have accessors, and nothing is validated.
 */
package com.zentario.desktop.api.record.codec;

public class KeyFrameInfo {

    public int frameId;
    /**
     * This is a long, while CommandStore.getCommand takes an int, so callers need a cast when
     * passing it.
     */
    public long cmdIndex;
    public long cmdTime;
    public long offset;
    public int width;
    public int height;

    /**
     * Leaves every field at 0 until the setters or direct field writes fill it.
     */
    public KeyFrameInfo() {
    }

    public KeyFrameInfo(int frameId, long cmdIndex, long cmdTime, long offset, int width, int height) {
        this.frameId = frameId;
        this.cmdIndex = cmdIndex;
        this.cmdTime = cmdTime;
        this.offset = offset;
        this.width = width;
        this.height = height;
    }

    public int getFrameId() {
        return frameId;
    }

    public void setFrameId(int frameId) {
        this.frameId = frameId;
    }

    public long getCmdIndex() {
        return cmdIndex;
    }

    public void setCmdIndex(long cmdIndex) {
        this.cmdIndex = cmdIndex;
    }

    public long getCmdTime() {
        return cmdTime;
    }

    public void setCmdTime(long cmdTime) {
        this.cmdTime = cmdTime;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
