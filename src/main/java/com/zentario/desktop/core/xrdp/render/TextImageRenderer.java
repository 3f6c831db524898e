package com.zentario.desktop.core.xrdp.render;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Draws a message box: the text, line by line, on a grey panel of the given size.
 */
public class TextImageRenderer {
    private final String text;
    private final int width;
    private final int height;

    public TextImageRenderer(String text, int width, int height) {
        this.text = text;
        this.width = width;
        this.height = height;
    }

    public BufferedImage render() {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setColor(new Color(0xE0E0E0));
            g.fillRect(0, 0, width, height);
            g.setColor(Color.DARK_GRAY);
            g.drawRect(0, 0, width - 1, height - 1);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 14));
            FontMetrics fm = g.getFontMetrics();
            int y = 20 + fm.getAscent();
            for (String line : text.split("\n")) {
                g.drawString(line, 20, y);
                y += fm.getHeight();
            }
        } finally {
            g.dispose();
        }
        return image;
    }
}
