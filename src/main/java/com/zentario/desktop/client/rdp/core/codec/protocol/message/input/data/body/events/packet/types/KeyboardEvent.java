package com.zentario.desktop.client.rdp.core.codec.protocol.message.input.data.body.events.packet.types;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

/**
 * Wire order is flags, key code, then padding. Tag 4 must match the case in
 * InputPacket.createEvent.
 */
public class KeyboardEvent extends InputEvent {

    int keyboardFlags = 0;
    int keyCode = 0;
    int pad2Octets = 0;

    public KeyboardEvent(RdpSession session) {
        super(session);
    }

    /**
     * The arguments come in the order code, flags, but the wire order is flags first.
     */
    public KeyboardEvent(RdpSession session, int code, int flags) {
        this(session);
        setKeyCode(code);
        setKeyboardFlags(flags);
    }

    @Override
    public void encode(PacketBuffer out) throws IOException {
        out.write(intToBytesPair(getKeyboardFlags(), true));
        out.write(intToBytesPair(getKeyCode(), true));
        // The decoded padding value is kept, so re-encoding a decoded event writes it back
        // unchanged.
        out.write(intToBytesPair(getPad2Octets(), true));
    }

    @Override
    public void decode(byte[] buf, Counter pos) {
        setKeyboardFlags(readIntCursor(buf, pos, true));
        setKeyCode(readIntCursor(buf, pos, true));
        setPad2Octets(readIntCursor(buf, pos, true));
    }

    @Override
    public int getType() {
        return 0x4;
    }

    public int getKeyboardFlags() {
        return keyboardFlags;
    }

    public void setKeyboardFlags(int keyboardFlags) {
        this.keyboardFlags = keyboardFlags;
    }

    public int getKeyCode() {
        return keyCode;
    }

    public void setKeyCode(int keyCode) {
        this.keyCode = keyCode;
    }

    public int getPad2Octets() {
        return pad2Octets;
    }

    public void setPad2Octets(int pad2Octets) {
        this.pad2Octets = pad2Octets;
    }

    @Override
    public String toString() {
        return "KeyboardEvent{" +
                "keyboardFlags=" + keyboardFlags +
                ", keyCode=" + keyCode +
                ", pad2Octets=" + pad2Octets +
                '}';
    }
}
