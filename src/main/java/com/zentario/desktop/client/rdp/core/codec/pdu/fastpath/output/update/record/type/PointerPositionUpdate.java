/*
 * Body for update code 8: decode reads two values, x then y, each through readIntCursor with its
 * flag true, and keeps them in private fields.
 */
package com.zentario.desktop.client.rdp.core.codec.pdu.fastpath.output.update.record.type;

import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

public class PointerPositionUpdate extends FastPathUpdateType {
    private int pointerX;
    private int pointerY;

    public PointerPositionUpdate(RdpSession session) {
        super(session);
    }

    @Override
    public void decode(byte[] buffer, Counter counter) {
        pointerX = readIntCursor(buffer,counter,true);
        pointerY = readIntCursor(buffer,counter,true);
    }
}
