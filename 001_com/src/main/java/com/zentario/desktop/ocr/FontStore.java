/*
 * Registry of FontInfo objects: create or add, remove, list, look up by name, id or weight, and
 * re-key a font after its id or name changes.
 */
package com.zentario.desktop.ocr;

import java.util.List;

public interface FontStore
{
    FontInfo createFont(final int p0, final String p1, final int p2, final int p3, final int p4, final String p5, final TextType p6);

    FontInfo addFont(final FontInfo p0);

    void removeFont(final FontInfo p0);

    List<FontInfo> getAll();

    FontInfo findByName(final String p0);

    FontInfo findById(final int p0);

    void updateKey(final int p0, final String p1, final FontInfo p2);

    List<FontInfo> findByWeight(final int p0);
}
