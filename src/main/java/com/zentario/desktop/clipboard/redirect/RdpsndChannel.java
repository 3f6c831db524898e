package com.zentario.desktop.clipboard.redirect;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.RawElement;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.remote.rdp.client.codec.channel.BufferedHandler;
import com.zentario.desktop.a.b.f.c.c.f.h.a.b.option.OptionBase;
import com.zentario.desktop.counter.api.Counter;

/**
 * Handler named "rdpsnd". The gateway plays no sound: the server's audio formats are answered with
 * a Client Audio Formats and Version PDU (MS-RDPEA 2.2.2.2) that lists none, which ends the
 * negotiation; everything else is dropped.
 */
public class RdpsndChannel extends BufferedHandler {

    int state = 0;

    public RdpsndChannel(RdpSession session) {
        super(session);
    }

    @Override
    public String defaultName() {
        return "rdpsnd";
    }

    @Override
    public void processBuffered(byte[] data, Counter cursor, int length) throws Exception {
        // SNDC_FORMATS
        if (readByteValue(data, cursor) == 7) {
            RawElement formats = new RawElement(getSession());
            // header (type, pad, body size 20), flags, volume, pitch, UDP port, no formats, last
            // block confirmed, version 6, pad
            formats.setData(new byte[] { 7, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 0, 0 });
            dispatch(formats, this, null);
        }
    }

    @Override
    public void send(OutboundPacket data, OptionBase option, OutboundPacket response) {
    }
}
