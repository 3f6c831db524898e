/*
 * Carries clipboard text as one modified UTF-8 string after the type id and version. The static
 * truncate caps the length and marks cut text with OVERFLOW_SUFFIX.
 */
package com.zentario.desktop.command;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.CommandType;
import com.zentario.desktop.io.DataWriter;
import com.zentario.desktop.util.StringUtils2;

import java.io.DataInputStream;
import java.io.IOException;

public class ClipboardCommand extends Command {
    public static final String OVERFLOW_SUFFIX = "\n**** 超出字符限制 ****";
    /**
     * 截取的最大长度，超出部分会被替换为 OVERFLOW_SUFFIX
     */
    public static final int MAX_LENGTH = 20 * 1000;

    private String text;

    public ClipboardCommand(String text) {
        super(0);
        this.text = text;
    }

    public ClipboardCommand(byte[] buf, int off, byte[] metaBuf, int metaOff) throws IOException {
        super(buf, off);
        restoreMetaData(metaBuf, metaOff);
    }

    @Override
    public CommandType getType() {
        return CommandType.CLIPBOARD_CMD;
    }

    /**
     * Text no longer than MAX_LENGTH passes unchanged. Text exactly MAX_LENGTH plus the suffix
     * length that already ends with the suffix counts as already cut, so truncating twice gives
     * the same string. Otherwise 25,000 characters become the first 20,000 followed by the suffix.
     */
    public static String truncate(String text) {
        if (StringUtils2.isEmpty((CharSequence) text) || text.length() <= MAX_LENGTH)
            return text;
        if (text.length() == MAX_LENGTH + OVERFLOW_SUFFIX.length()) {
            if (text.endsWith(OVERFLOW_SUFFIX)) return text;
        }
        return text.substring(0, MAX_LENGTH) + OVERFLOW_SUFFIX;
    }

    @Override
    protected synchronized void encodeByteData() throws IOException {
        if (encoded)
            return;

        DataWriter dataWriter = new DataWriter(byteDataOut);

        dataWriter.writeShort(getType().getId());
        dataWriter.writeByte(version);

        // Writes text as given; encodeByteData does not apply truncate.
        dataWriter.writeUTF(text);

        dataWriter.flush();
        encoded = true;
    }

    @Override
    public void restoreMetaData(byte[] buf, int off) throws IOException {
        DataInputStream dataInput = getByteDataInputStream();

        dataInput.readShort();
        version = dataInput.readByte();
        text = dataInput.readUTF();
    }

    public String getText() {
        return text;
    }
}
