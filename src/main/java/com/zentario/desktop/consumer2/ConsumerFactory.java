/*
 * Builds the consumer for a connection type (desktop, keep-alive, SSH or terminal) and passes each
 * one through applyWatch, which copies the environment's watch flag onto it before returning it.
 * Exceptions from the consumer constructors propagate as ZentarioException.
 */
package com.zentario.desktop.consumer2;

import com.zentario.desktop.api.consumer.WebSocketConsumer;
import com.zentario.desktop.api.exception.ZentarioException;
import com.zentario.desktop.api.vo.TransEnvironment;
import com.zentario.desktop.api.websocket.Connection;

public class ConsumerFactory {

    public static WebSocketConsumer createDesktop(TransEnvironment environment, Connection connection) throws ZentarioException {
        return applyWatch(new PlainConsumer(environment, connection), environment);
    }

    public static WebSocketConsumer createKeepAlive(TransEnvironment environment, Connection connection) throws ZentarioException {
        return applyWatch(new KeepAliveConsumer(environment, connection), environment);
    }

    public static WebSocketConsumer createSsh(TransEnvironment environment, Connection connection) throws ZentarioException {
        return applyWatch(new SshConsumer(environment, connection), environment);
    }

    public static WebSocketConsumer createTerminal(TransEnvironment environment, Connection connection) throws ZentarioException {
        return applyWatch(new TerminalConsumer(environment, connection), environment);
    }

    /**
     * Returns the same instance it was given, so each create method hands back its consumer with
     * watch already set.
     */
    private static WebSocketConsumer applyWatch(WebSocketConsumer consumer, TransEnvironment environment) {
        consumer.setWatch(environment.getWatch());
        return consumer;
    }

}
