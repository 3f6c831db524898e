/*
 * Describes one recognizable character shape: its hash string, character, size, font type and
 * size, baseline and the scan codes that map to it. Equality and hashing use hash, character,
 * width, height, font type, font size, baseline and scan codes, and ignore order, char index,
 * unicode, enabled and bitmap. The hash code is cached and most setters clear the cache, so a
 * glyph stored in a hashed collection must not change those fields while stored.
 */
package com.zentario.desktop.ocr;

import java.util.List;

public class FontGlyph
{
    private int order;
    private int charIndex;
    private String hash;
    private char character;
    private short width;
    private short height;
    private int fontType;
    private int fontSize;
    private int baseline;
    private boolean enabled;
    private List<Integer> scanCodes;
    private Integer unicode;
    private byte[] bitmapData;
    /**
     * Null until hashCode computes it; most setters reset it to null.
     */
    private Integer cachedHash;

    /**
     * Width and height are narrowed to short, so values outside -32768..32767 wrap, e.g. 40000
     * becomes -25536. Order, baseline, enabled and bitmap keep their defaults.
     */
    public FontGlyph(final int charIndex, final String hash, final char character, final int width, final int height, final int fontType, final int fontSize, final List<Integer> scanCodes, final Integer unicode) {
        this.setCharIndex(charIndex);
        this.setHash(hash);
        this.setCharacter(character);
        this.setWidth((short)width);
        this.setHeight((short)height);
        this.setFontType(fontType);
        this.setFontSize(fontSize);
        this.setScanCodes(scanCodes);
        this.setUnicode(unicode);
    }

    /**
     * Copies every field except order, baseline, enabled and bitmap data, which stay at defaults;
     * the scan code list is the same object, not a copy. Since baseline takes part in equals, a
     * copy of a glyph with a nonzero baseline is not equal to it.
     */
    public FontGlyph(final FontGlyph glyph) {
        this.charIndex = glyph.charIndex;
        this.hash = glyph.hash;
        this.character = glyph.character;
        this.width = glyph.width;
        this.height = glyph.height;
        this.fontType = glyph.fontType;
        this.fontSize = glyph.fontSize;
        this.scanCodes = glyph.scanCodes;
        this.unicode = glyph.unicode;
    }

    public void setOrder(final int order) {
        this.order = order;
        this.clearCachedHash();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FontGlyph)) {
            return false;
        }
        // Cached hash codes are compared first as a quick reject; this computes and caches the
        // hash on both sides.
        if (this.hashCode() != o.hashCode()) {
            return false;
        }
        final FontGlyph glyph = (FontGlyph)o;
        // Uses exactly the fields that feed hashCode, so equal glyphs always share a hash code.
        return this.character == glyph.character && this.width == glyph.width && this.height == glyph.height && this.fontType == glyph.fontType && this.fontSize == glyph.fontSize && this.baseline == glyph.baseline && ((this.hash != null) ? this.hash.equals(glyph.hash) : (glyph.hash == null)) && ((this.scanCodes != null) ? this.scanCodes.equals(glyph.scanCodes) : (glyph.scanCodes == null));
    }

    @Override
    public int hashCode() {
        if (this.cachedHash != null) {
            return this.cachedHash;
        }
        int result = (this.hash != null) ? this.hash.hashCode() : 0;
        // Each field is folded in as 31 * result + value; e.g. a null hash (0) and character 'A'
        // (65) give 65 before the width is added.
        result = 31 * result + this.character;
        result = 31 * result + this.width;
        result = 31 * result + this.height;
        result = 31 * result + this.fontType;
        result = 31 * result + this.fontSize;
        result = 31 * result + this.baseline;
        result = 31 * result + ((this.scanCodes != null) ? this.scanCodes.hashCode() : 0);
        // The assignment stores the result and returns it, so later calls take the cached path
        // until a setter clears it.
        return this.cachedHash = result;
    }

    @Override
    public String toString() {
        return "{charIndex=" + this.charIndex + ", character='" + this.character + "', fontType=" + this.fontType + ", fontSize=" + this.fontSize + ", width=" + this.width + ", height=" + this.height + ", baseline=" + this.baseline + ", scanCodes=" + this.scanCodes + ", hash='" + this.hash + '\'' + '}';
    }

    private void clearCachedHash() {
        this.cachedHash = null;
    }

    public List<Integer> getScanCodes() {
        return this.scanCodes;
    }

    public void setScanCodes(final List<Integer> scanCodes) {
        this.scanCodes = scanCodes;
        this.clearCachedHash();
    }

    public Integer getUnicode() {
        return this.unicode;
    }

    public void setUnicode(final Integer unicode) {
        this.unicode = unicode;
        this.clearCachedHash();
    }

    public int getOrder() {
        return this.order;
    }

    public int getCharIndex() {
        return this.charIndex;
    }

    public void setCharIndex(final int charIndex) {
        this.charIndex = charIndex;
        this.clearCachedHash();
    }

    public String getHash() {
        return this.hash;
    }

    public void setHash(final String hash) {
        this.hash = hash;
        this.clearCachedHash();
    }

    public char getCharacter() {
        return this.character;
    }

    public void setCharacter(final char character) {
        this.character = character;
        this.clearCachedHash();
    }

    public short getWidth() {
        return this.width;
    }

    public void setWidth(final short width) {
        this.width = width;
        this.clearCachedHash();
    }

    public short getHeight() {
        return this.height;
    }

    public void setHeight(final short height) {
        this.height = height;
        this.clearCachedHash();
    }

    public int getFontType() {
        return this.fontType;
    }

    public void setFontType(final int fontType) {
        this.fontType = fontType;
        this.clearCachedHash();
    }

    public int getFontSize() {
        return this.fontSize;
    }

    public void setFontSize(final int fontSize) {
        this.fontSize = fontSize;
        this.clearCachedHash();
    }

    public int getBaseline() {
        return this.baseline;
    }

    public void setBaseline(final int baseline) {
        this.baseline = baseline;
        this.clearCachedHash();
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(final boolean enabled) {
        // The only setter that keeps the cached hash; enabled is not part of equality or the hash.
        this.enabled = enabled;
    }

    public byte[] getBitmapData() {
        return this.bitmapData;
    }

    public void setBitmapData(final byte[] bitmapData) {
        this.bitmapData = bitmapData;
        this.clearCachedHash();
    }
}
