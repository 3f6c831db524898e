package com.zentario.desktop.net.stream;

/**
 * A console could not be connected.
 */
public class ConsoleException extends Exception {

    public ConsoleException(String message, Throwable cause) {
        super(message, cause);
    }
}
