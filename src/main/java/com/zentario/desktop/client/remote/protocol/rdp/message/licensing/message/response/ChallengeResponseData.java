package com.zentario.desktop.client.remote.protocol.rdp.message.licensing.message.response;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.rdp.client.flags.CapabilityFlags;

import java.io.IOException;

/**
 * The bytes the licensing replies encrypt and sign: the platform id followed by the hardware id.
 */
public class ChallengeResponseData extends OutboundPacket {
    CapabilityFlags platformInfo = null;
    byte[] hardwareId = EMPTY_BYTES;

    public ChallengeResponseData(RdpSession session) {
        super(session);
    }

    @Override
    public void encode(PacketBuffer out) throws IOException {
        getPlatformInfo().encode(out);
        out.write(hardwareId);
    }

    @Override
    public void decode(byte[] data, Counter cursor) {
    }

    public CapabilityFlags getPlatformInfo() {
        if (platformInfo == null) {
            platformInfo = new CapabilityFlags(getContext());
        }
        return platformInfo;
    }

    public void setHardwareId(byte[] hardwareId) {
        this.hardwareId = hardwareId;
    }
}
