package com.zentario.desktop.core.protocol.rdp.codec.pdu.basic.update.fastpath.message.kind;

import com.zentario.desktop.client.rdp.core.codec.pdu.fastpath.output.update.record.type.FastPathUpdateType;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

/**
 * Surface commands update (code 4). The client announces no surface codecs, so the body is
 * skipped.
 */
public class SurfaceCommandsUpdate extends FastPathUpdateType {

    public SurfaceCommandsUpdate(RdpSession session) {
        super(session);
    }

    @Override
    public void decode(byte[] buffer, Counter counter) {
    }
}
