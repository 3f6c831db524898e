package com.zentario.desktop.protocol.model.message;

/**
 * ClientInit as the decoder reads it: its one byte is the shared flag.
 */
public class HelloMessage extends com.zentario.desktop.core.protocol.message.client.SharedMessage {
    public void setVersion(int version) {
        setFlag(version);
    }
}
