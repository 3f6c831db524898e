package com.zentario.desktop.client.remote.rdp.codec.protocol.pdu.connection;

import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.protocol.params.PackedFieldMessage;

/**
 * Marker message whose only distinguishing factor is the type value 10.
 */
public class Type10Message extends PackedFieldMessage {

    /**
     * Creates a new Type10Message.
     *
     * @param inSession the active session
     */
    public Type10Message(final RdpSession inSession) {
        super(inSession);
    }

    /**
     * Returns the default numeric type of this message.
     *
     * @return 10
     */
    @Override
    public int defaultType() {
        // The type value 10 is the only thing this message adds to PackedFieldMessage. It carries
        // no fields.
        return 10;
    }
}
