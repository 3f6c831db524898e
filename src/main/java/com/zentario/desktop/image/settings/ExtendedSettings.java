package com.zentario.desktop.image.settings;

import com.zentario.desktop.a.b.f.c.c.f.d.i.b.container.ContainerBlock;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public class ExtendedSettings extends ContainerBlock {

    int left = 0;
    int top = 0;
    int right = 0;
    int bottom = 0;

    int red = 0;
    int green = 0;
    int blue = 0;

    int alpha = 0;
    int mode = 0;

    boolean enabled = false;
    boolean visible = false;

    public ExtendedSettings(RdpSession context) {
        super(context);
    }

    @Override
    public void writeBody(PacketBuffer buffer) throws IOException {
        buffer.write(intToBytesPair(getLeft(), true));
        buffer.write(intToBytesPair(getTop(), true));
        buffer.write(intToBytesPair(getRight(), true));
        buffer.write(intToBytesPair(getBottom(), true));

        buffer.write(intToBytesPair(getRed(), true));
        buffer.write(intToBytesPair(getGreen(), true));
        buffer.write(intToBytesPair(getBlue(), true));
        buffer.write(intToBytesPair(getAlpha(), true));

        buffer.write(intToBytesPair(getMode(), true));

        buffer.write(intToByteArray(isEnabled() ? 1 : 0));
        buffer.write(intToByteArray(isVisible() ? 1 : 0));
    }

    @Override
    public void decode(byte[] buffer, Counter offset) {
        setLeft(readIntCursor(buffer, offset, true));
        setTop(readIntCursor(buffer, offset, true));
        setRight(readIntCursor(buffer, offset, true));
        setBottom(readIntCursor(buffer, offset, true));

        setRed(readIntCursor(buffer, offset, true));
        setGreen(readIntCursor(buffer, offset, true));
        setBlue(readIntCursor(buffer, offset, true));
        setAlpha(readIntCursor(buffer, offset, true));

        setMode(readIntCursor(buffer, offset, true));

        setEnabled(readByteValue(buffer, offset) == 1);
        setVisible(readByteValue(buffer, offset) == 1);
    }

    @Override
    public int getType() {
        return 1;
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

    public int getRed() {
        return red;
    }

    public void setRed(int red) {
        this.red = red;
    }

    public int getGreen() {
        return green;
    }

    public void setGreen(int green) {
        this.green = green;
    }

    public int getBlue() {
        return blue;
    }

    public void setBlue(int blue) {
        this.blue = blue;
    }

    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
