package com.zentario.desktop.protocol.info;

import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.protocol.contracts.Bounds;
import com.zentario.desktop.app.transport.crypto.KeyExchangeBase;

/**
 * Bounds view of this info: width is always 0 and height is whatever value holds. data starts as
 * EMPTY_BYTES rather than null.
 */
public class ExtendedInfo extends KeyExchangeBase implements Bounds {

    int value = 0;
    byte[] data = EMPTY_BYTES;

    public ExtendedInfo(RdpSession ctx) {
        super(ctx);
    }

    @Override
    public int getWidth() {
        return 0;
    }

    @Override
    public int getHeight() {
        // Height mirrors value, so setValue also changes the reported height.
        return getValue();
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

    /**
     * @return the data
     */
    public byte[] getData() {
        return data;
    }

    /**
     * @param data the data to set
     */
    public void setData(byte[] data) {
        this.data = data;
    }

}
