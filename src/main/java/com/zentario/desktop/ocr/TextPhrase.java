/*
 * Mutable result record for one recognised piece of text: its text, colours, font, bounds and
 * timing, plus optional lines of matched glyphs.
 */
package com.zentario.desktop.ocr;

import java.awt.Rectangle;
import java.util.List;

public class TextPhrase {
    public long cmdIndex;
    public long createTime;
    public FontInfo fontType;
    public int fontSize;
    public int fgColor;
    public int bgColor;
    public String text;

    public Rectangle bounds;
    public Rectangle ocrBounds;
    public float confidence;
    public int rotation;
    public int wrapWidth;
    public List<TextLine> lines;

    public long startTime;
    public long endTime;
    public static class TextLine {
        public List<FontGlyph> glyphs;
        public FontGlyph singleGlyph; //set only when the line holds exactly one glyph
        public char ch; //set only when the line holds exactly one glyph
        public Rectangle bounds;

        public TextLine(){}
        /**
         * glyphs must not be null; with exactly one glyph its object and character are also cached
         * in singleGlyph and ch, otherwise those stay null and the zero char.
         */
        public TextLine(Rectangle bounds, List<FontGlyph> glyphs) {
            this.bounds = bounds;
            this.glyphs = glyphs;
            if (glyphs.size() == 1) {
                singleGlyph = glyphs.get(0);
                ch = singleGlyph.getCharacter();
            }
        }
    }

    @Override
    public String toString() {
        // Only the identity, font, colour, text and the two rectangles are printed; confidence,
        // rotation, wrap width, lines and the start and end times are left out.
        return "TextPhrase{" +
                "cmdIndex=" + cmdIndex +
                ", createTime=" + createTime +
                ", fontType=" + fontType +
                ", fontSize=" + fontSize +
                ", fgColor=" + fgColor +
                ", bgColor=" + bgColor +
                ", text='" + text + '\'' +
                ", bounds=" + bounds +
                ", ocrBounds=" + ocrBounds +
                '}';
    }
}
