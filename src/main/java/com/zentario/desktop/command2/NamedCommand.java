/*
 * Base for tag-only events. Its value constructor always sets the name to an empty string.
 */
package com.zentario.desktop.command2;

import java.io.IOException;

public abstract class NamedCommand extends RecordedEvent {
    public NamedCommand(String tag) {
        super("", tag);
    }

    public NamedCommand(byte[] data, int dataLen) throws IOException {
        super(data, dataLen);
    }
}
