/*
 * No-op NativeConsumer: every method body is empty, getEnv returns null, and onRDPFastPathBytes
 * keeps the interface's empty default, so a subclass overrides only what it needs.
 */
package com.zentario.desktop.api.consumer;

import com.zentario.desktop.api.client.RdpEventSender;
import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.vo.TransEnvironment;

import java.io.IOException;

public class NativeConsumerAdapter implements NativeConsumer {
    @Override
    public void setRdpEventSender(RdpEventSender sender) {
    }

    @Override
    public void disconnect(String reason) {
    }

    @Override
    public TransEnvironment getEnv() {
        // Returns null, so callers using the adapter directly must check getEnv's result.
        return null;
    }

    @Override
    public void onReadSSHChar(char[] data, int start, int len) throws IOException {
    }

    @Override
    public void addInstruction(Command command) {
    }
}
