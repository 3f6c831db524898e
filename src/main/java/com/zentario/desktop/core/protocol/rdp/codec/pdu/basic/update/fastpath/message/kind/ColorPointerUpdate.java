package com.zentario.desktop.core.protocol.rdp.codec.pdu.basic.update.fastpath.message.kind;

import com.zentario.desktop.client.rdp.core.codec.pdu.fastpath.output.update.record.type.FastPathUpdateType;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.image.header.ImageHeader;
import com.zentario.desktop.counter.api.Counter;

/**
 * The record body is decoded entirely by an ImageHeader. It is created on first access and reused
 * afterwards.
 */
public class ColorPointerUpdate extends FastPathUpdateType {
    ImageHeader imageHeader = null;

    public ColorPointerUpdate(RdpSession session) {
        super(session);
    }

    @Override
    public void decode(byte[] buffer, Counter counter) {
        getImageHeader().decode(buffer,counter);
    }

    public ImageHeader getImageHeader(){
        if(imageHeader==null){
            imageHeader = new ImageHeader(getSession());
        };
        return imageHeader;
    };
}
