package com.zentario.desktop.client.rdp.core.codec.protocol.message.input.data.body.events.packet;

import com.zentario.desktop.client.rdp.core.codec.protocol.message.input.data.body.events.packet.types.ExtendedMouseEvent;
import com.zentario.desktop.client.rdp.core.codec.protocol.message.input.data.body.events.packet.types.InputEvent;
import com.zentario.desktop.client.rdp.core.codec.protocol.message.input.data.body.events.packet.types.KeyboardEvent;
import com.zentario.desktop.client.rdp.core.codec.protocol.message.input.data.body.events.packet.types.MouseEvent;
import com.zentario.desktop.client.rdp.core.codec.protocol.message.input.data.body.events.packet.types.PositionEvent;
import com.zentario.desktop.client.rdp.core.codec.protocol.message.input.data.body.events.packet.types.ScrollEvent;
import com.zentario.desktop.client.rdp.core.codec.protocol.message.input.data.body.events.packet.types.UnusedEvent;
import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One input entry made of an event type, a tag, and a body that depends on the tag.
 */
public class InputPacket extends OutboundPacket {
    private final static Logger LOG = LoggerFactory.getLogger(InputPacket.class);

    int eventType = 0;
    int eventState = 0;

    InputEvent event = null;

    public InputPacket(RdpSession session) {
        super(session);
    }

    @Override
    public void encode(final PacketBuffer out) throws Exception {
        InputEvent obj = this.getEvent();
        // This warning also fires when getEvent has just put an UnusedEvent in place of a missing
        // event.
        if(obj instanceof UnusedEvent) {
            LOG.warn("InputEventObject is null, use UnusedEvent.");
        }
        out.write(intToBytesQuad(getEventType(), true));
        // The tag written here comes from the event object, not from eventState. createEvent has
        // to map each getType value back to the matching class.
        out.write(intToBytesPair(obj.getType(), true));
        obj.encode(out);
    }

    @Override
    public void decode(byte[] buf, Counter pos) {
        setEventType(readLongLow(buf, pos, true));
        setEventState(readIntCursor(buf, pos, true));
        // An unknown tag gives null, and its body is then not read, so the cursor stays in front
        // of those bytes.
        setEvent(createEvent(getEventState()));
        if(this.event != null) {
            event.decode(buf, pos);
        }
    }

    /**
     * Each case value must equal the getType of the class it builds: 0, 2, 4, 5, 0x8001 and
     * 0x8002.
     */
    private InputEvent createEvent(final int eventState) {
        switch(eventState) {
            case 0 :
                return new PositionEvent(getSession());
            case 2:
                return new UnusedEvent(getSession());
            case 4:
                return new KeyboardEvent(getSession());
            case 5:
                return new ScrollEvent(getSession());
            case 0x8001:
                return new MouseEvent(getSession());
            case 0x8002:
                return new ExtendedMouseEvent(getSession());
        }
        return null;
    }

    public int getEventType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public int getEventState() {
        return eventState;
    }

    public void setEventState(int eventState) {
        this.eventState = eventState;
    }

    /**
     * This never returns null. A missing event is replaced by an UnusedEvent, which is then
     * stored.
     */
    public InputEvent getEvent() {
        if(this.event == null) {
            this.event = new UnusedEvent(this.getSession());
        }
        return event;
    }

    public void setEvent(InputEvent event) {
        this.event = event;
    }

}
