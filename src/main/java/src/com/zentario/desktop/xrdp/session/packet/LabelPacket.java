/*
 * Sends a 16-bit id followed by a UTF-8 label prefixed with its 16-bit byte length; an empty label
 * is sent as length 0 with no bytes after it.
 */
package com.zentario.desktop.xrdp.session.packet;

import com.zentario.desktop.util.StringUtils2;

import io.netty.buffer.ByteBuf;
import io.netty.util.CharsetUtil;

public class LabelPacket implements Packet {

    private                 int                     id;
    private                 String                  label;

    public LabelPacket(int id, String label) {
        this.id = id;
        this.label = label;
    }

    @Override
    public void write(ByteBuf buf) {

        buf.writeShort(id);

        if (StringUtils2.isEmpty((CharSequence) label)) {
            buf.writeShort(0);
        } else {
            byte[] bytes = label.getBytes(CharsetUtil.UTF_8);
            // The length counts UTF-8 bytes, not characters, so a label of "é" gives 2.
            buf.writeShort(bytes.length);
            buf.writeBytes(bytes);
        }

    }

    @Override
    public int getMessageType() {
        return TYPE_LABEL;
    }

}
