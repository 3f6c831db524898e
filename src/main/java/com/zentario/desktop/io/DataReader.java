package com.zentario.desktop.io;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * DataInputStream that also reads the 24-bit values DataWriter.writeMedium writes.
 */
public class DataReader extends DataInputStream {

    public DataReader(InputStream in) {
        super(in);
    }

    /** Reads an unsigned 24-bit value, high byte first. */
    public int readMedium() throws IOException {
        int b1 = in.read();
        int b2 = in.read();
        int b3 = in.read();
        if ((b1 | b2 | b3) < 0) {
            throw new EOFException();
        }
        return (b1 << 16) | (b2 << 8) | b3;
    }
}
