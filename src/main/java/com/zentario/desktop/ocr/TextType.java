/*
 * Text categories, each with a numeric code; getByType maps a code back and gives UNKNOW for any
 * code it does not know, e.g. 7.
 */
package com.zentario.desktop.ocr;

public enum TextType
{
    UNKNOW(0),
    TITLE_TEXT(1),
    LABEL_TEXT(2),
    CMD_TEXT(3);

    private int type;

    private TextType(final int type) {
        this.type = type;
    }

    public int getType() {
        return this.type;
    }

    public static TextType getByType(final int type) {
        for (final TextType textType : values()) {
            if (textType.getType() == type) {
                return textType;
            }
        }
        return TextType.UNKNOW;
    }
}
