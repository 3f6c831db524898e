/*
 * Body for update code 5 in FastPathUpdateRecord; decode reads nothing, and the record still skips
 * its data length.
 */
package com.zentario.desktop.client.rdp.core.codec.pdu.fastpath.output.update.record.type;

import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

public class NoopUpdate extends FastPathUpdateType {
    public NoopUpdate(RdpSession session) {
        super(session);
    }

    @Override
    public void decode(byte[] buffer, Counter counter) {

    }
}
