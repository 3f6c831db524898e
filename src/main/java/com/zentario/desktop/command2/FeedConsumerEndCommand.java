/*
 * Record holding a feed id and a consumer id as two ints. Through NamedCommand, its name is empty
 * when it is built from values.
 */
package com.zentario.desktop.command2;

import java.io.DataInputStream;
import java.io.IOException;

import com.zentario.desktop.io.DataWriter;

public class FeedConsumerEndCommand extends NamedCommand {
    private int feedId;
    private int consumerId;

    public FeedConsumerEndCommand(int feedId, int consumerId, String tag) {
        super(tag);
        this.feedId = feedId;
        this.consumerId = consumerId;
    }

    public FeedConsumerEndCommand(byte[] data, int dataLen) throws IOException {
        super(data, dataLen);
        DataInputStream reader = getBodyReader();
        // The field order must stay the same as in encodeBody, since both share one byte layout
        // after the header.
        this.feedId = reader.readInt();
        this.consumerId = reader.readInt();
    }

    @Override
    public CommandType2 getType() {
        return CommandType2.FEED_CONSUMER_END;
    }

    @Override
    protected void encodeBody() throws IOException {
        DataWriter writer = new DataWriter(buffer);
        writer.writeInt(feedId);
        writer.writeInt(consumerId);
    }
}
