package com.zentario.desktop.image.header;

import com.zentario.desktop.codec.ColorDepthValidator;
import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.protocol.contracts.Bounds;

public class ImageHeader extends OutboundPacket implements Bounds {

    int headerSize = 24;
    int bitCount = 9;

    int flags = 0;

    Origin subBlock = null;
    int width = 0;
    int height = 0;

    int padding = 0;
    int offset = 0;

    byte[] primaryData = EMPTY_BYTES;
    byte[] secondaryData = EMPTY_BYTES;

    int extraLength = 0;

    int[] colorTable = null;

    public ImageHeader(RdpSession context) {
        super(context);
    }

    @Override
    public void encode(PacketBuffer buffer) {

    }

    @Override
    public void decode(byte[] buffer, Counter offset) {

        setFlags(readIntCursor(buffer, offset, true));
        getSubBlock().decode(buffer, offset);

        setWidth(readIntCursor(buffer, offset, true));
        setHeight(readIntCursor(buffer, offset, true));

        setPadding(readIntCursor(buffer, offset, true));
        setOffset(readIntCursor(buffer, offset, true));

        setPrimaryData(readBytes(buffer, offset, getOffset()));
        setSecondaryData(readBytes(buffer, offset, getPadding()));

        // The trailing extra length is only read when data remains
        if (offset.get() < buffer.length)
            setExtraLength(readByteValue(buffer, offset));

        int pixels[] = ColorDepthValidator.validate(this, getBitCount(), getWidth2(), getHeight2(),
            getSecondaryData(), getPrimaryData(), getHeaderSize(), getContext().getServerRdpVersion());

        setColorTable(pixels);
    }

    @Override
    public int getWidth() {
        return 0;
    }

    @Override
    public int getHeight() {
        return getFlags();
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getWidth2() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight2() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public byte[] getPrimaryData() {
        return primaryData;
    }

    public void setPrimaryData(byte[] primaryData) {
        this.primaryData = primaryData;
    }

    public byte[] getSecondaryData() {
        return secondaryData;
    }

    public void setSecondaryData(byte[] secondaryData) {
        this.secondaryData = secondaryData;
    }

    public int getExtraLength() {
        return extraLength;
    }

    public void setExtraLength(int extraLength) {
        this.extraLength = extraLength;
    }

    public Origin getSubBlock() {
        if (subBlock == null) {
            subBlock = new Origin(getContext());
        }
        return subBlock;
    }

    public int getPadding() {
        return padding;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int[] getColorTable() {
        return colorTable;
    }

    public void setColorTable(int[] colorTable) {
        this.colorTable = colorTable;
    }

    public int getHeaderSize() {
        return headerSize;
    }

    public void setHeaderSize(int headerSize) {
        this.headerSize = headerSize;
    }

    public int getBitCount() {
        return bitCount;
    }

    public void setBitCount(int bitCount) {
        this.bitCount = bitCount;
    }
}
