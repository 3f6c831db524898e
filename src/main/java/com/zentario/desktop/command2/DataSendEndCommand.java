/*
 * Record carrying a batch count and an offset, built either from values or from encoded bytes. Its
 * body is an int followed by a long.
 */
package com.zentario.desktop.command2;

import java.io.DataInputStream;
import java.io.IOException;

import com.zentario.desktop.io.DataWriter;

public class DataSendEndCommand extends AbstractCommand {
    private int batchCount;
    private long offset;

    public DataSendEndCommand(String name, int batchCount, long offset, String tag) {
        super(name, tag);
        this.batchCount = batchCount;
        this.offset = offset;
    }

    public DataSendEndCommand(byte[] data, int dataLen) throws IOException {
        super(data, dataLen);
        DataInputStream reader = getBodyReader();
        // Reads in the same order that encodeBody writes, continuing right after the header the
        // superclass constructor consumed.
        this.batchCount = reader.readInt();
        this.offset = reader.readLong();
    }

    @Override
    public CommandType2 getType() {
        return CommandType2.DATA_SEND_END;
    }

    @Override
    protected void encodeBody() throws IOException {
        DataWriter writer = new DataWriter(buffer);
        writer.writeInt(batchCount);
        writer.writeLong(this.offset);
    }
}
