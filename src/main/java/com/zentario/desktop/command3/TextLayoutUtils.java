/*
 * Lanterna layout helpers: one builds a one-row Label at given coordinates, the other cuts text
 * and pads it to a column width.
 */
package com.zentario.desktop.command3;

import com.zentario.desktop.util.StringUtils2;
import com.googlecode.lanterna.TerminalPosition;
import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.TerminalTextUtils;
import com.googlecode.lanterna.gui2.Label;

public class TextLayoutUtils {

    /**
     * Note the argument order: y comes before x.
     */
    public static Label createLabel(String title, int width, int y, int x) {
        Label label = new Label(title);
        label.setSize(new TerminalSize(width, 1));
        label.setPosition(new TerminalPosition(x, y));
        return label;
    }

    /**
     * Counts double-width characters as two columns and stops once the count reaches width - 2,
     * then pads with spaces to width; e.g. abcdefgh at width 6 gives abcd plus two spaces, and
     * empty text is shown as --.
     */
    public static String fitToWidth(String text, int width) {
        if (width <= 0 && !StringUtils2.isEmpty(text)) {
            return text;
        }
        if (StringUtils2.isEmpty(text)) {
            text = "--";
        }
        StringBuffer sb = new StringBuffer();
        int idx = 0, w = 0;
        while (idx < text.length()) {
            char c = text.charAt(idx++);
            sb.append(c);
            w += TerminalTextUtils.isCharDoubleWidth(c) ? 2 : 1;
            if (w >= width - 2) {
                break;
            }
        }
        if (w < width) {
            sb.append(StringUtils2.repeat(' ', width - w));
        }
        return sb.toString();
    }
}
