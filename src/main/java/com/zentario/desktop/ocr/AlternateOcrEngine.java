package com.zentario.desktop.ocr;

import com.zentario.desktop.core.ocr.detect.ColorRegionDetector;

/**
 * Differs only in the detector (RegionSplitter2, i.e. ColorRegionDetector). createStrategy runs
 * from the super constructor, so it is in place from the start.
 */
public class AlternateOcrEngine extends OcrEngineBase {
    public AlternateOcrEngine(GlyphLookup dictionary, FontStore unsureDictionary) {
        super(dictionary, unsureDictionary);
    }

    @Override
    public void createStrategy() {
        detector = new ColorRegionDetector();
    }
}
