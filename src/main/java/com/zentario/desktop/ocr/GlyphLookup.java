/*
 * Read access to loaded glyphs by scan code, by hash, and as the list of small glyphs.
 */
package com.zentario.desktop.ocr;

import java.util.List;

public interface GlyphLookup
{
    List<FontGlyph> findByScanCode(final int scanCode);

    List<FontGlyph> findByHash(final String hash);

    List<FontGlyph> getSmallGlyphs();
}
