/*
 * Mutable holder for a byte count that ByteCounted streams hand out.
 */
package com.zentario.desktop.core.client.protocol.io;

public class ByteCount {
    int count;

    public ByteCount(int count) {
        this.count = count;
    }
}
