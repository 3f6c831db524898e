package com.zentario.desktop.disk;

/**
 * Marks the codec of the requests a desktop client sends; its reading and writing are static.
 */
public interface ProtocolCodec {
}
