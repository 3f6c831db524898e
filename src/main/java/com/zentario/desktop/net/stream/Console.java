package com.zentario.desktop.net.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A byte connection to a remote console (a VNC server behind a proxy or a web socket): connect,
 * then read and write its streams.
 */
public interface Console {
    void connect() throws ConsoleException;

    /**
     * Secures the connected stream (TLS); a console that has no such layer leaves it as it is.
     */
    default void openTunnel() throws IOException {
    }

    void close();

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;

    String getDescription();

    int getBufferLimit();

    void setBufferLimit(int bufferLimit);

    /**
     * Gives the connection a moment between polls; by default no wait.
     */
    default void pause() {
    }
}
