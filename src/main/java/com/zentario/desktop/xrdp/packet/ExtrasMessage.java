package com.zentario.desktop.xrdp.packet;

import com.zentario.desktop.xrdp.session.RdpMessage;

import java.util.Map;

/**
 * Second handshake step: the login options (JSON) with the version and the packet types the
 * module accepts.
 */
public class ExtrasMessage implements RdpMessage {
    private final Map options;
    private final int version;
    private final int[] dimensions;

    public ExtrasMessage(Map options, int version, int[] dimensions) {
        this.options = options;
        this.version = version;
        this.dimensions = dimensions;
    }

    @Override
    public int getMessageType() {
        return 0;
    }

    public Map getOptions() {
        return options;
    }

    public int getVersion() {
        return version;
    }

    public int[] getDimensions() {
        return dimensions;
    }
}
