/*
 * Base for image messages that share one header: each write emits a subtype byte, then x, y, width
 * and height as 16-bit values, then a 4-byte length and whatever payload a subclass produces. The
 * length is back-filled once the payload is known, so subclasses write straight into the buffer
 * without sizing their output first. An IOException from a subclass is rethrown unchecked as
 * XRdpException.
 */
package com.zentario.desktop.xrdp.session.packet;

import com.zentario.desktop.xrdp.error.XRdpException;

import io.netty.buffer.ByteBuf;

import java.awt.image.BufferedImage;
import java.io.IOException;

abstract public class AbstractImagePacket implements Packet {

    /**
     * Placement and size of the image area; each is written with writeShort, so only the low 16
     * bits reach the wire.
     */
    protected               int                             x;
    protected               int                             y;
    protected               int                             width;
    protected               int                             height;

    protected               BufferedImage                   image;

    public AbstractImagePacket(int x, int y, int width, int height, BufferedImage image) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.image = image;
    }

    @Override
    public int getMessageType() {
        return TYPE_IMAGE_BASE;
    }

    @Override
    public void write(ByteBuf buf) {
        try {

            buf.writeByte(getSubtype());

            buf.writeShort(x);
            buf.writeShort(y);

            buf.writeShort(width);
            buf.writeShort(height);

            // placeholder for the payload length, patched after the payload is written
            int lengthIndex = buf.writerIndex();
            buf.writeInt(0);

            writePayload(buf);

            int endIndex = buf.writerIndex();

            // Subtracting 4 removes the placeholder itself, so the length counts payload bytes
            // only: a placeholder at index 9 and an end index of 113 give 100.
            int length = endIndex - lengthIndex - 4;
            // Moving the writer index back to patch the length and then restoring it to endIndex
            // keeps later writes after the payload instead of over it.
            buf.writerIndex(lengthIndex);
            buf.writeInt(length);
            buf.writerIndex(endIndex);

        } catch (IOException e) {
            throw new XRdpException(e);
        }
    }

    /**
     * The computed length assumes the writer index only moves forward while this runs.
     */
    protected abstract void writePayload(ByteBuf buf) throws IOException;

    public abstract int getSubtype() ;
}
