/*
 * Holds a name as an RdpMessage with message type 0; it has no write method, unlike the Packet
 * types in this package.
 */
package com.zentario.desktop.xrdp.session.packet;

import com.zentario.desktop.xrdp.session.RdpMessage;

public class NamePacket implements RdpMessage {

    String                      name;

    public NamePacket() {
    }
    public NamePacket(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int getMessageType() {
        // 0 is not one of the codes defined in Packet.
        return 0;
    }
}
