package com.zentario.desktop.image.settings;

import com.zentario.desktop.core.remote.protocol.codec.message.part.record.value.pair.IntPairRecord;
import com.zentario.desktop.a.b.f.c.c.f.d.i.b.container.ContainerBlock;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public class SubtitleTable extends ContainerBlock {

    IntPairRecord[] items = null;

    IntPairRecord defaultItem = null;

    int count = 0;
    int columns = 0;

    public SubtitleTable(RdpSession context) {
        super(context);
    }

    @Override
    public void writeBody(PacketBuffer buffer) throws IOException {
        for (IntPairRecord item : getItems()) {
            item.encode(buffer);
        }

        getDefaultItem().encode(buffer);

        buffer.write(intToBytesPair(getCount(), true));
        buffer.write(intToBytesPair(getColumns(), true));
    }

    @Override
    public int getType() {
        return 16;
    }

    @Override
    public void decode(byte[] buffer, Counter offset) {
        for (IntPairRecord item : getItems()) {
            item.decode(buffer, offset);
        }

        getDefaultItem().decode(buffer, offset);

        setCount(readIntCursor(buffer, offset, true));
        setColumns(readIntCursor(buffer, offset, true));
    }

    public IntPairRecord[] getItems() {
        if (items == null) {
            RdpSession context = getContext();

            // The table always holds ten records
            items = new IntPairRecord[10];

            for (int i = 0; i < items.length; i++) {
                items[i] = new IntPairRecord(context);
            }
        }

        return items;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getColumns() {
        return columns;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public IntPairRecord getDefaultItem() {
        if (defaultItem == null) {
            defaultItem = new IntPairRecord(getContext());
        }

        return defaultItem;
    }
}
