/*
 * Sends raw pixels of an image placed at x, y with a z-index. The output is a header of position,
 * byte count, flip flag, pixel format, size and offsets, followed by four bytes per pixel read row
 * by row from the top. Without an image the header carries zero for the count, flip flag, size and
 * offsets, giving an empty entry at that position. All values come from setters, and width and
 * height set how many pixels the loop reads from the image.
 */
package com.zentario.desktop.xrdp.session.packet;

import io.netty.buffer.ByteBuf;

import java.awt.image.BufferedImage;

public class ImagePacket implements Packet {

    /**
     * Written as one byte in both branches of write.
     */
    private                 int                                 pixelFormat = 4;

    private                 int                                 x;
    private                 int                                 y;
    private                 int                                 zIndex;

    private                 int                                 width;
    private                 int                                 height;

    private                 int                                 offsetX;
    private                 int                                 offsetY;

    private                 BufferedImage                       image;

    /**
     * Sent as byte 1 when true and 0 otherwise, and only when an image is set.
     */
    private                 boolean                             flipped;

    @Override
    public void write(ByteBuf buf)  {

        buf.writeShort(x);
        buf.writeShort(y);
        buf.writeShort(zIndex);

        if (image == null) {
            buf.writeInt(0);
            buf.writeByte(0);
            buf.writeByte(pixelFormat);
            buf.writeShort(0);
            buf.writeShort(0);
            buf.writeShort(0);
            buf.writeShort(0);
        } else {
            // Each pixel takes four bytes below, so the count is width times height times 4; a 10
            // by 5 area gives 200.
            buf.writeInt(width * height * 4);
            buf.writeByte(flipped ? 1 : 0);
            buf.writeByte(pixelFormat);
            buf.writeShort(width);
            buf.writeShort(height);

            buf.writeShort(offsetX);
            buf.writeShort(offsetY);

            // Pixels are read with getRGB, so width and height must not exceed the image's own
            // size or getRGB throws.
            for(int h = 0; h < height; h++) {
                for(int w = 0; w < width; w++) {
                    // getRGB packs a pixel as 0xAARRGGBB; the four writes put out alpha, blue,
                    // green, red, so 0x80FF2010 goes out as 80 10 20 FF.
                    int argb = image.getRGB(w, h);
                    //argb as ABGR
                    buf.writeByte((argb >> 24) & 0xff);
                    buf.writeByte((argb >> 0) & 0xff);
                    buf.writeByte((argb >> 8) & 0xff);
                    buf.writeByte((argb >> 16) & 0xff);
                }
            }
        }
    }

    @Override
    public int getMessageType() {
        return TYPE_IMAGE_PIXELS;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getZIndex() {
        return zIndex;
    }

    public void setZIndex(int zIndex) {
        this.zIndex = zIndex;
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

    public void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public BufferedImage getImage() {
        return image;
    }

    public void setImage(BufferedImage image) {
        this.image = image;
    }

    public boolean isFlipped() {
        return flipped;
    }

    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }
}
