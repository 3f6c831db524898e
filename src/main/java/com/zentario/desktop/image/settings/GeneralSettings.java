package com.zentario.desktop.image.settings;

import com.zentario.desktop.a.b.f.c.c.f.d.i.b.container.ContainerBlock;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public class GeneralSettings extends ContainerBlock {

    int version = 0;
    boolean selectable = true;
    boolean draggable = true;
    boolean resizable = true;
    int scale = 0;
    int offset = 0;
    int layer = 0;

    boolean flipped = false;
    boolean locked = true;
    int weight = 0;
    int height = 0;

    boolean visible = true;
    int depth = 0;

    public GeneralSettings(RdpSession context) {
        super(context);
    }

    @Override
    public void writeBody(PacketBuffer buffer) throws IOException {
        buffer.write(intToBytesPair(getVersion(), true));
        buffer.write(intToBytesPair(isSelectable() ? 1 : 1, true));
        buffer.write(intToBytesPair(isDraggable() ? 1 : 1, true));
        buffer.write(intToBytesPair(isResizable() ? 1: 1, true));
        buffer.write(intToBytesPair(getScale(), true));
        buffer.write(intToBytesPair(getOffset(), true));
        buffer.write(intToBytesPair(getLayer(), true));
        buffer.write(intToBytesPair(isFlipped() ? 1 : 0, true));

        buffer.write(intToBytesPair(isLocked() ? 1: 1, true));
        buffer.write(intToByteArray(getWeight()));
        buffer.write(intToByteArray(getHeight()));

        buffer.write(intToBytesPair(isVisible() ? 1 : 1, true));
        buffer.write(intToBytesPair(getDepth(), true));
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public void decode(byte[] buffer, Counter offset) {
        setVersion(readIntCursor(buffer, offset, true));
        setSelectable(readIntCursor(buffer, offset, true) == 1);
        setDraggable(readIntCursor(buffer, offset, true) == 1);
        setResizable(readIntCursor(buffer, offset, true) == 1);

        setScale(readIntCursor(buffer, offset, true));
        setOffset(readIntCursor(buffer, offset, true));
        setLayer(readIntCursor(buffer, offset, true));
        setFlipped(readIntCursor(buffer, offset, true) == 1);
        setLocked(readIntCursor(buffer, offset, true) == 1);

        setWeight(readByteValue(buffer, offset));
        setHeight(readByteValue(buffer, offset));

        setVisible(readIntCursor(buffer, offset, true) == 1);
        setDepth(readIntCursor(buffer, offset, true));
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getLayer() {
        return layer;
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }

    public boolean isFlipped() {
        return flipped;
    }

    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public boolean isResizable() {
        return resizable;
    }

    public void setResizable(boolean resizable) {
        this.resizable = resizable;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
