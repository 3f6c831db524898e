package com.zentario.desktop.ocr;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zentario.desktop.connection.session.CachedFont;

/**
 * The bundled dictionary holds DejaVu Sans Mono 13 px (Debian fonts-dejavu-core), so the screens are
 * drawn with that font, without antialiasing, as an RDP server draws its glyphs.
 */
class OcrServiceTest {

    private static final int W = 640, H = 200;

    private static Font font() throws Exception {
        return Font.createFont(Font.TRUETYPE_FONT,
            new File("/usr/share/fonts/truetype/dejavu/DejaVuSansMono.ttf")).deriveFont(13f);
    }

    /** A title bar, a dialog body and a text box, each with a line of text. */
    private static int[] screen() throws Exception {
        BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font());
        g.setColor(new Color(0x0078D7));
        g.fillRect(0, 0, W, 30);
        g.setColor(Color.WHITE);
        g.drawString("Remote Desktop", 10, 20);
        g.setColor(new Color(0xF0F0F0));
        g.fillRect(0, 30, W, H - 30);
        g.setColor(Color.BLACK);
        g.drawString("User name", 20, 70);
        g.setColor(Color.WHITE);
        g.fillRect(20, 100, 300, 24);
        g.setColor(new Color(0x7A7A7A));
        g.drawRect(20, 100, 300, 24);
        g.setColor(Color.BLACK);
        g.drawString("administrator", 26, 117);
        g.dispose();
        return ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
    }

    @Test
    void ocrImageReadsTheLinesOfAScreenWithBothEngines() throws Exception {
        int[] pixels = screen();
        int[] before = pixels.clone();
        OcrService service = OcrService.getInstance();
        // RDP 5 (0x80004) goes to the RegionSplitter engine, 0 to the alternate one.
        for (int imageType : new int[] {0x80004, 0}) {
            List<TextPhrase> phrases = service.ocrImage(imageType, pixels, W, H, 0, 0, W, H);
            assertEquals(new TreeSet<>(Arrays.asList("Remote Desktop", "User name", "administrator")),
                phrases.stream().map(p -> p.text).collect(Collectors.toCollection(TreeSet::new)), "type " + imageType);
            assertEquals("DejaVu Sans Mono", phrases.get(0).fontType.getName());
            assertArrayEquals(before, pixels);
            // an empty part of the dialog body
            assertTrue(service.ocrImage(imageType, pixels, W, H, 340, 40, 280, 150).isEmpty());
        }
    }

    @Test
    void recognizeFindsSingleGlyphsOfBothDictionaryFormats(@TempDir Path dir) throws Exception {
        // an RDP glyph-cache bitmap of 'A', as RdpCommandRecorder hands it over
        BufferedImage img = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 40, 40);
        g.setFont(font());
        g.setColor(Color.BLACK);
        g.drawString("A", 10, 25);
        g.dispose();
        int[] pix = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
        CachedFont a = OcrImageUtils.extractGlyphBitmap(pix, 40,
            OcrImageUtils.findGlyphBoundsVertical(pix, 40, 0, 0, 40, 40, 0), 0);

        FontGlyph glyph = OcrService.getInstance().recognize(a.getWidth(), a.getHeight(), a.getBitmap(), '\0');
        assertEquals('A', glyph.getCharacter());
        assertNull(OcrService.getInstance().recognize(3, 2, new byte[] {(byte) 0xE0, (byte) 0xE0}, '\0'));

        // OCRDATA written by OcrRecordWriter: the font entry keeps flags, attrs and weight in place
        File ocrdata = dir.resolve("fixed.ocr").toFile();
        OcrRecordWriter writer = new OcrRecordWriter(new FileOutputStream(ocrdata));
        FontInfo info = new FontInfo(7, "Tahoma", 1, 2, 700);
        writer.writeEntry(info);
        writer.writeGlyph(new FontGlyph(-1, glyph.getHash(), 'B', a.getWidth(), a.getHeight(), 7, 8, glyph.getScanCodes(), null));
        writer.close();
        OcrService service = new OcrService();
        service.load(ocrdata.getPath(), dir.resolve("none").toString());
        assertEquals(info, service.getUnsureDictionary().findById(7));
        assertEquals('B', service.recognize(a.getWidth(), a.getHeight(), a.getBitmap(), '\0').getCharacter());

        // V0: a zero byte opens a 128-byte header, then hash, key, width, height and font type
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[128]);
        out.writeUTF(glyph.getHash());
        out.writeUTF("C");
        out.writeShort(a.getWidth());
        out.writeShort(a.getHeight());
        out.writeByte(1);
        File v0 = dir.resolve("v0.ocr").toFile();
        Files.write(v0.toPath(), bytes.toByteArray());
        service = new OcrService();
        service.load(v0.getPath(), dir.resolve("none").toString());
        assertNotNull(service.getUnsureDictionary());
        assertEquals('C', service.recognize(a.getWidth(), a.getHeight(), a.getBitmap(), '\0').getCharacter());
    }

    @Test
    void lenientGlyphMatchFailsWhereTheGlyphRunsPastTheImage() {
        // a glyph one column wide and four rows high, and an 8x4 image black in column 0
        FontGlyph glyph = new FontGlyph(0, null, 'l', 1, 4, 0, 0, null, null);
        glyph.setBitmapData(new byte[] {(byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80});
        int[] pix = new int[8 * 4];
        Arrays.fill(pix, 0xffffff);
        for (int y = 0; y < 4; y++) {
            pix[y * 8] = 0;
        }
        assertTrue(OcrImageUtils.matchGlyphAtLenient(glyph, 0, pix, 8, new Rectangle(0, 0, 1, 4), 0));
        // two rows lower its last two rows lie below the image
        assertFalse(OcrImageUtils.matchGlyphAtLenient(glyph, 0, pix, 8, new Rectangle(0, 2, 1, 4), 0));
    }
}
