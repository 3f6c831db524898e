package com.zentario.desktop.protocol.model.encoder;

/**
 * Frame size and RFB pixel format: 32 bits per pixel, depth 24, true colour, 8 bits per channel
 * unless the client asks otherwise.
 */
public class PixelFormat {
    private int width;
    private int height;
    private int bitsPerPixel = 32;
    private int depth = 24;
    private boolean bigEndian;
    private boolean trueColor = true;
    private int redMax = 255;
    private int greenMax = 255;
    private int blueMax = 255;
    private int redShift = 16;
    private int greenShift = 8;
    private int blueShift = 0;

    public int getWidth() { return width; }
    public void setWidth(int width) { this.width = width; }
    public int getHeight() { return height; }
    public void setHeight(int height) { this.height = height; }
    public int getBitsPerPixel() { return bitsPerPixel; }
    public void setBitsPerPixel(int bitsPerPixel) { this.bitsPerPixel = bitsPerPixel; }
    public int getDepth() { return depth; }
    public void setDepth(int depth) { this.depth = depth; }
    public boolean isBigEndian() { return bigEndian; }
    public void setBigEndian(boolean bigEndian) { this.bigEndian = bigEndian; }
    public boolean isTrueColor() { return trueColor; }
    public void setTrueColor(boolean trueColor) { this.trueColor = trueColor; }
    public int getRedMax() { return redMax; }
    public void setRedMax(int redMax) { this.redMax = redMax; }
    public int getGreenMax() { return greenMax; }
    public void setGreenMax(int greenMax) { this.greenMax = greenMax; }
    public int getBlueMax() { return blueMax; }
    public void setBlueMax(int blueMax) { this.blueMax = blueMax; }
    public int getRedShift() { return redShift; }
    public void setRedShift(int redShift) { this.redShift = redShift; }
    public int getGreenShift() { return greenShift; }
    public void setGreenShift(int greenShift) { this.greenShift = greenShift; }
    public int getBlueShift() { return blueShift; }
    public void setBlueShift(int blueShift) { this.blueShift = blueShift; }
}
