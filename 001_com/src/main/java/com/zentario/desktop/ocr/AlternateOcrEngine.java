package com.zentario.desktop.ocr;

/**
 * Differs only in the detector. createStrategy runs from the super constructor, so RegionSplitter2
 * is in place from the start.
 */
public class AlternateOcrEngine extends OcrEngineBase {
    public AlternateOcrEngine(GlyphLookup dictionary, FontStore unsureDictionary) {
        super(dictionary, unsureDictionary);
    }

    @Override
    public void createStrategy() {
        detector = new RegionSplitter2();
    }
}
