/*
 * Turns length-prefixed records from a DataReader into RecordedEvent subclasses. readCommand reads
 * the length and copies that many bytes into a buffer. It then hands them to parseCommand, which
 * picks the subclass from the two-byte type id at the start and lets that subclass's decoding
 * constructor read the rest.
 */
package com.zentario.desktop.command2;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.exception.DelegateException;
import com.zentario.desktop.io.DataReader;
import com.zentario.desktop.cache2.ByteArrayAllocator;

import java.io.IOException;

public class CommandParser {
    public CommandParser() {
    }

    public RecordedEvent readCommand(DataReader reader) throws IOException,
            DelegateException {
        // An empty reader yields null, which EventFileReader treats as the end of the events.
        if (reader.available() == 0) return null;
        int len = reader.readMedium();
        // Two bytes is the minimum because parseCommand always reads the type id from buffer[0]
        // and buffer[1].
        if (len < 2) {
            throw new DelegateException("command byteData len less than 2: " + len);
        }
        byte[] buffer = ByteArrayAllocator.get(len);
        reader.readFully(buffer, 0, len);
        return parseCommand(buffer, len);
    }

    public RecordedEvent parseCommand(byte[] buffer, int bufferLen) throws IOException {
        RecordedEvent commandObj = null;
        // The id is rebuilt high byte first to match the writeShort in RecordedEvent.encode. For
        // example, bytes 0x00 and 0x02 give 2, which is FEED_SEND_BUFFER_END.
        CommandType2 sorCommand = CommandType2.byId((buffer[0] << 8) + buffer[1]);
        switch (sorCommand) {
            case FRAME_REQUEST_ARRIVE:
                commandObj = new FrameRequestArriveCommand(buffer, bufferLen);
                break;
            case FEED_SEND_BUFFER_END:
                commandObj = new FeedSendBufferEndCommand(buffer, bufferLen);
                break;
            case DATA_SEND_END:
                commandObj = new DataSendEndCommand(buffer, bufferLen);
                break;
            case FEED_CONSUMER_END:
                commandObj = new FeedConsumerEndCommand(buffer, bufferLen);
                break;
            default:
                throw new RuntimeException("parse command failed");
        }

        return commandObj;
    }

    public Command filter(Command cmd) throws IOException {
        return null;
    }
}
