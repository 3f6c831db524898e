/*
 * Renders from a pixel array with a glyph lookup and font store, builds a TextPhrase for a
 * rectangle, and carries a scale factor.
 */
package com.zentario.desktop.ocr;

public interface TextRenderer
{
    void render(final int[] pixels, final int width, final int height, final GlyphLookup charLib, final FontStore fontTable, final int engineMode);

    TextPhrase createGlyph(final int left, final int top, final int right, final int bottom, final int fgColor, final int threshold);

    double getScale();

    void setScale(final double scale);
}
