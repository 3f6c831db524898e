package com.zentario.desktop.core.protocol.rdp.codec.pdu.basic.update.fastpath.message.kind;

import com.zentario.desktop.client.rdp.core.codec.pdu.fastpath.output.update.record.type.FastPathUpdateType;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.image.header.HeaderWrapper;
import com.zentario.desktop.counter.api.Counter;

/**
 * The record body is decoded by a HeaderWrapper created on first access. Setting it to null brings
 * back that lazy creation.
 */
public class NewPointerUpdate extends FastPathUpdateType {
    HeaderWrapper cursorData = null;

    public NewPointerUpdate(RdpSession session) {
        super(session);
    }

    @Override
    public void decode(byte[] buffer, Counter counter) {
        getCursorData().decode(buffer,counter);
    }

    public HeaderWrapper getCursorData(){
        if(this.cursorData==null){
            cursorData = new HeaderWrapper(getSession());
        }
        return cursorData;
    }

    public void setCursorData(HeaderWrapper cursorData) {
        this.cursorData = cursorData;
    }
}
