package com.zentario.desktop.core.protocol.rdp.codec.pdu.basic.update.fastpath.message.kind;

import com.zentario.desktop.client.rdp.core.codec.pdu.fastpath.output.update.record.type.FastPathUpdateType;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.client.rdp.core.codec.pdu.fastpath.output.update.data.pointer.CachedPointer;
import com.zentario.desktop.counter.api.Counter;

/**
 * The record body is decoded entirely by a CachedPointer. It is created on first access and reused
 * afterwards.
 */
public class CachedPointerUpdate extends FastPathUpdateType {
    CachedPointer valueBlock = null;

    public CachedPointerUpdate(RdpSession session) {
        super(session);
    }

    @Override
    public void decode(byte[] buffer, Counter counter) {
        getValueBlock().decode(buffer,counter);
    }

    public CachedPointer getValueBlock(){
        if(valueBlock==null){
            valueBlock = new CachedPointer(getSession());
        }
        return valueBlock;
    };
}
