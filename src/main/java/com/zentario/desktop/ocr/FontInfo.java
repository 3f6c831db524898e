/*
 * Describes one font entry of the recognition data: id, name, flag and attribute bit sets, weight,
 * a note and a text type. hasFlag and hasAttr test the bit sets, where any shared set bit counts.
 * equals and hashCode use id, name, flags, attrs and weight only, so two fonts that differ just in
 * note or text type are equal.
 */
package com.zentario.desktop.ocr;

public class FontInfo
{
    public static final int FLAG_1 = 1;
    public static final int FLAG_2 = 2;
    public static final int FLAG_4 = 4;
    public static final int FLAG_8 = 8;
    public static final int FLAG_16 = 16;
    public static final int FLAG_32 = 32;
    public static final int FLAG_64 = 64;
    /**
     * 63 sets the six low bits, FLAG_1 through FLAG_32, so FLAG_64 lies outside this mask.
     */
    public static final int FLAG_MASK = 63;
    public static final int MODE_1 = 1;
    public static final int MODE_2 = 2;
    public static final int MODE_4 = 4;
    public static final int MODE_8 = 8;
    private int id;
    private String name;
    private String note;
    private TextType textType;
    private int flags;
    private int attrs;
    private int weight;

    /**
     * Fills in an empty note and TextType.UNKNOW.
     */
    public FontInfo(final int id, final String name, final int flags, final int attrs, final int weight) {
        this(id, name, flags, attrs, weight, "", TextType.UNKNOW);
    }

    public FontInfo(final int id, final String name, final int flags, final int attrs, final int weight, final String note, final TextType textType) {
        this.id = id;
        this.name = name;
        this.flags = flags;
        this.attrs = attrs;
        this.weight = weight;
        // A null note is stored as an empty string; both constructors do this, so getNote never
        // returns null.
        this.note = ((note != null) ? note : "");
        this.textType = textType;
    }

    /**
     * Changes the identity fields but keeps note and text type. A FontStoreImpl holding this font
     * still finds it under the old id and name until updateKey is called with them.
     */
    public void update(final int id, final String name, final int flags, final int attrs, final int weight) {
        this.id = id;
        this.name = name;
        this.flags = flags;
        this.attrs = attrs;
        this.weight = weight;
    }

    public FontInfo(final FontInfo font) {
        this.id = font.id;
        this.name = font.name;
        this.flags = font.flags;
        this.attrs = font.attrs;
        this.weight = font.weight;
        this.note = ((font.note != null) ? font.note : "");
        this.textType = font.textType;
    }

    public boolean hasFlag(final int flag) {
        // Any shared bit counts: hasFlag(FLAG_2 | FLAG_4) is true for flags 2, 4 or 6, and a flag
        // of 0 always gives false.
        return (this.flags & flag) != 0x0;
    }

    public boolean hasAttr(final int attr) {
        return (this.attrs & attr) != 0x0;
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public void setId(final int id) {
        this.id = id;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public int getFlags() {
        return this.flags;
    }

    public void setFlags(final int flags) {
        this.flags = flags;
    }

    public int getAttrs() {
        return this.attrs;
    }

    public void setAttrs(final int attrs) {
        this.attrs = attrs;
    }

    public int getWeight() {
        return this.weight;
    }

    public void setWeight(final int weight) {
        this.weight = weight;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FontInfo)) {
            return false;
        }
        final FontInfo fontInfo = (FontInfo)o;
        return this.id == fontInfo.id && this.flags == fontInfo.flags && this.attrs == fontInfo.attrs && this.weight == fontInfo.weight && ((this.name != null) ? this.name.equals(fontInfo.name) : (fontInfo.name == null));
    }

    @Override
    public int hashCode() {
        int result = this.id;
        result = 31 * result + ((this.name != null) ? this.name.hashCode() : 0);
        result = 31 * result + this.flags;
        result = 31 * result + this.attrs;
        result = 31 * result + this.weight;
        return result;
    }

    @Override
    public String toString() {
        return this.name;
    }

    public String getNote() {
        return this.note;
    }

    public TextType getTextType() {
        return this.textType;
    }
}
