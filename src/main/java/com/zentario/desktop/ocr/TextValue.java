/*
 * Mutable holder for one string, set and read through the public field.
 */
package com.zentario.desktop.ocr;

public class TextValue
{
    public String value;
}
