package com.zentario.desktop.core.handler;

import com.zentario.desktop.api.exception.ZentarioException;

/**
 * Terminal side of a text session (telnet), resized and re-encoded by its consumers.
 */
public interface TerminalHandler {

    void setSize(int termHeight, int termWidth) throws ZentarioException;

    void setCharset(String charset) throws ZentarioException;
}
