/*
 * Builds a configuration message whose layout depends on mode: every form starts with mode, a zero
 * byte, flags and a 16-bit rectangle. Mode 2 then adds timing, an RGBA colour and a raw payload,
 * while MODE_POLICY adds a delay and an interval. Callers set the mode, then fill the matching
 * fields through configure or configureTimer (plus setPayload for mode 2) before write; fields
 * that belong to the other layout are ignored.
 */
package com.zentario.desktop.xrdp.session.packet;

import io.netty.buffer.ByteBuf;

public class ConfigPacket implements Packet {

    private                 int                     mode;

    private                 int                     flags;

    private                 int                     x;
    private                 int                     y;
    private                 int                     width;
    private                 int                     height;

    private                 int                     timestamp;
    private                 int                     duration;
    private                 int                     colorR;
    private                 int                     colorG;
    private                 int                     colorB;
    private                 int                     colorA;

    private                 byte[]                  payload;

    private                 int                     delay;
    private                 int                     interval;

    @Override
    public void write(ByteBuf buf) {

        // Mode and flags are written as single bytes, so only their low 8 bits are kept.
        buf.writeByte(mode);
        // A fixed zero byte sits between mode and flags in every layout.
        buf.writeByte(0);

        buf.writeByte(flags);

        buf.writeShort(x);
        buf.writeShort(y);
        buf.writeShort(width);
        buf.writeShort(height);

        // Mode 2 uses the fields set by configure plus payload, which is written last with no
        // length in front of it.
        if (mode == 2) {

            buf.writeInt(timestamp);
            buf.writeInt(duration);

            buf.writeByte(colorR);
            buf.writeByte(colorG);
            buf.writeByte(colorB);
            buf.writeByte(colorA);

            buf.writeBytes(payload);

        } else if (mode == MODE_POLICY) {

            buf.writeShort(delay);
            buf.writeShort(interval);
        }

    }

    @Override
    public int getMessageType() {
        return TYPE_CONFIG;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Fills the MODE_POLICY layout; it does not set mode, so setMode has to be called as well.
     */
    public void configureTimer(int flags,
                               int x, int y,
                               int width, int height,
                               int delay, int interval) {

        this.flags = flags;

        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;

        this.delay = delay;
        this.interval = interval;
    }

    /**
     * Fills the mode-2 layout except the payload; like configureTimer it leaves mode unchanged.
     */
    public void configure(int flags,
                   int timestamp, int duration,
                   int x, int y, int width, int height,
                   int colorR, int colorG, int colorB, int colorA) {

        this.flags = flags;

        this.timestamp = timestamp;
        this.duration = duration;

        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;

        this.colorR = colorR;
        this.colorG = colorG;
        this.colorB = colorB;
        this.colorA = colorA;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }
}
