package com.zentario.desktop.core.protocol.message.client;

import com.zentario.desktop.api.client.PointerEvent;

/**
 * PointerEvent: button mask and position. The constants map it onto PointerEvent buttons and type.
 */
public class SizeMessage extends ProtocolMessage {
    public static final int MOVE = PointerEvent.BUTTON_NONE;
    public static final int BUTTON_LEFT = PointerEvent.BUTTON_LEFT;
    public static final int BUTTON_RIGHT = PointerEvent.BUTTON_RIGHT;
    public static final int BUTTON_MIDDLE = PointerEvent.BUTTON_MIDDLE;
    public static final int WHEEL_UP = PointerEvent.BUTTON_UP;
    public static final int WHEEL_DOWN = PointerEvent.BUTTON_DOWN;
    public static final int DEFAULT_EXTRA = PointerEvent.EVENT_MOVE;

    private int buttonMask;
    private int x;
    private int y;

    @Override
    public int getType() {
        return 5;
    }

    public int getButtonMask() {
        return buttonMask;
    }

    public void setButtonMask(int buttonMask) {
        this.buttonMask = buttonMask;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }
}
