/*
 * Maps an RGB color to an index in a 256-entry 3-3-2 palette by comparing color magnitudes only,
 * so hue plays no part.
 */
package com.zentario.desktop.protocol;

import java.awt.Color;
import java.awt.image.DirectColorModel;

public class PaletteMatcher {
	
	private Color[] palette;
	private double[] paletteLuma;
    /**
     * Red takes bits 0-2 of the index, green bits 3-5 and blue bits 6-7.
     */
    private DirectColorModel colorModel = new DirectColorModel(8, 7, 56, 192);
    
    public PaletteMatcher() {
    	
    	palette = new Color[256];
    	paletteLuma = new double[256];
    	
        for (int i = 0; i < 256; i++) {
            int rgb = colorModel.getRGB(i);
            palette[i] = new Color(rgb);
            paletteLuma[i] = luma(palette[i]);
        }
    	
    }
    
    public int nearestIndex(int r, int g, int b) {
    	int minIndex = 0;

    	double luma = magnitude(r, g, b);
        double minDistance = Double.MAX_VALUE;
        
    	for (int i = 0; i < palette.length; i ++) {
    		// Strict less-than keeps the lowest index on ties. Black matches index 0, whose
    		// magnitude is also 0.
    		double distance = Math.abs(luma - paletteLuma[i]);
    		if (distance < minDistance) {
    			minIndex = i;
    			minDistance = distance;
    		}
    	}
    	
    	return minIndex;
    }
    
    /**
     * Euclidean magnitude of the color's RGB components.
     */
    private double luma(Color color) {
    	return magnitude(color.getRed(), color.getGreen(), color.getBlue());
    }
    
    private double magnitude(int r, int g, int b) {
        if (r == 0 && g == 0 && b == 0)
            return 0.0d;
        return Math.sqrt(r * r + g * g + b * b);
    }
	
}
