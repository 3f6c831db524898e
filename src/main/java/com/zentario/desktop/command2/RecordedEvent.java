/*
 * Base for every recorded event, sharing one byte layout: a short type id, a UTF name, a long
 * time, a UTF tag, then a subclass body. Events built from values encode lazily. toBytes,
 * getLength and writeTo call encode only while encoded is false; encode writes the header and asks
 * encodeBody for the rest. Events built from bytes decode the header in the constructor and leave
 * reader positioned at the body, which subclasses then read through getBodyReader.
 */
package com.zentario.desktop.command2;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import com.zentario.desktop.io.DataWriter;
import com.zentario.desktop.io.ExpandableByteBuffer;

abstract public class RecordedEvent {
    protected ExpandableByteBuffer buffer;
    protected long time;
    protected String name; // 资源名
    protected String tag;  // 附带内容
    protected DataInputStream reader;
    protected boolean encoded = false;

    public RecordedEvent() {
        this("");
    }

    public RecordedEvent(String name) {
        this(name, "");
    }

    public RecordedEvent(String name, String tag) {
        // 32 is the default length handed to the buffer when no size is given.
        this(name, tag, 32);
    }

    public RecordedEvent(String name, String tag, int length) {
        this.name = name;
        this.tag = tag;
        this.buffer = new ExpandableByteBuffer(length);
        // The time is taken at construction. setTime changes the stored bytes only if it is called
        // before encoding, since encode copies the time into them.
        this.time = System.currentTimeMillis();
    }

    public RecordedEvent(byte[] data, int dataLen) throws IOException {
        this.buffer = new ExpandableByteBuffer(data, dataLen);
        this.reader = new DataInputStream(new ByteArrayInputStream(data, 0, dataLen));
        // 读取消息头
        reader.readShort();
        // 读取消息名
        this.name = reader.readUTF();
        // 读取时间戳
        this.time = reader.readLong();
        // 读取消息tag
        this.tag = reader.readUTF();
        // Marked as encoded so the accessors use the given bytes as they are and never write a
        // second header.
        this.encoded = true;
    }

    protected abstract void encodeBody() throws IOException;

    public abstract CommandType2 getType();

    public long getTime() {
        return time;
    }

    public String getName() {
        return name;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * 获取内存数据 byte[]
     */
    public byte[] toBytes() throws IOException {
        if (!encoded) {
            encode();
        }
        if (buffer != null) {
            return buffer.getBuffer();
        }
        throw new IllegalStateException("[" +
                this.getType().name() + "] can't access log_event data since it's free");
    }

    public void encode() throws IOException {
        DataWriter writer = new DataWriter(buffer);
        // Written as a short, which CommandParser reads back from the first two bytes to pick the
        // subclass.
        writer.writeShort(this.getType().getId());
        writer.writeUTF(this.getName());
        writer.writeLong(this.time);
        writer.writeUTF(this.getTag());
        this.encodeBody();
        this.encoded = true;
    }

    public int getLength() throws IOException {
        if (!encoded) {
            try {
                encode();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (buffer != null) {
            return buffer.size();
        }

        throw new IllegalStateException("[" +
                this.getType().name() + "] can't access command data since it's free");
    }

    public void writeTo(OutputStream out) throws IOException {
        if (!encoded) {
            encode();
        }
        if (buffer != null) {
            buffer.writeTo(out);
            return;
        }

        throw new IllegalStateException("[" +
                this.getType().name() + "] can't access log_event data since it's free");
    }

    public DataInputStream getBodyReader() throws IOException {
        // For value-built events the stream is created here over the whole encoded data, starting
        // at its first byte.
        if (reader == null) {
            reader = new DataInputStream(
                    new ByteArrayInputStream(toBytes(), 0, getLength()));
        }
        return reader;
    }

    public String getTag() {
        return tag;
    }
}
