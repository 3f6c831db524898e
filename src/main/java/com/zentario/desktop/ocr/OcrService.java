/*
 * Loads the glyph dictionaries once and runs OCR over rectangles of raw int pixels. Loading reads
 * the fixed-font data file, or a classpath copy when that path is absent, and builds two engines
 * over the same dictionaries; getInstance creates one loaded instance on first use. ocrImage picks
 * an engine from the image type, detects regions, turns each into a TextPhrase and may rebuild the
 * list after region filtering, all under one lock, then restores the caller's pixels. recognize
 * skips the engines and matches a packed bitmap against the fixed dictionary by hash.
 */
package com.zentario.desktop.ocr;

import java.awt.Rectangle;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import com.zentario.desktop.util.IoUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OcrService {
    public static final String FRAME_MARKER = "[frame_marker]";
    private static Logger log = LoggerFactory.getLogger(OcrService.class);

    private String fixedPath = "/opt/zentario/conf/rdp.fixed.ocr";
    private String unsurePath = "/opt/zentario/conf/rdp.unsure.ocr";
    private OcrFileWriter worker;

    private OcrEngine engine;
    private OcrEngine altEngine;
    private GlyphLookup fixedDictionary;

    private FontStore unsureDictionary;
    private static volatile OcrService instance;
    private static boolean debugMode = false;

    private Object lock = new Object();

    public void loadDefaults() {
        load(fixedPath, unsurePath);
    }

    public void load(String fixedFilepath, String unsureFilepath) {
        this.fixedPath = fixedFilepath;
        this.unsurePath = unsureFilepath;

        InputStream fIn = null;
        Closeable uIn = null;
        try {
            File fFile =  new File(fixedPath);
            if(!fFile.exists()){
                // fall back to the copy bundled on the classpath. It holds the printable ASCII
                // (33-126) of DejaVu Sans Mono 13 px (Debian fonts-dejavu-core), drawn without
                // antialiasing and cropped to the ink, written with OcrRecordWriter: font entry
                // id 1, then per character the packed bitmap as hash and
                // OcrImageUtils.hashBitmapColumns over the full width as scan codes.
                URL fixedUrl = OcrService.class.getResource("/ocr/rdp.fixed.ocr");
                log.info("load rdp ocr file: " + fixedUrl);
                fIn = fixedUrl.openStream();
            }else{
                fIn = new FileInputStream(fFile);
                log.info("load rdp ocr file: " + fFile);
            }

            OcrDataLoader loader = new OcrDataLoader();
            loader.load(fIn);

            fixedDictionary = loader.getGlyphLookup();
            unsureDictionary = loader.getFontStore();

            // Both engines share the same dictionary objects and differ only in the detector their
            // createStrategy installs.
            engine = new OcrEngineBase(fixedDictionary, unsureDictionary);
            altEngine = new AlternateOcrEngine(fixedDictionary, unsureDictionary);

        } catch (Exception e) {
            // Failures are only logged, so the dictionaries and engines keep their former values,
            // which are null on a fresh instance.
            log.error("初始化OCR服务失败",e);
        } finally {
            IoUtils.close((Closeable) fIn);
            IoUtils.close(uIn);
        }
    }

    public void shutdown() {
        if (worker != null) {
            worker.close();
        }
    }

    public FontGlyph recognize(int w, int h, byte[] bytes, char ch) {
        // One bit per pixel is expected: a 13x16 glyph needs at least 208 / 8 = 26 bytes, and
        // shorter or null input gives null.
        if (bytes == null || bytes.length < (w * h) / 8) {
            return null;
        }

        FontGlyph bestChoice = null;
        String hash = OcrImageUtils.bytesToString(bytes, w, h);
        // When several glyphs share the hash the first in the list wins; no match gives null.
        List<FontGlyph> matches = fixedDictionary.findByHash(hash);
        if (matches != null && matches.size() > 0) {
            bestChoice = matches.get(0);
        }
        if (bestChoice != null) {
            return bestChoice;
        }

        return null;
    }

    public static OcrService getInstance() {
        // Double-checked creation: the volatile read skips locking once set, and ensureInstance
        // checks again under the class lock so only one instance is built, published only after
        // loadDefaults has finished.
        if (instance == null) {
            ensureInstance();
        }

        return instance;
    }

    private static synchronized void ensureInstance() {
        if (instance == null) {
            OcrService created = new OcrService();
            created.loadDefaults();
            instance = created;
        }
    }

    public List<TextPhrase> ocrImage(int imageType, int[] data, int w, int h, int l, int t, int r, int b) {
        List<TextPhrase> result = new ArrayList<TextPhrase>();

        // In debug mode a marker phrase carrying the requested l, t, r, b goes first in the
        // result.
        if (debugMode) {
            log.debug("ocrImage: [{},{},{},{}]", l, t, r, b);
            TextPhrase phrase = new TextPhrase();
            phrase.bounds = new Rectangle(l, t, r, b);
            phrase.text = FRAME_MARKER;
            result.add(phrase);
        }

        OcrEngine localEngine = engine;
        // Type 0, which detectRegions(BufferedImage) also uses, and any type above 512 * 1024 + 4
        // = 524292 go to the alternate detector; type 1, for example, uses the default engine.
        if (imageType == 0 || imageType > 512 * 1024 + 4) {
            localEngine = altEngine;
        }

        localEngine.setDebug(debugMode);
        // The lock serialises every call on this service, keeping each detect, getPhrase and
        // filter sequence together so the engines' per-call state is not overwritten midway.
        synchronized (lock) {
            // the engine may modify the pixels, so they are restored afterwards
            int[] backup = new int[data.length];
            System.arraycopy(data, 0, backup, 0, data.length);

            List<Rectangle> cells = localEngine.detectRegions(data, w, h, l, t, r, b, imageType);
            if (cells != null) {
                for (int i = 0; i < cells.size(); i++) {
                    TextPhrase p = localEngine.getPhrase(i);
                    if (p != null) {
                        result.add(p);
                    }
                }
            }

            // Copies are passed, so whatever the filter does to these rectangles leaves the
            // phrases' own bounds as they were.
            List<Rectangle> bounds = new ArrayList<>();
            for (int i = 0; i < result.size(); i++) {
                Rectangle r0 = result.get(i).bounds;
                bounds.add(new Rectangle(r0));
            }
            List<Rectangle> newBounds = localEngine.filterRegions(bounds);
            // List equality compares the rectangles by value; only when the filtered list differs
            // are phrases fetched again by index, one per remaining region.
            if (!newBounds.equals(bounds)) {
                result = new ArrayList<>();
                for (int i = 0; i < newBounds.size(); i++) {
                    TextPhrase p = localEngine.getPhrase(i);
                    if (p != null) {
                        result.add(p);
                    }
                }
            }

            // Puts back the pixel values saved before detection, so the caller's array is
            // unchanged after a normal return.
            System.arraycopy(backup, 0, data, 0, backup.length);
        }
        return result;
    }

    public GlyphLookup getFixedDictionary() {
        return fixedDictionary;
    }

    public FontStore getUnsureDictionary() {
        return unsureDictionary;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    /**
     * Static, so the flag applies at once to every caller of ocrImage.
     */
    public static void setDebugMode(boolean debugMode) {
        OcrService.debugMode = debugMode;
    }
}
