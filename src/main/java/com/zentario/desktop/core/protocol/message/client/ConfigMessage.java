package com.zentario.desktop.core.protocol.message.client;

/**
 * SetPixelFormat.
 */
public class ConfigMessage extends ProtocolMessage {
    private int bitsPerPixel;
    private int depth;
    private boolean bigEndian;
    private boolean trueColor;
    private int redMax;
    private int greenMax;
    private int blueMax;
    private int redShift;
    private int greenShift;
    private int blueShift;

    @Override
    public int getType() {
        return 0;
    }

    public int getBitsPerPixel() {
        return bitsPerPixel;
    }

    public void setBitsPerPixel(int bitsPerPixel) {
        this.bitsPerPixel = bitsPerPixel;
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public boolean isBigEndian() {
        return bigEndian;
    }

    public void setBigEndian(boolean bigEndian) {
        this.bigEndian = bigEndian;
    }

    public boolean isTrueColor() {
        return trueColor;
    }

    public void setTrueColor(boolean trueColor) {
        this.trueColor = trueColor;
    }

    public int getRedMax() {
        return redMax;
    }

    public void setRedMax(int redMax) {
        this.redMax = redMax;
    }

    public int getGreenMax() {
        return greenMax;
    }

    public void setGreenMax(int greenMax) {
        this.greenMax = greenMax;
    }

    public int getBlueMax() {
        return blueMax;
    }

    public void setBlueMax(int blueMax) {
        this.blueMax = blueMax;
    }

    public int getRedShift() {
        return redShift;
    }

    public void setRedShift(int redShift) {
        this.redShift = redShift;
    }

    public int getGreenShift() {
        return greenShift;
    }

    public void setGreenShift(int greenShift) {
        this.greenShift = greenShift;
    }

    public int getBlueShift() {
        return blueShift;
    }

    public void setBlueShift(int blueShift) {
        this.blueShift = blueShift;
    }
}
