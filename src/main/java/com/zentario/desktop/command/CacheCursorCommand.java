/*
 * Carries a cursor's position, type and image bytes. They are written as type id, version, x and y
 * shorts, a type byte, then a length-prefixed byte block, and decoding reads the same sequence. A
 * missing image is encoded as length 0 and comes back with empty set to true and data left null.
 */
package com.zentario.desktop.command;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.CommandType;
import com.zentario.desktop.io.DataWriter;

import java.io.DataInputStream;
import java.io.IOException;

public class CacheCursorCommand extends Command {
    private int cursorX;
    private int cursorY;
    private int cursorType;
    private boolean empty;
    private byte[] data = null;

    /**
     * A null cursor marks the command empty and leaves data null; otherwise the cursor's bytes are
     * taken as returned by getData.
     */
    public CacheCursorCommand(int x, int y, int type, PngCodec cursor) {
        super(0);
        cursorX = x;
        cursorY = y;
        this.cursorType = type;
        empty = cursor == null;
        if (!empty) {
            data = cursor.getData();
        }
    }

    /**
     * Copies the fields into a fresh command; the data array itself is shared with cmd, not
     * duplicated.
     */
    public CacheCursorCommand(CacheCursorCommand cmd) {
        super(0);
        version = cmd.version;
        cursorX = cmd.cursorX;
        cursorY = cmd.cursorY;
        cursorType = cmd.cursorType;
        data = cmd.data;
        empty = cmd.empty;
    }


    public CacheCursorCommand(byte[] buf, int off, byte[] metaBuf, int metaOff) throws IOException {
        super(buf, off);
        restoreMetaData(metaBuf, metaOff);
    }

    @Override
    public CommandType getType() {
        return CommandType.CACHECURSOR_CMD;
    }

    @Override
    protected synchronized void encodeByteData() throws IOException {
        if (encoded)
            return;

        DataWriter dataWriter = new DataWriter(byteDataOut);

        dataWriter.writeShort(getType().getId());
        dataWriter.writeByte(version);
        dataWriter.writeShort(cursorX);
        dataWriter.writeShort(cursorY);
        dataWriter.write(getCursorType());
        // Null data writes a zero length and no bytes, which restoreMetaData reads back as empty.
        if (data == null) {
            dataWriter.writeInt(0);
        } else {
            dataWriter.writeInt(data.length);
            dataWriter.write(data);
        }
        dataWriter.flush();
        encoded = true;
    }

    @Override
    public void restoreMetaData(byte[] buf, int off) throws IOException {
        DataInputStream dataInput = getByteDataInputStream();

        dataInput.readShort();
        version = dataInput.readByte();
        cursorX = dataInput.readShort();
        cursorY = dataInput.readShort();
        cursorType = dataInput.read();
        int len = dataInput.readInt();
        // Rejects a negative length, or one past the bytes still available, before allocating the
        // array.
        if (len < 0 || len > dataInput.available()) {
            throw new IOException("Invalid cursor data length: " + len);
        }
        empty = len == 0;
        if (len != 0) {
            // readFully fills all len bytes or throws EOFException.
            data = new byte[len];
            dataInput.readFully(data);
        }
    }

    public int getCursorX() {
        return cursorX;
    }

    public void setCursorX(int cursorX) {
        this.cursorX = cursorX;
    }

    public int getCursorY() {
        return cursorY;
    }

    public void setCursorY(int cursorY) {
        this.cursorY = cursorY;
    }

    public int getCursorType() {
        return cursorType;
    }

    public void setCursorType(int cursorType) {
        this.cursorType = cursorType;
    }

    public boolean isEmpty() {
        return empty;
    }

    public byte[] getData(){
        return data;
    }
}
