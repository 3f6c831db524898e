/*
 * Writes one of two little-endian layouts chosen by mode. MODE_FONTBITMAPS sends a list of cached
 * font glyphs, each with its index, placement, size, advance and a length-prefixed bitmap. Any
 * other mode sends a fixed session description: frame size, colour depth, grid, compression,
 * cursor shape, window position, fullscreen, bitrate, quality and a short payload. Callers set
 * mode and then either setEntries, or configure plus setGrid, before write. Unlike the other
 * packets in this package, multi-byte values go out little-endian.
 */
package com.zentario.desktop.xrdp.session.packet;

import com.zentario.desktop.connection.session.CachedFont;

import io.netty.buffer.ByteBuf;

import java.util.List;

public class LargePacket implements Packet {

    private                 int                     mode;

    private                 List<CachedFont>        entries;

    private                 int                     frameWidth;
    private                 int                     frameHeight;
    private                 int                     colorDepth;

    private                 int                     cursorX;
    private                 int                     cursorY;
    private                 int                     cursorWidth;
    private                 int                     cursorHeight;
    private                 int                     cursorHotX;
    private                 int                     cursorHotY;

    private                 int                     windowX;
    private                 int                     windowY;

    private                 int                     compression;

    private                 boolean                 fullscreen;

    private                 int                     bitrate;
    private                 int                     quality;


    private                 byte[]                  payload;
    private                 int                     payloadLength;

    @Override
    public void write(ByteBuf buf) {

        // The mode byte comes first in both layouts, so the reader can pick the layout before
        // parsing the rest.
        buf.writeByte(mode);

        if (mode == MODE_FONTBITMAPS) {
            // Entries must be non-null in this mode; an empty list sends a count of 0 and nothing
            // after it.
            buf.writeShortLE(entries.size());

            if (entries.size() > 0) {

                for (CachedFont font : entries) {
                    // The glyph index is one byte; position, size and advance follow as 16-bit
                    // little-endian values.
                    buf.writeByte(font.getIndex());

                    buf.writeShortLE(font.getX());
                    buf.writeShortLE(font.getY());

                    buf.writeShortLE(font.getWidth());
                    buf.writeShortLE(font.getHeight());

                    buf.writeShortLE(font.getAdvance());

                    // Each bitmap gets a 4-byte length so glyphs of different sizes can follow one
                    // another; a 12-byte bitmap writes 0C 00 00 00 and then the 12 bytes.
                    buf.writeIntLE(font.getData().length);
                    buf.writeBytes(font.getData());
                }
            }

        } else {

            buf.writeShortLE(frameWidth);
            buf.writeShortLE(frameHeight);

            buf.writeByte(colorDepth);

            // Grid values come from setGrid, not configure; if setGrid was never called they go
            // out as zero.
            buf.writeShortLE(gridX);
            buf.writeShortLE(gridY);

            // Negative grid width or height is clamped to 0 before writing, so -5 is sent as 0,
            // while grid x and y are sent as given.
            buf.writeShortLE(gridWidth > 0 ? gridWidth : 0);
            buf.writeShortLE(gridHeight > 0 ? gridHeight : 0);

            buf.writeByte(compression);

            buf.writeShortLE(cursorX);
            buf.writeShortLE(cursorY);
            buf.writeShortLE(cursorWidth);
            buf.writeShortLE(cursorHeight);
            buf.writeShortLE(cursorHotX);
            buf.writeShortLE(cursorHotY);

            buf.writeShortLE(windowX);
            buf.writeShortLE(windowY);

            // writeBoolean sends one byte, 1 for true and 0 for false.
            buf.writeBoolean(fullscreen);

            buf.writeIntLE(bitrate);
            buf.writeIntLE(quality);

            // The payload length goes out as a single byte, and exactly payloadLength bytes from
            // the start of payload follow, so payload must hold at least that many.
            buf.writeByte(payloadLength);
            buf.writeBytes(payload, 0, payloadLength);

        }
    }

    @Override
    public int getMessageType() {
        return TYPE_LARGE;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public List<CachedFont> getEntries() {
        return entries;
    }

    public void setEntries(List<CachedFont> entries) {
        this.entries = entries;
    }

    /**
     * Sets every field of the non-font layout except the grid, which setGrid supplies; mode is
     * left unchanged.
     */
    public void configure(int frameWidth, int frameHeight, int colorDepth,
                   int cursorX, int cursorY, int cursorWidth, int cursorHeight, int cursorHotX, int cursorHotY,
                   int windowX, int windowY,
                   int compression,
                   boolean fullscreen,
                   int bitrate, int quality, byte[] payload, int payloadLength) {

        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.colorDepth = colorDepth;

        this.cursorX = cursorX;
        this.cursorY = cursorY;
        this.cursorWidth = cursorWidth;
        this.cursorHeight = cursorHeight;
        this.cursorHotX = cursorHotX;
        this.cursorHotY = cursorHotY;

        this.windowX = windowX;
        this.windowY = windowY;

        this.compression = compression;

        this.fullscreen = fullscreen;

        this.bitrate = bitrate;
        this.quality = quality;

        this.payload = payload;
        this.payloadLength = payloadLength;
    }

    /**
     * Declared below configure but written in the middle of the non-font layout, between colour
     * depth and compression.
     */
    private int gridX;
    private int gridY;
    private int gridWidth;
    private int gridHeight;

    public void setGrid(int gridX, int gridY, int gridWidth, int gridHeight) {
        this.gridX = gridX;
        this.gridY = gridY;
        this.gridWidth = gridWidth;
        this.gridHeight = gridHeight;
    }
}
