package com.zentario.desktop.ocr;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface OcrDetector {

    List<Rectangle> detectRegions(int[] data, int w, int h, int l, int t, int r, int b);

    List<Rectangle> filterRegions(List<Rectangle> bounds0);

    boolean isInverted();

    void setInverted(boolean flag);

    boolean isDenoised();

    void setDenoised(boolean flag);

    boolean isDebug();

    void setDebug(boolean flag);

    List<Cell> getCells();

    /**
     * index refers to the cells produced by the latest detectRegions call.
     */
    Cell getCell(int index);

    /**
     * Public mutable fields. Each cell starts with its own empty charMap. As the detectors and
     * OcrEngineBase.getPhrase use them: right, bottom, cellWidth and cellHeight are the left, top,
     * right and bottom edges (ends exclusive); left and top are the rarer (text) and the more
     * frequent (background) colour.
     */
    class Cell {
        public Map<Integer, Integer> charMap = new HashMap<Integer, Integer>();
        public int left;
        public int top;
        public int right;
        public int bottom;
        public int cellWidth;
        public int cellHeight;
        public int spanX;
        public int spanY;
    }
}
