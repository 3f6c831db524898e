/*
 * Keeps fonts in three views, a name map, an id map and an insertion-ordered list, changed
 * together under one lock. Name and id lookups read the concurrent maps without the lock, while
 * listing and weight search copy from the list under it. Adding rejects a font whose name or id is
 * held by an unequal font; after a font's id or name changes through its setters or update,
 * updateKey must be called with the old keys to move its map entries.
 */
package com.zentario.desktop.ocr;

import com.zentario.desktop.util.StringUtils2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FontStoreImpl implements FontStore
{
    /**
     * One lock for every write and for list reads, so the two maps and the list change together.
     */
    private Object lock;
    private Map<String, FontInfo> byName;
    private Map<Integer, FontInfo> byId;
    private List<FontInfo> all;

    public FontStoreImpl() {
        this.lock = new Object();
        this.byName = new ConcurrentHashMap<String, FontInfo>();
        this.byId = new ConcurrentHashMap<Integer, FontInfo>();
        this.all = new ArrayList<FontInfo>();
        this.init();
    }

    public FontStoreImpl(final List<FontInfo> fonts) {
        this.lock = new Object();
        this.byName = new ConcurrentHashMap<String, FontInfo>();
        this.byId = new ConcurrentHashMap<Integer, FontInfo>();
        this.all = new ArrayList<FontInfo>();
        this.init();
        for (final FontInfo font : fonts) {
            this.addFont(font);
        }
    }

    private void init() {
    }

    @Override
    public FontInfo createFont(final int id, final String name, final int fontType, final int flags, final int color, final String alias, final TextType textType) {
        // Arguments go by position into FontInfo(id, name, flags, attrs, weight, note, textType):
        // fontType becomes flags, flags becomes attrs, color becomes weight and alias becomes the
        // note.
        FontInfo font = new FontInfo(id, name, fontType, flags, color, alias, textType);
        font = this.addFont(font);
        return font;
    }

    @Override
    public FontInfo addFont(final FontInfo font) {
        synchronized (this.lock) {
            // A null name throws NullPointerException here, since ConcurrentHashMap rejects null
            // keys.
            final FontInfo font2 = this.byName.get(font.getName());
            // Re-adding a font equal to the existing one passes both checks. The map entries are
            // replaced, and the earlier equal list entry is dropped before the font is appended.
            if (font2 != null && !font2.equals(font)) {
                throw new RuntimeException("\u5b57\u4f53\u540d\u79f0\u91cd\u590d: " + font.getName());
            }
            // A rejected font leaves all three views unchanged, since nothing is written before
            // both checks pass.
            final FontInfo font3 = this.byId.get(font.getId());
            if (font3 != null && !font3.equals(font)) {
                throw new RuntimeException("\u5b57\u4f53id\u91cd\u590d: " + font.getId());
            }
            this.byName.put(font.getName(), font);
            this.byId.put(font.getId(), font);
            this.all.remove(font);
            this.all.add(font);
        }
        return font;
    }

    @Override
    public void removeFont(final FontInfo font) {
        synchronized (this.lock) {
            // Removes by the font's current name and id, so entries under keys changed without
            // updateKey are left behind.
            this.byName.remove(font.getName());
            this.byId.remove(font.getId());
            this.all.remove(font);
        }
    }

    @Override
    public List<FontInfo> getAll() {
        // Returns a copy of the list, taken under the lock.
        synchronized (this.lock) {
            return new ArrayList<FontInfo>(this.all);
        }
    }

    @Override
    public FontInfo findByName(final String name) {
        return this.byName.get(name);
    }

    @Override
    public FontInfo findById(final int id) {
        return this.byId.get(id);
    }

    @Override
    public void updateKey(final int oldId, final String oldName, final FontInfo font) {
        // Only map entries move; the list holds the same object and needs nothing. A new key
        // replaces any other font already under it, with no duplicate check.
        synchronized (this.lock) {
            if (oldId != font.getId()) {
                this.byId.remove(oldId);
                this.byId.put(font.getId(), font);
            }
            if (!StringUtils2.isEqual(oldName, font.getName())) {
                this.byName.remove(oldName);
                this.byName.put(font.getName(), font);
            }
        }
    }

    @Override
    public List<FontInfo> findByWeight(final int flags) {
        synchronized (this.lock) {
            if (this.all != null) {
                final List<FontInfo> fonts = new ArrayList<FontInfo>();
                for (int i = 0; i < this.all.size(); ++i) {
                    final FontInfo findFont = this.all.get(i);
                    // Exact match on weight, in list order; e.g. 700 returns every font whose
                    // weight is 700.
                    if (findFont.getWeight() == flags) {
                        fonts.add(findFont);
                    }
                }
                return fonts;
            }
            return null;
        }
    }
}
