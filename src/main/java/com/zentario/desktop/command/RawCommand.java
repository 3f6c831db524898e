/*
 * Wraps bytes that are already a fully encoded command, reads the type from their first two bytes,
 * and never re-encodes them.
 */
package com.zentario.desktop.command;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.CommandType;

import java.io.IOException;

public class RawCommand extends Command {

    private CommandType type;

    /**
     * Copies len bytes from buf at off and marks the command encoded, so the bytes go out exactly
     * as given.
     */
    public RawCommand(byte[] buf, int off, int len) {
        super(0, len);
        byteDataOut.write(buf, off, len);
        type = detectType();
        encoded = true;
    }

    @Override
    public CommandType getType() {
        return type;
    }

    /**
     * For example, leading bytes 0x01 0x02 give id 258. A null buffer, fewer than two bytes, or
     * any throwable during the lookup gives UNSUPPORTED_CMD.
     */
    protected CommandType detectType() {
        try {
            byte[] buf = getDataBuffer();
            if (buf == null || getDataLen() < 2) {
                return CommandType.UNSUPPORTED_CMD;
            }

            // first two bytes hold the big-endian command type id
            return CommandType.byId(((buf[0] & 0xFF) << 8) + (buf[1] & 0xFF));
        } catch (Throwable e) {
            return CommandType.UNSUPPORTED_CMD;
        }
    }

    /**
     * There is nothing to build, because the stored bytes are the encoding.
     */
    @Override
    protected void encodeByteData() throws IOException {
        encoded = true;
    }
}
