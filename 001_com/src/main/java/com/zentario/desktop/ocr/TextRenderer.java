/*
 * Declares render over an int array with a GlyphLookup and FontStore, TextPhrase creation, and a
 * scale setting.
 */
package com.zentario.desktop.ocr;

public interface TextRenderer
{
    void render(final int[] p0, final int p1, final int p2, final GlyphLookup p3, final FontStore p4, final int p5);

    TextPhrase createGlyph(final int p0, final int p1, final int p2, final int p3, final int p4, final int p5);

    double getScale();

    void setScale(final double p0);
}
