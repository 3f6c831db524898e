/*
 * Indexes a fixed glyph list once, at construction. Each glyph joins its hash's list unless an
 * equal glyph is already there, in which case it is logged and skipped; kept glyphs are also
 * indexed by each nonzero scan code and, when they have scan codes, by unicode, and those narrower
 * than 4 join the small list. The small list ends widest first and each hash list narrowest first;
 * lookups return copies, and findByHash and findByScanCode give null for unknown keys.
 */
package com.zentario.desktop.ocr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlyphLookupImpl implements GlyphLookup
{
    private static final Logger log;
    private Map<String, List<FontGlyph>> byHash;
    private Map<Integer, List<FontGlyph>> byScanCode;
    private List<FontGlyph> glyphs;
    private List<FontGlyph> smallGlyphs;

    /**
     * The list is kept by reference and read only during init; later changes to it are not
     * indexed.
     */
    public GlyphLookupImpl(final List<FontGlyph> glyphs) {
        this.glyphs = glyphs;
        this.smallGlyphs = new ArrayList<FontGlyph>();
        this.byHash = new ConcurrentHashMap<String, List<FontGlyph>>();
        this.byScanCode = new ConcurrentHashMap<Integer, List<FontGlyph>>();
        this.init();
    }

    @Override
    public List<FontGlyph> getSmallGlyphs() {
        return this.copyList(this.smallGlyphs);
    }

    @Override
    public List<FontGlyph> findByHash(final String hash) {
        return this.copyList(this.byHash.get(hash));
    }

    @Override
    public List<FontGlyph> findByScanCode(final int scanCode) {
        return this.copyList(this.byScanCode.get(scanCode));
    }

    private void init() {
        for (int i = 0; i < this.glyphs.size(); ++i) {
            final FontGlyph glyph = this.glyphs.get(i);
            // A null hash throws NullPointerException here, since ConcurrentHashMap rejects null
            // keys.
            List<FontGlyph> items = this.byHash.get(glyph.getHash());
            if (items == null) {
                items = new ArrayList<FontGlyph>();
                this.byHash.put(glyph.getHash(), items);
            }
            // contains uses FontGlyph.equals, so a duplicate matches hash, character, size, font
            // type, font size, baseline and scan codes; order and unicode do not count.
            if (!items.contains(glyph)) {
                items.add(glyph);
                this.indexGlyph(glyph);
            }
            else {
                GlyphLookupImpl.log.info("\u91cd\u590d\u7684\u5b57\u5f62: char={}, fontType={}, fontSize={}, hash={}", new Object[] { glyph.getCharacter(), glyph.getFontType(), glyph.getFontSize(), glyph.getHash() });
            }
        }
        // Width descending: widths 3, 1, 2 sort to 3, 2, 1.
        Collections.sort(this.smallGlyphs, new Comparator<FontGlyph>() {
            public int compareWidthDesc(final FontGlyph g1, final FontGlyph g2) {
                return g2.getWidth() - g1.getWidth();
            }

            @Override
            public int compare(final FontGlyph o1, final FontGlyph o2) {
                return this.compareWidthDesc(o1, o2);
            }
        });
        final Comparator comparator = new Comparator<FontGlyph>() {
            public int compareWidthAsc(final FontGlyph g1, final FontGlyph g2) {
                return g1.getWidth() - g2.getWidth();
            }

            @Override
            public int compare(final FontGlyph o1, final FontGlyph o2) {
                return this.compareWidthAsc(o1, o2);
            }
        };
        // Sorted after all glyphs are added; Collections.sort is stable, so glyphs of equal width
        // keep their load order.
        for (final List<FontGlyph> items2 : this.byHash.values()) {
            Collections.sort(items2, (Comparator<? super FontGlyph>)comparator);
        }
    }

    private void indexGlyph(final FontGlyph glyph) {
        if (glyph.getWidth() < 4) {
            this.smallGlyphs.add(glyph);
        }
        if (glyph.getScanCodes() != null) {
            for (final Integer scanCode : glyph.getScanCodes()) {
                this.indexScanCode(scanCode, glyph);
            }
            // Unicode is indexed only for glyphs that have a scan code list, so V0 glyphs, which
            // have neither, land in no scan code bucket.
            if (glyph.getUnicode() != null) {
                this.indexScanCode(glyph.getUnicode(), glyph);
            }
        }
    }

    private void indexScanCode(final Integer scanCode, final FontGlyph glyph) {
        // Zero is never a key, so findByScanCode(0) always returns null; a null element in the
        // scan code list throws on unboxing here.
        if (scanCode == 0) {
            return;
        }
        List<FontGlyph> glyphs = this.byScanCode.get(scanCode);
        if (glyphs == null) {
            this.byScanCode.put(scanCode, glyphs = new ArrayList<FontGlyph>());
        }
        glyphs.add(glyph);
    }

    private List<FontGlyph> copyList(final List<FontGlyph> glyphs) {
        // A copy keeps callers from reordering or changing the index lists, though the glyph
        // objects are shared.
        return (List<FontGlyph>)((glyphs != null) ? new ArrayList<FontGlyph>(glyphs) : null);
    }

    static {
        log = LoggerFactory.getLogger((Class)GlyphLookupImpl.class);
    }
}
