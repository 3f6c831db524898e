package com.zentario.desktop.protocol.model.message;

/**
 * PointerEvent as the decoder reads it: rate = button mask, width/height = position.
 */
public class SizeMessage extends com.zentario.desktop.core.protocol.message.client.SizeMessage {
    public void setScaleRate(int scaleRate) {
        setButtonMask(scaleRate);
    }

    public void setScaleWidth(int scaleWidth) {
        setX(scaleWidth);
    }

    public void setScaleHeight(int scaleHeight) {
        setY(scaleHeight);
    }
}
