/*
 * Record about a feed's buffers, holding a feed id, a buffer count and a buffer offset, encoded as
 * int, int, long after the common header.
 */
package com.zentario.desktop.command2;

import java.io.DataInputStream;
import java.io.IOException;

import com.zentario.desktop.io.DataWriter;

public class FeedSendBufferEndCommand extends AbstractCommand {
    private int feedId;
    private int bufferCount;
    private long bufferOffset;

    public FeedSendBufferEndCommand(String name, int feedId, int bufferCount, long bufferOffset, String tag) {
        super(name, tag);
        this.feedId = feedId;
        this.bufferCount = bufferCount;
        this.bufferOffset = bufferOffset;
    }

    public FeedSendBufferEndCommand(byte[] data, int dataLen) throws IOException {
        super(data, dataLen);
        DataInputStream reader = getBodyReader();
        // Reads from the reader that the superclass left just after the header, in the exact order
        // encodeBody writes.
        this.feedId = reader.readInt();
        this.bufferCount = reader.readInt();
        this.bufferOffset = reader.readLong();
    }

    @Override
    public CommandType2 getType() {
        return CommandType2.FEED_SEND_BUFFER_END;
    }

    @Override
    protected void encodeBody() throws IOException {
        // Writes after the header that encode already put into buffer.
        DataWriter writer = new DataWriter(buffer);
        writer.writeInt(feedId);
        writer.writeInt(bufferCount);
        writer.writeLong(this.bufferOffset);
    }
}
