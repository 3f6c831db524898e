package com.zentario.desktop.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * Two-way pipe for an SSH client session. Bytes written into the pipe (from the client) go to the
 * read buffer while forwarding is on, and to the write buffer while it is off (a file transfer
 * that takes the client data for itself). The output is the stream back to the client.
 */
public class DuplexPipe implements Closeable {
    private final ByteQueue readBuffer = new ByteQueue();
    private final ByteQueue writeBuffer = new ByteQueue();
    private volatile boolean forward = true;
    private volatile OutputStream output;

    public DuplexPipe(OutputStream output) {
        this.output = output;
    }

    public void write(byte[] buf, int off, int len) throws IOException {
        (forward ? readBuffer : writeBuffer).put(buf, off, len);
    }

    public InputStream getReadBuffer() {
        return readBuffer;
    }

    public InputStream getWriteBuffer() {
        return writeBuffer;
    }

    public OutputStream getOutput() {
        return output;
    }

    public void setOutput(OutputStream output) {
        this.output = output;
    }

    public void setForward(boolean forward) {
        this.forward = forward;
    }

    @Override
    public void close() {
        readBuffer.close();
        writeBuffer.close();
    }

    /**
     * Unbounded byte queue read as a blocking InputStream; read returns -1 once it is closed and
     * drained.
     */
    private static class ByteQueue extends InputStream {
        private byte[] data = new byte[1024];
        private int head, tail;
        private boolean closed;

        synchronized void put(byte[] b, int off, int len) throws IOException {
            if (closed) {
                throw new IOException("pipe closed");
            }
            if (tail + len > data.length) {
                int size = tail - head;
                byte[] n = size + len > data.length ? new byte[Math.max(data.length * 2, size + len)] : data;
                System.arraycopy(data, head, n, 0, size);
                data = n;
                head = 0;
                tail = size;
            }
            System.arraycopy(b, off, data, tail, len);
            tail += len;
            notifyAll();
        }

        @Override
        public synchronized int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public synchronized int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            while (head == tail) {
                if (closed) {
                    return -1;
                }
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException();
                }
            }
            int n = Math.min(len, tail - head);
            System.arraycopy(data, head, b, off, n);
            head += n;
            return n;
        }

        @Override
        public synchronized int available() {
            return tail - head;
        }

        @Override
        public synchronized void close() {
            closed = true;
            notifyAll();
        }
    }
}
