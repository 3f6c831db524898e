package com.zentario.desktop.api.client;

import com.zentario.desktop.core.host.event.InputEvent;

/**
 * A browser key event (AWT-style id, key code and char) with its modifier state. keys, when set,
 * carries the raw key bytes to send instead.
 */
public class RDPKeyEvent extends InputEvent {
    private final int id;
    private int keyCode;
    private char keyChar;
    private final boolean altKey;
    private final boolean ctrlKey;
    private final boolean shiftKey;
    private byte[] keys;

    public RDPKeyEvent(int index, int id, int keyCode, char keyChar, boolean altKey, boolean ctrlKey, boolean shiftKey) {
        super(index);
        this.id = id;
        this.keyCode = keyCode;
        this.keyChar = keyChar;
        this.altKey = altKey;
        this.ctrlKey = ctrlKey;
        this.shiftKey = shiftKey;
    }

    public int getId() {
        return id;
    }

    public int getKeyCode() {
        return keyCode;
    }

    public void setKeyCode(int keyCode) {
        this.keyCode = keyCode;
    }

    public char getKeyChar() {
        return keyChar;
    }

    public void setKeyChar(char keyChar) {
        this.keyChar = keyChar;
    }

    public boolean isAltKey() {
        return altKey;
    }

    public boolean isCtrlKey() {
        return ctrlKey;
    }

    public boolean isShiftKey() {
        return shiftKey;
    }

    public byte[] getKeys() {
        return keys;
    }

    public void setKeys(byte[] keys) {
        this.keys = keys;
    }
}
