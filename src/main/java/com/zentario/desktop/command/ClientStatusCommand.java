/*
 * Carries a client status code, a message and an active flag. After the type id and version they
 * are written as an int, a modified UTF-8 string and a one-byte boolean, and read back in that
 * order.
 */
package com.zentario.desktop.command;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.CommandType;
import com.zentario.desktop.io.DataWriter;

import java.io.DataInputStream;
import java.io.IOException;

public class ClientStatusCommand extends Command {
    private int status;
    private String message;
    private boolean active;

    /**
     * A null message becomes the empty string and any other is trimmed, so encoding always has a
     * string to write; for example "  ready \n" is stored as "ready".
     */
    public ClientStatusCommand(int status, String message, boolean active) throws IOException {
        super(0);
        this.status = status;
        this.message = message != null ? message.trim() : "";
        this.active = active;
    }

    public ClientStatusCommand(byte[] buf, int off, byte[] metaBuf, int metaOff) throws IOException {
        super(buf, off);
        restoreMetaData(metaBuf, metaOff);
    }

    @Override
    public CommandType getType() {
        return CommandType.CLIENT_STATUS_CMD;
    }

    @Override
    protected synchronized void encodeByteData() throws IOException {
        if (encoded)
            return;

        DataWriter dataWriter = new DataWriter(byteDataOut);

        dataWriter.writeShort(getType().getId());
        dataWriter.writeByte(version);

        // This order must match the reads in restoreMetaData, since nothing on the wire names the
        // fields.
        dataWriter.writeInt(status);
        dataWriter.writeUTF(message);
        dataWriter.writeBoolean(active);

        dataWriter.flush();
        encoded = true;
    }

    @Override
    public void restoreMetaData(byte[] buf, int off) throws IOException {
        DataInputStream dataInput = getByteDataInputStream();

        dataInput.readShort();
        version = dataInput.readByte();
        status = dataInput.readInt();
        message = dataInput.readUTF();
        active = dataInput.readBoolean();
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public boolean isActive() {
        return active;
    }

}
