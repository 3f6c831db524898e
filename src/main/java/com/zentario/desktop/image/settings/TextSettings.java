package com.zentario.desktop.image.settings;

import com.zentario.desktop.a.b.f.c.c.f.d.i.b.container.ContainerBlock;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class TextSettings extends ContainerBlock {

    int left = 0;
    int top = 0;
    int width = 0;
    int height = 0;
    int spacing = 0;
    int padding = 0;
    String caption = "";

    public TextSettings(RdpSession context) {
        super(context);
    }

    @Override
    public void writeBody(PacketBuffer buffer) throws IOException {
        buffer.write(intToBytesPair(getLeft(), true));
        buffer.write(intToBytesPair(getTop(), true));
        buffer.write(intToBytesQuad(getWidth(), true));
        buffer.write(intToBytesQuad(getHeight(), true));
        buffer.write(intToBytesQuad(getSpacing(), true));
        buffer.write(intToBytesQuad(getPadding(), true));
        buffer.write(fillBytesAt(getCaption().getBytes("UTF-16"), 62, (byte) 0));
        buffer.write(intToBytesPair(0, true));
    }

    @Override
    public int getType() {
        return 13;
    }

    @Override
    public void decode(byte[] buffer, Counter offset) {
        setLeft(readIntCursor(buffer, offset, true));
        setTop(readIntCursor(buffer, offset, true));
        setWidth(readLongLow(buffer, offset, true));
        setHeight(readLongLow(buffer, offset, true));
        setSpacing(readLongLow(buffer, offset, true));
        setPadding(readLongLow(buffer, offset, true));

        String readString = readStringCharset(buffer, offset, 64, StandardCharsets.UTF_16).trim();
        setCaption(readString);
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

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getSpacing() {
        return spacing;
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    public int getPadding() {
        return padding;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }
}
