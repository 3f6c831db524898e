package com.zentario.desktop.core.support.image;

/**
 * The VNC listener's name for the message-box renderer of the xrdp bridge.
 */
public class TextImageRenderer extends com.zentario.desktop.core.xrdp.render.TextImageRenderer {
    public TextImageRenderer(String text, int width, int height) {
        super(text, width, height);
    }
}
