package com.zentario.desktop.xrdp.packet;

import com.zentario.desktop.xrdp.session.RdpMessage;

public class KeyMessage implements RdpMessage {
    private int keyCode;
    private int modifiers;
    private int keyState;
    private char character;
    private int timestamp;

    @Override
    public int getMessageType() {
        return 2;
    }

    public int getKeyCode() {
        return keyCode;
    }

    public void setKeyCode(int keyCode) {
        this.keyCode = keyCode;
    }

    public int getModifiers() {
        return modifiers;
    }

    public void setModifiers(int modifiers) {
        this.modifiers = modifiers;
    }

    public int getKeyState() {
        return keyState;
    }

    public void setKeyState(int keyState) {
        this.keyState = keyState;
    }

    public char getCharacter() {
        return character;
    }

    public void setCharacter(char character) {
        this.character = character;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }
}
