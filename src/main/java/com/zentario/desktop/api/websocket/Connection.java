package com.zentario.desktop.api.websocket;

import java.io.IOException;

/**
 * The host's side of one open websocket, through which the desktop module sends frames.
 */
public interface Connection {
    boolean isOpen();

    /** Sends a text frame. */
    void sendMessage(String data) throws IOException;

    /** Sends a binary frame. */
    void sendMessage(byte[] data, int offset, int length) throws IOException;

    /** Closes the websocket. */
    void disconnect();
}
