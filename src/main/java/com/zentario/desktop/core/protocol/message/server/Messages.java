package com.zentario.desktop.core.protocol.message.server;

/**
 * SecurityResult messages (RFB 3.3: a 32-bit status, 0 = OK, 1 = failed).
 */
public class Messages {
    public static OutgoingMessage authSuccess() {
        return result(0);
    }

    public static OutgoingMessage authFailure() {
        return result(1);
    }

    private static OutgoingMessage result(int status) {
        return channel -> channel.writeAndFlush(channel.alloc().buffer(4).writeInt(status));
    }
}
