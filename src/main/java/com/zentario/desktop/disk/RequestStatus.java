/*
 * Holds a status code with an optional message for a request; NONE is 0, ERROR is -1, and START
 * through CANCEL run from 1 to 4.
 */
package com.zentario.desktop.disk;

public class RequestStatus {

    public static final byte NONE = 0;
    public static final byte ERROR = -1;
    public static final byte START = 1;
    public static final byte PROGRESS = 2;
    public static final byte FINISH = 3;
    public static final byte CANCEL = 4;

    private byte code;
    private String message;

    public RequestStatus(byte code) {
        this.code = code;
    }

    public RequestStatus(byte code, String message) {
        this.code = code;
        this.message = message;
    }

}
