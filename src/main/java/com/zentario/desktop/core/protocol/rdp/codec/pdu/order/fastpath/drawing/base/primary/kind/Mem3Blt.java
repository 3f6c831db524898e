package com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.primary.kind;

import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.protocol.contracts.Bounds;
import com.zentario.desktop.protocol.contracts.PatBltOrder;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.ResidualBlock;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs.ByteValueBlock;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs.OffsetValueBlock;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs.PackedColorBlock;
import com.zentario.desktop.counter.api.Counter;

/**
 * Sensor reading block with 16 fields at packed offset 14.
 * Implements Bounds and PatBltOrder for state querying.
 */
public class Mem3Blt extends ResidualBlock implements Bounds, PatBltOrder {

    /**
     * Several interface getters return a field with a different name. getStatus returns
     * primaryValue, getMode secondaryValue, getLevel tertiaryValue and getIndex highLimit.
     * getTotal returns lowLimit, getLimit rangeA, getMinimum rangeB, getMaximum rangeC, getTimeout
     * rangeD, getRetries threshold, getDelay scale and getKey samples. The status, minimum and
     * maximum fields are read through getStatus2, getMinimum2 and getMaximum2.
     */
    int rawValue = 0;
    int status = 0;
    int primaryValue = 0;
    int secondaryValue = 0;
    int tertiaryValue = 0;
    int highLimit = 0;
    int lowLimit = 0;
    int minimum = 0;
    int maximum = 0;
    int rangeA = 0;
    int rangeB = 0;
    int rangeC = 0;
    int rangeD = 0;
    int threshold = 0;
    int scale = 0;
    byte[] samples = new byte[7];
    int sampleCount = 0;
    Bounds listener = null;

    public Mem3Blt(RdpSession session) {
        super(session);
    }

    @Override
    public int getOffset() {
        return 14;
    }

    @Override
    public int getLength() {
        return 3;
    }

    @Override
    public int getCount() {
        return 16;
    }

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
            // getStatus returns primaryValue here. This field is therefore decoded against its own
            // previous value, not against the status set at index 0.
            setPrimaryValue(OffsetValueBlock.readOffset(this, data, counter, getStatus(), flag));
            break;

        case 2: // '\002'
            setSecondaryValue(OffsetValueBlock.readOffset(this, data, counter, getMode(), flag));
            break;

        case 3: // '\003'
            setTertiaryValue(OffsetValueBlock.readOffset(this, data, counter, getLevel(), flag));
            break;

        case 4: // '\004'
            setHighLimit(OffsetValueBlock.readOffset(this, data, counter, getIndex(), flag));
            break;

        case 5: // '\005'
            setLowLimit(ByteValueBlock.readByteValue(this, data, counter));
            break;

        case 6: // '\006'
            setMinimum(OffsetValueBlock.readOffset(this, data, counter, getMinimum2(), flag));
            break;

        case 7: // '\007'
            setMaximum(OffsetValueBlock.readOffset(this, data, counter, getMaximum2(), flag));
            break;

        case 8: // '\b'
            setRangeA(PackedColorBlock.readPacked(this, data, counter));
            break;

        case 9: // '\t'
            setRangeB(PackedColorBlock.readPacked(this, data, counter));
            break;

        case 10: // '\n'
            setRangeC(readValue(data, counter));
            break;

        case 11: // '\013'
            setRangeD(readValue(data, counter));
            break;

        case 12: // '\f'
            setThreshold(readValue(data, counter));
            break;

        case 13: // '\r'
            setScale(readValue(data, counter));
            break;

        case 14: // '\016'
            setSamples(readByteArray(data, counter, 7));
            break;

        case 15: // '\017'
            setSampleCount(readExtendedValue(data, counter, true));
            break;
        }
    }

    /**
     * Each field is copied onto itself through the getters listed at the fields, for example
     * getStatus2 into status and getStatus into primaryValue. The listener is not copied, so the
     * next block builds its own on first use.
     */
    @Override
    public ResidualBlock nextBlock() {
        Mem3Blt sensorreading = new Mem3Blt(getSession());
        sensorreading.setRawValue(getRawValue());
        sensorreading.setStatus(getStatus2());
        sensorreading.setPrimaryValue(getStatus());
        sensorreading.setSecondaryValue(getMode());
        sensorreading.setTertiaryValue(getLevel());
        sensorreading.setHighLimit(getIndex());
        sensorreading.setLowLimit(getTotal());
        sensorreading.setMinimum(getMinimum2());
        sensorreading.setMaximum(getMaximum2());
        sensorreading.setRangeA(getLimit());
        sensorreading.setRangeB(getMinimum());
        sensorreading.setRangeC(getMaximum());
        sensorreading.setRangeD(getTimeout());
        sensorreading.setThreshold(getRetries());
        sensorreading.setScale(getDelay());
        sensorreading.setSamples(getKey());
        sensorreading.setSampleCount(getSampleCount());
        return sensorreading;
    }

    /**
     * Always the opposite of isEnabled.
     */
    @Override
    public boolean isActive() {
        return !isEnabled();
    }

    /**
     * Depends only on the threshold field, which getRetries returns, tested against 0x80.
     */
    @Override
    public boolean isEnabled() {
        return hasFlag(getRetries(), 0x80);
    }

    @Override
    public int getHeight() {
        // Height is sampleCount, decoded at index 15.
        return getSampleCount();
    }

    /**
     * Keeps the low 8 bits of rawValue, so the result is always 0 to 255. For example, 0x1234
     * gives 0x34 (52) and -1 gives 255.
     */
    @Override
    public int getWidth() {
        return getRawValue() & 0xff;
    }

    @Override
    public int getStatus() {
        return primaryValue;
    }

    public void setPrimaryValue(int value) {
        this.primaryValue = value;
    }

    @Override
    public int getMode() {
        return secondaryValue;
    }

    public void setSecondaryValue(int value) {
        this.secondaryValue = value;
    }

    @Override
    public int getLevel() {
        return tertiaryValue;
    }

    public void setTertiaryValue(int value) {
        this.tertiaryValue = value;
    }

    @Override
    public int getIndex() {
        return highLimit;
    }

    public void setHighLimit(int value) {
        this.highLimit = value;
    }

    @Override
    public int getTotal() {
        return lowLimit;
    }

    public void setLowLimit(int value) {
        this.lowLimit = value;
    }

    public int getMinimum2() {
        return minimum;
    }

    public void setMinimum(int value) {
        this.minimum = value;
    }

    public int getMaximum2() {
        return maximum;
    }

    public void setMaximum(int value) {
        this.maximum = value;
    }

    @Override
    public int getLimit() {
        return rangeA;
    }

    public void setRangeA(int value) {
        this.rangeA = value;
    }

    @Override
    public int getMinimum() {
        return rangeB;
    }

    public void setRangeB(int value) {
        this.rangeB = value;
    }

    @Override
    public int getMaximum() {
        return rangeC;
    }

    public void setRangeC(int value) {
        this.rangeC = value;
    }

    @Override
    public int getTimeout() {
        return rangeD;
    }

    public void setRangeD(int value) {
        this.rangeD = value;
    }

    @Override
    public int getRetries() {
        return threshold;
    }

    public void setThreshold(int value) {
        this.threshold = value;
    }

    @Override
    public int getDelay() {
        return scale;
    }

    public void setScale(int value) {
        this.scale = value;
    }

    @Override
    public byte[] getKey() {
        return samples;
    }

    public void setSamples(byte[] value) {
        this.samples = value;
    }

    public int getStatus2() {
        return status;
    }

    public void setStatus(int value) {
        this.status = value;
    }

    public int getRawValue() {
        return rawValue;
    }

    public void setRawValue(int value) {
        this.rawValue = value;
    }

    public int getSampleCount() {
        return sampleCount;
    }

    public void setSampleCount(int value) {
        this.sampleCount = value;
    }

    /**
     * Built on the first call and then reused. Its width is always 0. Its height reads the status
     * field on every call, so later setStatus calls show through the same instance.
     */
    public Bounds getListener() {
        if (listener == null) {
            listener = new Bounds() {
                @Override
                public int getWidth() {
                    return 0;
                }

                @Override
                public int getHeight() {
                    return getStatus2();
                }
            };
        }
        return listener;
    }
}
