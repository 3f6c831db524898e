/*
 * Three font size constants: small 7, medium 8, large 9.
 */
package com.zentario.desktop.ocr;

public class OcrSizes {
    public static final int SIZE_SMALL = 7;
    public static final int SIZE_MEDIUM = 8;
    public static final int SIZE_LARGE = 9;
}
