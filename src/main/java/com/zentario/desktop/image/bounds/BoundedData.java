package com.zentario.desktop.image.bounds;

import com.zentario.desktop.cache2.ByteArrayAllocator;
import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

public class BoundedData extends OutboundPacket {

    int left, top, right, bottom;
    int xOffset, yOffset;
    int dataLength;
    byte[] data = EMPTY_BYTES;

    public BoundedData(RdpSession context) {
        super(context);
    }

    @Override
    public void encode(PacketBuffer buffer) {

    }

    @Override
    public void decode(byte[] buffer, Counter offset) {
        setLeft(readByteValue(buffer, offset));
        setTop(readByteValue(buffer, offset));
        setRight(readByteValue(buffer, offset));
        setBottom(readByteValue(buffer, offset));

        setXOffset(readIntCursor(buffer, offset, true));
        setYOffset(readIntCursor(buffer, offset, true));

        dataLength = readLongLow(buffer, offset, true);
        if (dataLength < 0 || dataLength > buffer.length - offset.get()) {
            throw new IllegalArgumentException("Invalid data length: " + dataLength);
        }

        byte[] ref = ByteArrayAllocator.get(dataLength);
        System.arraycopy(buffer, offset.getAndAdd(getDataLength()), ref, 0, dataLength);
        setData(ref);
    }

    public int getLeft() {
        return left;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public int getRight() {
        return right;
    }

    public void setRight(int right) {
        this.right = right;
    }

    public int getBottom() {
        return bottom;
    }

    public void setBottom(int bottom) {
        this.bottom = bottom;
    }

    public int getXOffset() {
        return xOffset;
    }

    public void setXOffset(int xOffset) {
        this.xOffset = xOffset;
    }

    public int getYOffset() {
        return yOffset;
    }

    public void setYOffset(int yOffset) {
        this.yOffset = yOffset;
    }

    public int getDataLength() {
        return dataLength;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
