package com.zentario.desktop.remote.rdp.client.codec.channel;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.protocol.contracts.SessionFactory2;
import com.zentario.desktop.remote.protocol.rdp.codec.message.share.record.stats.named.NamedRecord;
import com.zentario.desktop.a.b.f.c.c.f.h.a.b.option.OptionBase;
import com.zentario.desktop.counter.api.Counter;

/**
 * Channel handler base: the session sends the data and stamps it with the current sequence.
 * Because it is also a SessionFactory2, a handler can be passed to dispatch as its own protocol.
 */
public abstract class BaseHandler extends NamedRecord implements SessionFactory2 {

    int sequence = 0;
    boolean ready = false;

    public BaseHandler(RdpSession session) {
        super(session);
    }

    public abstract void handleData(byte[] b, Counter cursor, int length, OptionBase message) throws Exception;

    /**
     * The message is opened before the packet is serialized. The whole packet then goes out in one
     * write, without chunking.
     */
    public void dispatch(final OutboundPacket packet, final SessionFactory2 protocol, final OutboundPacket lastPacket) throws Exception {
        OptionBase message = protocol.open(packet, lastPacket);
        byte[] b = packet.toBytes();
        this.writeData(b, message);
    }

    /**
     * Write the given array of bytes.
     *
     * @param b      data to be written.
     * @param message the associated MessageInstance
     * @throws Exception
     */
    public void writeData(byte[] b, OptionBase message) throws Exception {
        // The sequence is read at send time, so a setSequence made before this call applies to
        // this write.
        getSession().sendData(b, message, this.getSequence());
    }

    /**
     * Reset instance.
     */
    public void reset() {
    }

    /**
     * @return the sequence
     */
    public int getSequence() {
        return sequence;
    }

    /**
     * @param sequence the sequence to set
     */
    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    /**
     * @return the ready
     */
    public boolean isReady() {
        return ready;
    }

    /**
     * @param ready the ready to set
     */
    public void setReady(boolean ready) {
        this.ready = ready;
    }

}
