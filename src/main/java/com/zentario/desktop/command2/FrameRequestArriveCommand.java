/*
 * Record with no body: only the common header of name, time and tag is encoded, so encodeBody
 * writes nothing.
 */
package com.zentario.desktop.command2;

import java.io.IOException;

public class FrameRequestArriveCommand extends AbstractCommand {
    public FrameRequestArriveCommand(String name, String tag) {
        super(name, tag);
    }

    public FrameRequestArriveCommand(byte[] data, int dataLen) throws IOException {
        super(data, dataLen);
    }

    @Override
    public CommandType2 getType() {
        return CommandType2.FRAME_REQUEST_ARRIVE;
    }

    @Override
    protected void encodeBody() throws IOException {

    }
}
