package com.zentario.desktop.xrdp.packet;

import com.zentario.desktop.xrdp.session.RdpMessage;

/**
 * First handshake step: the module's protocol version and host name.
 */
public class IdentifiedMessage implements RdpMessage {
    private final int version;
    private final String hostName;

    public IdentifiedMessage(int version, String hostName) {
        this.version = version;
        this.hostName = hostName;
    }

    @Override
    public int getMessageType() {
        return 0;
    }

    public int getVersion() {
        return version;
    }

    public String getHostName() {
        return hostName;
    }
}
