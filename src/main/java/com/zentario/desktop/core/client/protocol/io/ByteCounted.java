package com.zentario.desktop.core.client.protocol.io;

/**
 * Lets a stream report its read and written byte counts.
 */
public interface ByteCounted {
    /** Returns the read byte count. */
    ByteCount takeCounter();

    /** Returns the written byte count and resets it. */
    int takeWrittenCount();
}
