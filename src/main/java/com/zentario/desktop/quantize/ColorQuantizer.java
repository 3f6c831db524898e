package com.zentario.desktop.quantize;

/**
 * 颜色量化器
 */
public interface ColorQuantizer {

    /**
     * 计算量化索引颜色，返回最终的颜色数量
     * @param palette the image's palette
     * @param maxColors the maximum colors
     * @return the number of colors after quantization
     */
    int quantize(IndexedPalette palette, int maxColors);

    /**
     * 获取颜色对应的索引值
     */
    int getColorIndex(byte r, byte g, byte b);

    /**
     * get color table
     * @param straightColorTable a color table for color with format {@code r0,g0,b0, r1,g1,b1 ...}
     */
    void fillColorTable(byte[] straightColorTable);

}
