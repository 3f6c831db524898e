package com.zentario.desktop.xrdp.session;

/**
 * A message of the xrdp bridge, told apart by its packet type.
 */
public interface RdpMessage {
    int getMessageType();
}
