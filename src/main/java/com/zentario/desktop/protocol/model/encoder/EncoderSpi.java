package com.zentario.desktop.protocol.model.encoder;

import com.zentario.desktop.api.cmd.Command;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

/**
 * Turns desktop commands into RFB framebuffer-update rectangles.
 */
public interface EncoderSpi {
    /**
     * Writes the rectangles of one command and returns how many were written.
     */
    int encode(Command cmd, ByteBuf out) throws IOException;

    boolean supportsAlpha();

    void reset();
}
