/*
 * Consumer contract for native protocol sessions. It adds an RDP event sender, a disconnect that
 * carries a reason string, and access to the session's TransEnvironment. It also has input hooks
 * for SSH characters and RDP fast path data, and the fast path hook defaults to doing nothing.
 */
package com.zentario.desktop.api.consumer;

import com.zentario.desktop.protocol.block.DataSlice;
import com.zentario.desktop.api.client.RdpEventSender;
import com.zentario.desktop.api.vo.TransEnvironment;

import java.io.IOException;

public interface NativeConsumer extends CmdConsumer {
    /**
     * setRdpEventSender操作
     *
     */
    void setRdpEventSender(RdpEventSender sender);

    /**
     * 执行disconnect操作
     */
    void disconnect(String why);

    /**
     * 获取特定的用户
     *
     */
    TransEnvironment getEnv();

    /**
     * onReadSSHChar操作
     *
     */
    void onReadSSHChar(char[] data, int start, int len) throws IOException;

    /**
     * onRDPFastPathBytes操作
     */
    default void onRDPFastPathBytes(DataSlice data) {
    }
}
