/*
 * Pairs a byte array with the codec used to render it as text. toString passes non-empty data to
 * the codec's Base64 conversion and returns an empty string otherwise.
 */
package com.zentario.desktop.protocol.block;

import com.zentario.desktop.codec.CodecConstants;
import com.zentario.desktop.codec.TlvCodec;

public class DataBlock implements CodecConstants {

    /**
     * Starts as the shared empty array from CodecConstants, so a block built without data holds no
     * bytes.
     */
    byte[] data = EMPTY_BYTES;
    TlvCodec context = null;

    public DataBlock(TlvCodec context) {
        setContext(context);
    }

    public DataBlock(TlvCodec context, byte[] data) {
        setContext(context);
        setData(data);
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

    /**
     * @return the context
     */
    public TlvCodec getContext() {
        return context;
    }

    /**
     * @param context the context to set
     */
    public void setContext(TlvCodec context) {
        this.context = context;
    }

    @Override
    public String toString() {
        if ((getContext() != null) && (getData() != null) && (getData().length > 0)) {
            return getContext().toBase64(getData());
        }

        return "";
    }

}
