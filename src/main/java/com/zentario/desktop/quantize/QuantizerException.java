/*
 * Base checked exception of this package, carrying a message and optional cause.
 */
package com.zentario.desktop.quantize;

public class QuantizerException extends Exception {
    public QuantizerException(String message) {
        super(message);
    }

    public QuantizerException(String message, Throwable cause) {
        super(message, cause);
    }
}
