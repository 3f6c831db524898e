/*
 * Data block that also carries an integer, which stays 1 unless the three-argument constructor or
 * setValue replaces it.
 */
package com.zentario.desktop.protocol.block;

import com.zentario.desktop.codec.TlvCodec;

public class ValueBlock extends DataBlock {

    int value = 1;

    public ValueBlock(TlvCodec model) {
        super(model);
    }

    public ValueBlock(TlvCodec model, byte[] data, int value) {
        super(model, data);
        setValue(value);
    }

    /**
     * @return the value
     */
    public int getValue() {
        return value;
    }

    /**
     * @param value the value to set
     */
    public void setValue(int value) {
        this.value = value;
    }

}
