/*
 * Abstract base that only forwards its three constructors to RecordedEvent, adding no fields or
 * encoding of its own.
 */
package com.zentario.desktop.command2;

import java.io.IOException;

abstract public class AbstractCommand extends RecordedEvent {
    public AbstractCommand(String from, String tag) {
        super(from, tag);
    }

    public AbstractCommand(byte[] data, int dataLen) throws IOException {
        super(data, dataLen);
    }

    public AbstractCommand() {
    }
}
