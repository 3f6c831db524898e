package com.zentario.desktop.protocol.contracts;

/**
 * Marks a class that turns values into bytes.
 */
public interface Encoder {
}
