/*
 * Extends CloudConsumer with duties tied to a WebSocket Connection. These cover a cache to draw
 * from, frame format flags (binary, big frame) and keep-alive through setLastRequest, isNoPing and
 * ping. They also cover moving the session to a new Connection with startChangeClient and
 * changeClient, and sending keyboard, pointer and string input. The watch flag uses default
 * methods: isWatch returns false and setWatch ignores its argument unless an implementation
 * overrides both.
 */
package com.zentario.desktop.api.consumer;

import com.zentario.desktop.api.cache.CloudCache;
import com.zentario.desktop.api.client.KeyEvent;
import com.zentario.desktop.api.client.PointerEvent;
import com.zentario.desktop.api.client.RDPKeyEvent;
import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.exception.ZentarioException;
import com.zentario.desktop.api.vo.TransEnvironment;
import com.zentario.desktop.api.websocket.Connection;

import java.io.IOException;

public interface WebSocketConsumer extends CloudConsumer {
    void setCache(CloudCache cache);
    default boolean isWatch() {
        return false;
    }
    default void setWatch(boolean watch) {
    }

    /**
     * 设置是否是大的报文
     *
     */
    void setBigFrame(boolean bigFrame);

    boolean isBinary();

    void setBinary(boolean binary);

    /**
     * 尝试发送消息
     *
     */
    boolean trySendMessage(Command command) throws IOException;

    /**
     * 最后一次请求时间(服务端发送现在时间)
     */
    void setLastRequest(long now);

    /**
     * 判断上一次请求的时间与当前时间间隔是否过长
     *
     */
    boolean isNoPing(long now);

    /**
     * 发送一个Ping
     *
     */
    void ping(String tootId) throws ZentarioException;

    void sendWBEvent(String event) throws ZentarioException;

    void sendTryControl();

    /**
     * Change session under same login key
     *
     */
    String startChangeClient(String oldUuid);
    /**
     * Companion to startChangeClient, which takes the same old uuid and returns a String; this
     * method also receives the new Connection.
     */
    void changeClient(String oldUuid, Connection newClient);

    /**
     * 判断是否切换中
     *
     */
    boolean isClientChanging();

    /**
     * Returns a TransEnvironment, the same type NativeConsumer exposes through getEnv.
     */
    TransEnvironment getUser();

    /**
     * Each send overload may throw ZentarioException. That type is unchecked, so the compiler
     * does not force callers to handle it.
     */
    void send(RDPKeyEvent rdpKey) throws ZentarioException;

    void send(KeyEvent keyEvent) throws ZentarioException;
    void send(PointerEvent pointerEvent) throws ZentarioException;

    void sendStrWithKeyboard(String str) throws ZentarioException;

    /**
     * Receives the Connection that went away, unlike the no-argument disconnect inherited from
     * CloudConsumer.
     */
    void onDisconnect(Connection client);

    /**
     * Declares IOException, unlike the ZentarioException declared by the other send methods.
     */
    void sendErrorMessage(String str) throws IOException;
}
