package com.zentario.desktop.xrdp.packet;

import com.zentario.desktop.xrdp.session.RdpMessage;

/**
 * Disconnect request (type 239) with its reason code and text.
 */
public class CodedMessage implements RdpMessage {
    private final int code;
    private final String message;

    public CodedMessage(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public int getMessageType() {
        return 239;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
