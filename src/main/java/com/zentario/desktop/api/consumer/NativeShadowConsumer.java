/*
 * NativeConsumer that only holds a TransEnvironment. The constructor stores it and getEnv returns
 * it. setRdpEventSender, disconnect, onReadSSHChar and addInstruction do nothing, and
 * onRDPFastPathBytes keeps the interface's empty default.
 */
package com.zentario.desktop.api.consumer;

import com.zentario.desktop.api.client.RdpEventSender;
import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.vo.TransEnvironment;

import java.io.IOException;

public class NativeShadowConsumer implements NativeConsumer {
    private TransEnvironment env;

    public NativeShadowConsumer(TransEnvironment env) {
        this.env = env;
    }

    @Override
    public void setRdpEventSender(RdpEventSender sender) {
    }

    @Override
    public void disconnect(String reason) {
    }

    @Override
    public TransEnvironment getEnv() {
        // Returns the constructor argument as stored, which is null if null was passed.
        return env;
    }

    @Override
    public void onReadSSHChar(char[] data, int start, int len) throws IOException {
    }

    @Override
    public void addInstruction(Command command) {
    }
}
