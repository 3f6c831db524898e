package com.zentario.desktop.core.host.event;

/**
 * Base of the input events sent to a desktop; the index orders them within a session.
 */
public class InputEvent {
    private final int index;

    public InputEvent(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
