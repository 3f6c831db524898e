package com.zentario.desktop.core.protocol.message.client;

/**
 * A message of an RFB client, told apart by its RFB message type (255 for ClientInit).
 */
public abstract class ProtocolMessage {
    public abstract int getType();
}
