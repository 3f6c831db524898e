/*
 * Sends a screen update whose layout depends on type: every form starts with type, subtype and a
 * 16-bit sequence number. Type 0 then adds an origin and the image encoded as JPEG with a 4-byte
 * length in front, and any other type adds six crop values instead. Type, subtype and sequence are
 * fixed in the constructor; setImage feeds the type-0 form and setCrop the other, and write reads
 * only the fields of its branch.
 */
package com.zentario.desktop.xrdp.session.packet;

import com.zentario.desktop.util.ImageCodec;
import com.zentario.desktop.xrdp.error.XRdpException;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufOutputStream;

import java.awt.image.BufferedImage;
import java.io.IOException;

public class ScreenImagePacket implements Packet {

    private                 int                                 type;
    private                 int                                 subtype;
    private                 int                                 sequence;

    private                 int                                 originX;
    private                 int                                 originY;
    private                 BufferedImage                       image;

    private                 int                                 cropLeft;
    private                 int                                 cropTop;
    private                 int                                 cropRight;
    private                 int                                 cropBottom;
    private                 int                                 cropWidth;
    private                 int                                 cropHeight;

    public ScreenImagePacket(int type, int subtype, int sequence) {
        this.type = type;
        this.subtype = subtype;
        this.sequence = sequence;
    }

    public void setImage(int originX, int originY, BufferedImage image) {
        this.originX = originX;
        this.originY = originY;
        this.image = image;
    }

    public void setCrop(int left, int top, int right, int bottom, int width, int height) {
        this.cropLeft = left;
        this.cropTop = top;
        this.cropRight = right;
        this.cropBottom = bottom;
        this.cropWidth = width;
        this.cropHeight = height;
    }

    @Override
    public void write(ByteBuf buf)  {
        try {
            buf.writeByte(type);
            buf.writeByte(subtype);
            buf.writeShort(sequence);
            // Type 0 needs an image set through setImage before write.
            if (type == 0) {
                buf.writeShort(originX);
                buf.writeShort(originY);

                // placeholder for the encoded image length, patched after encoding
                int lengthIndex = buf.writerIndex();
                buf.writeInt(0);
                // The stream writes straight into buf, so the encoded bytes land right after the
                // placeholder and the writer index moves with them.
                ByteBufOutputStream is = new ByteBufOutputStream(buf);

                // Encoding errors arrive as IOException and are rethrown below as the unchecked
                // XRdpException.
                ImageCodec.writeImage(image, "jpeg", 1.0f, is);

                int endIndex = buf.writerIndex();

                // Subtracting 4 leaves only the JPEG bytes: a placeholder at index 8 and an end at
                // 4108 give 4096.
                int length = endIndex - lengthIndex - 4;
                // Rewinding to patch the length and then restoring endIndex keeps later writes
                // after the image.
                buf.writerIndex(lengthIndex);
                buf.writeInt(length);
                buf.writerIndex(endIndex);

            } else {
                // The crop is sent as left, top, right, bottom, then width and height as set;
                // nothing here checks that they agree.
                buf.writeShort(cropLeft);
                buf.writeShort(cropTop);
                buf.writeShort(cropRight);
                buf.writeShort(cropBottom);
                buf.writeShort(cropWidth);
                buf.writeShort(cropHeight);
            }
        } catch (IOException e) {
            throw new XRdpException(e);
        }
    }

    @Override
    public int getMessageType() {
        return TYPE_SCREEN;
    }
}
