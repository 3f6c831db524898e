/*
 * Pairs a color scheme with a quality level, named 1 to 9 by the constants, and derives JPEG and
 * BPG encoder settings from that level.
 */
package com.zentario.desktop.api.cache;

public class ImageQuality {

    public static final int QUALITY_LOWEST = 1;
    public static final int QUALITY_LOW = 3;
    public static final int QUALITY_MEDIUM = 5;
    public static final int QUALITY_HIGH = 7;
    public static final int QUALITY_HIGHEST = 9;

    public ColorScheme colorScheme;
    public int qualityLevel;

    public float jpegQuality;
    public int bpgQuality;

    /**
     * Leaves colorScheme null and both encoder settings zero.
     */
    public ImageQuality() {
    }

    /**
     * The level picks one of five bands: below 3 gives 0.25/42, 3–4 gives 0.4/38, 5–6 gives
     * 0.65/34, 7–8 gives 0.8/30, and 9 or more gives 0.9/27. For example, level 6 is not under 5
     * but is under 7, so jpegQuality is 0.65 and bpgQuality is 34. Levels outside 1–9 fall into
     * the end bands.
     */
    public ImageQuality(ColorScheme colorScheme, int qualityLevel) {
        this.colorScheme = colorScheme;
        this.qualityLevel = qualityLevel;
        if (qualityLevel < QUALITY_LOW) {
            this.jpegQuality = 0.25f;
            this.bpgQuality = 42;
        } else if (qualityLevel < QUALITY_MEDIUM) {
            this.jpegQuality = 0.4f;
            this.bpgQuality = 38;
        } else if (qualityLevel < QUALITY_HIGH) {
            this.jpegQuality = 0.65f;
            this.bpgQuality = 34;
        } else if (qualityLevel < QUALITY_HIGHEST) {
            this.jpegQuality = 0.8f;
            this.bpgQuality = 30;
        } else {
            this.jpegQuality = 0.9f;
            this.bpgQuality = 27;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ImageQuality that = (ImageQuality) o;

        if (qualityLevel != that.qualityLevel) return false;
        return colorScheme == that.colorScheme;
    }

    @Override
    public int hashCode() {
        int result = colorScheme != null ? colorScheme.hashCode() : 0;
        result = 31 * result + qualityLevel;
        return result;
    }
}
