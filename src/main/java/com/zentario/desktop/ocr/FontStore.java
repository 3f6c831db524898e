/*
 * Registry of FontInfo entries looked up by name or id, with operations to create, add, remove and
 * rekey fonts and to list them all or those with a given weight.
 */
package com.zentario.desktop.ocr;

import java.util.List;

public interface FontStore
{
    FontInfo createFont(final int id, final String name, final int fontType, final int flags, final int color, final String alias, final TextType textType);

    FontInfo addFont(final FontInfo font);

    void removeFont(final FontInfo font);

    List<FontInfo> getAll();

    FontInfo findByName(final String name);

    FontInfo findById(final int id);

    void updateKey(final int oldId, final String oldName, final FontInfo font);

    List<FontInfo> findByWeight(final int flags);
}
