package com.zentario.desktop.image.palette;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.awt.image.IndexColorModel;
import java.util.LinkedList;

public class Palette extends OutboundPacket {

    int transparentIndex;
    int paletteOffset;
    int paletteSize;
    LinkedList<PaletteEntry> entries;

    IndexColorModel colorModel;

    public Palette(RdpSession context) {
        super(context);
    }

    @Override
    public void encode(PacketBuffer buffer) {

    }

    @Override
    public void decode(byte[] buffer, Counter offset) {
        byte[] red = null;
        byte[] green = null;
        byte[] blue = null;

        RdpSession context = getContext();

        setTransparentIndex(readIntCursor(buffer, offset, true));
        setPaletteOffset(readIntCursor(buffer, offset, true));

        int paletteSize = readLongLow(buffer, offset, true);
        // Each palette entry occupies three bytes of the remaining data
        if (paletteSize < 0 || paletteSize > (buffer.length - offset.get()) / 3) {
            throw new IllegalArgumentException("Invalid palette size: " + paletteSize);
        }
        setPaletteSize(paletteSize);

        red = new byte[paletteSize];
        green = new byte[paletteSize];
        blue = new byte[paletteSize];

        LinkedList<PaletteEntry> entries = getEntries();

        for (int i=0; i < paletteSize; i++) {
            PaletteEntry entry = new PaletteEntry(context);
            entry.decode(buffer, offset);

            red[i] = entry.getRed();
            green[i] = entry.getGreen();
            blue[i] = entry.getBlue();

            entries.add(entry);
        }

        IndexColorModel colorModel = new IndexColorModel(8, paletteSize, red, green, blue);
        setColorModel(colorModel);
    }

    public int getTransparentIndex() {
        return transparentIndex;
    }

    public void setTransparentIndex(int transparentIndex) {
        this.transparentIndex = transparentIndex;
    }

    public int getPaletteOffset() {
        return paletteOffset;
    }

    public void setPaletteOffset(int paletteOffset) {
        this.paletteOffset = paletteOffset;
    }

    public int getPaletteSize() {
        return paletteSize;
    }

    public void setPaletteSize(int paletteSize) {
        this.paletteSize = paletteSize;
    }

    public LinkedList<PaletteEntry> getEntries() {
        if (entries == null) {
            entries = new LinkedList<PaletteEntry>();
        }

        return entries;
    }

    public IndexColorModel getColorModel() {
        return colorModel;
    }

    public void setColorModel(IndexColorModel colorModel) {
        this.colorModel = colorModel;
    }
}
