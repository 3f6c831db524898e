package com.zentario.desktop.client.remote.rdp.codec.protocol.pdu.connection;

import com.zentario.desktop.client.remote.rdp.codec.protocol.pdu.connection.values.AltRecord;
import com.zentario.desktop.client.remote.rdp.codec.protocol.pdu.connection.values.ValueRecord;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.codec.TransformedElement;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.protocol.params.Type208Message;

import java.io.IOException;

/**
 * A connect request PDU with a header record and either a
 * value or alt record depending on state.
 */
public class ConnectRequest extends TransformedElement {

    /** Lazily-initialized header. */
    Type208Message header = null;

    /** Lazily-initialized value record (used when state equals 2). */
    ValueRecord valueRecord = null;

    /** Lazily-initialized alt record (used when state equals 3). */
    AltRecord altRecord = null;

    /** The current state. */
    int state = 0;

    /**
     * Creates a new ConnectRequest.
     *
     * @param inSession the active session
     */
    public ConnectRequest(final RdpSession inSession) {
        super(inSession);
    }

    /**
     * Writes the header followed by the value record content.
     *
     * @param inBuf the output buffer
     * @throws IOException on write failure
     */
    @Override
    public void encode(final PacketBuffer inBuf) throws IOException {
        Type208Message hdr = getHeader();
        // The length indicator is fixed at 0x000e rather than computed. Any change to what
        // ValueRecord writes must keep it in step.
        hdr.setLengthIndicator(0x000e);
        hdr.setSourceReference(0x1234);
        hdr.encode(inBuf);
        // encode always writes the value record, whatever state holds.
        getValueRecord().encode(inBuf);
    }

    /**
     * Reads the header then reads either a value record or an alt record.
     *
     * @param bytes  the data
     * @param counter  the read offset
     * @throws Exception on any decoding failure
     */
    @Override
    public void decode(final byte[] bytes, final Counter counter)
            throws Exception {
        super.decode(bytes, counter);
        getHeader().decode(bytes, counter);
        // A header with nothing after it leaves state and both records untouched.
        if (counter.get() < bytes.length) {
            // readIntAt gets a position, not the Counter, so it only peeks. The chosen record then
            // decodes from that same position.
            int flagValue = readIntAt(bytes, counter.get());
            // state takes any value read. Values other than 2 and 3 are kept, but no record is
            // decoded.
            setState(flagValue);
            if (flagValue == 2) {
                getValueRecord().decode(bytes, counter);
                getSession().addObject((Object) getValueRecord());
            } else if (flagValue == 3) {
                getAltRecord().decode(bytes, counter);
                getSession().addObject((Object) getAltRecord());
            }
        }
    }

    /**
     * Resolves the value from the value record when the state is 2.
     *
     * @return the resolved value, or 0
     */
    public int resolveValue() {
        int result = 0;
        // Any state other than 2, including 3, yields 0.
        if (getState() == 2) {
            result = getValueRecord().getValue();
        }
        return result;
    }

    /**
     * Returns the (lazily-initialized) header.
     *
     * @return the header
     */
    public Type208Message getHeader() {
        if (this.header == null) {
            this.header = new Type208Message(getSession());
        }
        return this.header;
    }

    /**
     * Returns the (lazily-initialized) value record.
     *
     * @return the value record
     */
    public ValueRecord getValueRecord() {
        if (this.valueRecord == null) {
            this.valueRecord = new ValueRecord(getSession());
        }
        return this.valueRecord;
    }

    /**
     * Returns the (lazily-initialized) alt record.
     *
     * @return the alt record
     */
    public AltRecord getAltRecord() {
        if (this.altRecord == null) {
            this.altRecord = new AltRecord(getSession());
        }
        return this.altRecord;
    }

    /**
     * Returns the state.
     *
     * @return the state
     */
    public int getState() {
        return this.state;
    }

    /**
     * Sets the state.
     *
     * @param inState the state
     */
    public void setState(final int inState) {
        this.state = inState;
    }
}
