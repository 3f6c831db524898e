package com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.primary.kind;

import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.protocol.contracts.Bounds;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.ResidualBlock;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs.ByteValueBlock;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs.OffsetValueBlock;
import com.zentario.desktop.counter.api.Counter;

/**
 * Channel reading block with 9 fields at packed offset 13.
 * Implements Bounds for height/width retrieval.
 */
public class MemBlt extends ResidualBlock implements Bounds {

    /**
     * With no initialisers, the ints start at 0 and listener starts at null.
     */
    int rawValue;
    int status;
    int primaryValue;
    int secondaryValue;
    int tertiaryValue;
    int rangeA;
    int rangeB;
    int rangeC;
    int rangeD;
    int threshold;
    Bounds listener;

    public MemBlt(RdpSession session) {
        super(session);
    }

    @Override
    public int getOffset() {
        return 13;
    }

    @Override
    public int getLength() {
        return 2;
    }

    @Override
    public int getCount() {
        return 9;
    }

    /**
     * i selects one of the 9 fields, 0 to 8, and other values change nothing. Indices 1 to 4, 6
     * and 7 pass the field's current value to readOffset, so each one decodes against its own
     * previous value.
     */
    @Override
    public void decodeItem(int i, int j, boolean flag, byte[] data, Counter counter) {
        switch (i) {
        case 0: // '\0'
            // Index 0 makes two reads in a row, rawValue first and then status. Swapping the calls
            // swaps what lands in each field.
            setRawValue(readValue(data, counter));
            setStatus(readValue(data, counter));
            break;

        case 1: // '\001'
            setPrimaryValue(OffsetValueBlock.readOffset(this, data, counter, getPrimaryValue(), flag));
            break;

        case 2: // '\002'
            setSecondaryValue(OffsetValueBlock.readOffset(this, data, counter, getSecondaryValue(), flag));
            break;

        case 3: // '\003'
            setTertiaryValue(OffsetValueBlock.readOffset(this, data, counter, getTertiaryValue(), flag));
            break;

        case 4: // '\004'
            setRangeA(OffsetValueBlock.readOffset(this, data, counter, getRangeA(), flag));
            break;

        case 5: // '\005'
            setRangeB(ByteValueBlock.readByteValue(this, data, counter));
            break;

        case 6: // '\006'
            setRangeC(OffsetValueBlock.readOffset(this, data, counter, getRangeC(), flag));
            break;

        case 7: // '\007'
            setRangeD(OffsetValueBlock.readOffset(this, data, counter, getRangeD(), flag));
            break;

        case 8: // '\b'
            setThreshold(readExtendedValue(data, counter, true));
            break;
        }
    }

    /**
     * Copies all ten fields, so the offset-decoded indices of the next block start from these
     * values. The listener is not copied, and the next block creates its own on first use.
     */
    @Override
    public ResidualBlock nextBlock() {
        MemBlt channelreading = new MemBlt(getSession());
        channelreading.setRawValue(getRawValue());
        channelreading.setStatus(getStatus());
        channelreading.setPrimaryValue(getPrimaryValue());
        channelreading.setSecondaryValue(getSecondaryValue());
        channelreading.setTertiaryValue(getTertiaryValue());
        channelreading.setRangeA(getRangeA());
        channelreading.setRangeB(getRangeB());
        channelreading.setRangeC(getRangeC());
        channelreading.setRangeD(getRangeD());
        channelreading.setThreshold(getThreshold());
        return channelreading;
    }

    /**
     * Height is the threshold decoded at index 8, not the status field that the listener uses.
     */
    @Override
    public int getHeight() {
        return getThreshold();
    }

    /**
     * Keeps the low 8 bits of rawValue, so the result is always 0 to 255. For example, 0x1FF gives
     * 0xFF (255).
     */
    @Override
    public int getWidth() {
        return getRawValue() & 0xff;
    }

    public int getPrimaryValue() {
        return primaryValue;
    }

    public void setPrimaryValue(int value) {
        this.primaryValue = value;
    }

    public int getSecondaryValue() {
        return secondaryValue;
    }

    public void setSecondaryValue(int value) {
        this.secondaryValue = value;
    }

    public int getTertiaryValue() {
        return tertiaryValue;
    }

    public void setTertiaryValue(int value) {
        this.tertiaryValue = value;
    }

    public int getRangeA() {
        return rangeA;
    }

    public void setRangeA(int value) {
        this.rangeA = value;
    }

    public int getRangeB() {
        return rangeB;
    }

    public void setRangeB(int value) {
        this.rangeB = value;
    }

    public int getRangeC() {
        return rangeC;
    }

    public void setRangeC(int value) {
        this.rangeC = value;
    }

    public int getRangeD() {
        return rangeD;
    }

    public void setRangeD(int value) {
        this.rangeD = value;
    }

    public int getRawValue() {
        return rawValue;
    }

    public void setRawValue(int value) {
        this.rawValue = value;
    }

    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int value) {
        this.threshold = value;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int value) {
        this.status = value;
    }

    /**
     * Created on the first call and then reused. Width is always 0. Height calls this block's
     * getStatus on every call, so it follows later status changes.
     */
    /**
     * The colour table the bitmap is drawn with: its index is the high byte of cacheId.
     */
    public Bounds getColorTableRef() {
        return getListener();
    }

    public Bounds getListener() {
        if (listener == null) {
            listener = new Bounds() {
                @Override
                public int getWidth() {
                    return 0;
                }

                @Override
                public int getHeight() {
                    return getStatus();
                }
            };
        }
        return listener;
    }
}
