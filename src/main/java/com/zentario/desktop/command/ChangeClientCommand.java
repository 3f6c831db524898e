/*
 * Carries a render type and a change key. On the wire they follow the type id and version as one
 * modified UTF-8 string joined with a comma, and decoding splits them apart again.
 */
package com.zentario.desktop.command;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.CommandType;
import com.zentario.desktop.io.DataWriter;

import java.io.DataInputStream;
import java.io.IOException;

public class ChangeClientCommand extends Command {
    private String renderType, changeKey;

    /**
     * Both values are required; a null fails here rather than later at encode time.
     */
    public ChangeClientCommand(String renderType, String changeKey) {
        super(0);
        if (renderType == null || changeKey == null) {
            throw new NullPointerException("renderType and changeKey can not be null!");
        }
        this.renderType = renderType;
        this.changeKey = changeKey;
    }

    public ChangeClientCommand(byte[] buf, int off, byte[] metaBuf, int metaOff) throws IOException {
        super(buf, off);
        restoreMetaData(metaBuf, metaOff);
    }

    @Override
    public CommandType getType() {
        return CommandType.CHANGE_CLIENT_CMD;
    }

    @Override
    protected synchronized void encodeByteData() throws IOException {
        if (encoded)
            return;

        DataWriter dataWriter = new DataWriter(byteDataOut);

        dataWriter.writeShort(getType().getId());
        dataWriter.writeByte(version);
        dataWriter.writeUTF(renderType + "," + changeKey);

        dataWriter.flush();
        encoded = true;
    }

    @Override
    public void restoreMetaData(byte[] buf, int off) throws IOException {
        DataInputStream dataInput = getByteDataInputStream();
        dataInput.readShort();
        version = dataInput.readByte();

        String str = dataInput.readUTF();
        // Splits at the first comma, and the two parts become the fields.
        String[] strs = str.split(",", 2);
        // A comma inside renderType moves its tail into changeKey. A string with no comma yields a
        // single element, so strs[1] throws ArrayIndexOutOfBoundsException.
        renderType = strs[0];
        changeKey = strs[1];
    }
}
