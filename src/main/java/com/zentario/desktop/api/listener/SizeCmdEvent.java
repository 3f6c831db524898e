package com.zentario.desktop.api.listener;

import java.util.EventObject;

/**
 * The screen size announced by a size command.
 */
public class SizeCmdEvent extends EventObject {
    private final int width;
    private final int height;

    public SizeCmdEvent(SizeEventSource source, int width, int height) {
        super(source);
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
