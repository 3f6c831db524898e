/*
 * Contract for an OCR engine: callers first detect regions in an image or a raw int pixel array
 * within bounds l, t, r, b, then fetch one recognised phrase per cell index, and may filter the
 * region list.
 */
package com.zentario.desktop.ocr;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.List;

public interface OcrEngine {

    List<Rectangle> detectRegions(BufferedImage image, int l, int t, int r, int b);

    List<Rectangle> detectRegions(int[] data, int w, int h, int l, int t, int r, int b, int imageType);

    TextPhrase getPhrase(int cellIndex);

    void setInverted(boolean flag);

    void setDenoised(boolean flag);

    void setDebug(boolean flag);

    boolean isDebug();

    double getScale();

    void setScale(double scale);

    List<Rectangle> filterRegions(List<Rectangle> bounds0);
}
