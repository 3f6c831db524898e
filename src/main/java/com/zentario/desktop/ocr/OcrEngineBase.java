/*
 * Runs OCR in two stages over one pixel array. A TextRenderer (a CharRecognizer here) is first
 * handed the pixels and both dictionaries, then an OcrDetector splits the area into cells and
 * returns their rectangles. getPhrase later reads a cell the detector kept from the last detection
 * and asks the same renderer to build a phrase from it, so detectRegions must run before
 * getPhrase. Subclasses swap the detector by overriding createStrategy.
 */
package com.zentario.desktop.ocr;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.zentario.desktop.core.ocr.detect.RegionSplitter;
import com.zentario.desktop.ocr.OcrDetector.Cell;

public class OcrEngineBase implements OcrEngine {
    private static final Logger log = LoggerFactory.getLogger(OcrEngineBase.class);

    private int[] pixels;
    private int width;
    private int height;

    private boolean debugMode;
    private GlyphLookup dictionary;
    private FontStore unsureDictionary;
    private TextRenderer scaler;
    private int mode;
    protected OcrDetector detector;

    public OcrEngineBase(GlyphLookup dictionary, FontStore unsureDictionary) {
        this.dictionary = dictionary;
        this.unsureDictionary = unsureDictionary;

        // createStrategy is called before scaler is assigned, so an override sees scaler as null
        // and should only set the detector.
        createStrategy();
        scaler = new CharRecognizer();
    }

    public void createStrategy() {
        detector = new RegionSplitter();
    }

    public List<Rectangle> detectRegions(BufferedImage image, int l, int t, int r, int b) {
        DataBuffer dataBuffer = image.getRaster().getDataBuffer();
        if(!(dataBuffer instanceof DataBufferInt)){
            throw new IllegalArgumentException("image data buffer MUST be DataBufferInt");
        }

        DataBufferInt db = (DataBufferInt) dataBuffer;
        // getData returns the raster's backing array itself, so the renderer and detector work on
        // the image's live pixels, not a copy.
        int[] data = db.getData();
        // An image passed this way is always handled as image type 0.
        mode = 0;
        return detectRegions(data, image.getWidth(), image.getHeight(), l, t, r, b, mode);
    }

    /**
     * Keeps the pixels, size and type of the latest call in fields; the renderer is fed first so
     * that it holds this image when getPhrase later asks it for glyphs.
     */
    public synchronized List<Rectangle> detectRegions(int data[], int w, int h, int l, int t, int r, int b, int imageType) {
        this.pixels = data;
        this.width = w;
        this.height = h;
        this.mode = imageType;

        scaler.render(data, w, h, dictionary, unsureDictionary, imageType);
        return detector.detectRegions(pixels, w, h, l, t, r, b);
    }

    @Override
    public List<Rectangle> filterRegions(List<Rectangle> bounds0) {
        return detector.filterRegions(bounds0);
    }

    public synchronized TextPhrase getPhrase(int cellIndex) {
        Cell cell = detector.getCell(cellIndex);
        // Following the Cell field use, right, bottom, cellWidth and cellHeight are passed as the
        // cell's left, top, right and bottom edges, and left and top as its text and background
        // colours.
        return scaler.createGlyph(cell.right, cell.bottom, cell.cellWidth, cell.cellHeight, cell.left, cell.top);
    }

    public boolean isDebug() {
        return debugMode;
    }

    public void setInverted(boolean flag) {
        detector.setInverted(flag);
    }

    public void setDenoised(boolean flag) {
        detector.setDenoised(flag);
    }

    /**
     * Only stored for isDebug; the detector's own debug flag is not changed here.
     */
    public void setDebug(boolean flag) {
        this.debugMode = flag;
    }

    public boolean hasInvertedMode() {
        return detector.isInverted();
    }

    public boolean hasDenoisedMode() {
        return detector.isDenoised();
    }

    public List<Cell> getCells() {
        return detector.getCells();
    }

    public Cell getCell(int cellIndex) {
        return detector.getCell(cellIndex);
    }

    @Override
    public double getScale() {
        return scaler.getScale();
    }

    public void setScale(double scale) {
        scaler.setScale(scale);
    }
}
