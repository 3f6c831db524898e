package com.zentario.desktop.api.websocket;

/**
 * Handler of one websocket that the desktop module hands to the host's endpoint. The host calls
 * onOpen once the handshake is done, onMessage for each text frame and onClose at the end.
 */
public interface WebSocket {
    void onOpen(Connection connection);

    void onMessage(String data);

    void onClose(int closeCode, String message);
}
