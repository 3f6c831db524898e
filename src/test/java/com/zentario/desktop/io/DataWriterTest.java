package com.zentario.desktop.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

class DataWriterTest {

    @Test
    void writesGrowsCountsAndReadsBack() throws Exception {
        ExpandableByteBuffer buffer = new ExpandableByteBuffer(2);
        DataWriter writer = new DataWriter(buffer);
        writer.writeShort(7);
        writer.writeMedium(0xFFFFFE);
        writer.writeUTF("é");
        assertEquals(9, writer.getCountInt());
        assertEquals(9, buffer.size());

        DataReader reader = new DataReader(new ByteArrayInputStream(buffer.toByteArray()));
        assertEquals(7, reader.readShort());
        assertEquals(0xFFFFFE, reader.readMedium());
        assertEquals("é", reader.readUTF());
        assertThrows(EOFException.class, reader::readMedium);

        writer.reset2();
        assertEquals(0, writer.getCount());
        assertEquals(0, buffer.size());
        buffer.release();
    }

    @Test
    void pipeRoutesClientBytesByForwardState() throws Exception {
        DuplexPipe pipe = new DuplexPipe(null);
        pipe.write("ab".getBytes(), 0, 2);
        pipe.setForward(false);
        pipe.write("cd".getBytes(), 0, 2);
        InputStream read = pipe.getReadBuffer();
        InputStream transfer = pipe.getWriteBuffer();
        byte[] buf = new byte[8];
        assertEquals("ab", new String(buf, 0, read.read(buf)));
        assertEquals("cd", new String(buf, 0, transfer.read(buf)));
        pipe.close();
        assertEquals(-1, read.read());
    }
}
