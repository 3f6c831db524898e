package com.zentario.desktop.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP stream that compresses at the fastest level.
 */
public class FastGzipOutputStream extends GZIPOutputStream {

    public FastGzipOutputStream(OutputStream out) throws IOException {
        super(out, 8192);
        def.setLevel(Deflater.BEST_SPEED);
    }
}
