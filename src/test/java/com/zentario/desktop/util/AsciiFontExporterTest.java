package com.zentario.desktop.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The exporter writes to the fixed /dev/shm/temp/fonts; the test makes the folder and removes what it made. */
class AsciiFontExporterTest {

    @Test
    void mainWritesRunLengthFontTable() throws Exception {
        File dir = new File("/dev/shm/temp");
        boolean made = dir.mkdirs();
        File table = new File(dir, "fonts");
        try {
            AsciiFontExporter.main(new String[0]);
            String js = new String(Files.readAllBytes(table.toPath()), "UTF-8");
            assertTrue(js.startsWith("var cloud_ssh_ascii_fonts = [\n" + "0,".repeat(32) + "\n"));
            String[] glyphs = js.substring(js.indexOf("\n'") + 1, js.lastIndexOf("'") + 1).split(",\n");
            assertEquals(96, glyphs.length);
            byte[] space = ByteEncoder.decode(glyphs[0].replace("'", ""));
            byte[] at = ByteEncoder.decode(glyphs['@' - 32].replace("'", ""));
            // runs of (count, 24-bit colour): a space is one white run as large as the cell
            assertEquals(4, space.length);
            assertTrue(Arrays.equals(new byte[] {-1, -1, -1}, Arrays.copyOfRange(space, 1, 4)));
            int cells = 0;
            for (int i = 0; i < at.length; i += 4) {
                cells += at[i] & 0xFF;
            }
            assertEquals(space[0] & 0xFF, cells);
            assertTrue(at.length > 8);
        } finally {
            table.delete();
            if (made) {
                dir.delete();
            }
        }
    }
}
