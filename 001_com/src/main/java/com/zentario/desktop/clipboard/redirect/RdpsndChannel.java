package com.zentario.desktop.clipboard.redirect;

import com.zentario.desktop.app.gateway.rdp.protocol.Packet;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.remote.rdp.client.codec.channel.BufferedHandler;
import com.zentario.desktop.a.b.f.c.c.f.h.a.b.option.OptionBase;
import com.zentario.desktop.counter.api.Counter;

/**
 * Handler named "rdpsnd". Its processBuffered and send ignore everything, so buffered data on this
 * channel gets no reply.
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
    public void processBuffered(byte[] data, Counter cursor, int length) {
    }

    @Override
    public void send(Packet data, OptionBase option, Packet response) {
    }
}
