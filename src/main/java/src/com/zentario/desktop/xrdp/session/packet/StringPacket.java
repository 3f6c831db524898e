/*
 * Sends text as a 4-byte byte count followed by its UTF-8 bytes. Text that StringUtils2.isEmpty
 * reports as empty is sent as a count of 0 with nothing after it.
 */
package com.zentario.desktop.xrdp.session.packet;

import com.zentario.desktop.util.StringUtils2;

import io.netty.buffer.ByteBuf;
import io.netty.util.CharsetUtil;

public class StringPacket implements Packet {

    private                 String                  text;

    @Override
    public void write(ByteBuf buf) {
        if (StringUtils2.isEmpty((CharSequence) text)) {
            buf.writeInt(0);
        } else {
            // The count is in bytes, not characters, so "añ" gives 3.
            byte[] bytes = text.getBytes(CharsetUtil.UTF_8);
            buf.writeInt(bytes.length);
            buf.writeBytes(bytes);
        }
    }

    @Override
    public int getMessageType() {
        return TYPE_STRING;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
