/*
 * Checked exception signalling that quantization did not succeed.
 */
package com.zentario.desktop.quantize;

public class QuantizeFailure extends QuantizerException {

    public QuantizeFailure(String message) {
        super(message);
    }

    public QuantizeFailure(String message, Throwable cause) {
        super(message, cause);
    }
}
