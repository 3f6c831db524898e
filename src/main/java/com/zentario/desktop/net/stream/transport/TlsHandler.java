package com.zentario.desktop.net.stream.transport;

import com.zentario.desktop.net.stream.transport.channel.ProxyReader;
import com.zentario.desktop.net.stream.transport.channel.ProxyWriter;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;

/**
 * TLS over a channel's reader and writer with an SSLEngine: handshake, then read decrypts and
 * write encrypts.
 */
public class TlsHandler {
    private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);

    private final SSLEngine engine;
    private final ProxyReader reader;
    private final ProxyWriter writer;
    /** received records, kept in write mode */
    private ByteBuffer netIn;
    /** decrypted bytes not yet read, kept in read mode */
    private ByteBuffer appIn;
    private ByteBuffer netOut;

    public TlsHandler(SSLEngine engine, ProxyReader reader, ProxyWriter writer) {
        this.engine = engine;
        this.reader = reader;
        this.writer = writer;
        netIn = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
        appIn = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
        appIn.flip();
        netOut = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
    }

    public void handshake() throws IOException {
        engine.beginHandshake();
        HandshakeStatus status = engine.getHandshakeStatus();
        while (status != HandshakeStatus.FINISHED && status != HandshakeStatus.NOT_HANDSHAKING) {
            status = step(status);
        }
    }

    private HandshakeStatus step(HandshakeStatus status) throws IOException {
        switch (status) {
            case NEED_WRAP:
                return wrap(EMPTY);
            case NEED_UNWRAP:
                return unwrap();
            case NEED_TASK:
                Runnable task;
                while ((task = engine.getDelegatedTask()) != null) {
                    task.run();
                }
                return engine.getHandshakeStatus();
            default:
                return status;
        }
    }

    private HandshakeStatus wrap(ByteBuffer src) throws IOException {
        while (true) {
            netOut.clear();
            SSLEngineResult result = engine.wrap(src, netOut);
            switch (result.getStatus()) {
                case BUFFER_OVERFLOW:
                    netOut = ByteBuffer.allocate(netOut.capacity() * 2);
                    continue;
                case CLOSED:
                    throw new EOFException("TLS connection closed");
                default:
                    writer.write(netOut.array(), 0, netOut.position());
                    writer.flush();
                    return result.getHandshakeStatus();
            }
        }
    }

    /**
     * Decrypts one record into appIn, reading from the channel until a whole record is there.
     */
    private HandshakeStatus unwrap() throws IOException {
        while (true) {
            netIn.flip();
            appIn.compact();
            SSLEngineResult result;
            try {
                result = engine.unwrap(netIn, appIn);
            } finally {
                appIn.flip();
                netIn.compact();
            }
            switch (result.getStatus()) {
                case OK:
                    return result.getHandshakeStatus();
                case BUFFER_OVERFLOW:
                    ByteBuffer bigger = ByteBuffer.allocate(appIn.capacity() * 2);
                    bigger.put(appIn).flip();
                    appIn = bigger;
                    break;
                case BUFFER_UNDERFLOW:
                    if (!netIn.hasRemaining()) {
                        ByteBuffer more = ByteBuffer.allocate(netIn.capacity() * 2);
                        netIn.flip();
                        more.put(netIn);
                        netIn = more;
                    }
                    int count = reader.read(netIn.array(), netIn.position(), netIn.remaining());
                    if (count < 0) {
                        throw new EOFException("TLS connection closed");
                    }
                    netIn.position(netIn.position() + count);
                    break;
                default:
                    throw new SSLException("TLS connection closed");
            }
        }
    }

    public int read(byte[] b, int off, int len) throws IOException {
        while (!appIn.hasRemaining()) {
            HandshakeStatus status = unwrap();
            // a renegotiation or session ticket is answered before reading on
            while (status == HandshakeStatus.NEED_TASK || status == HandshakeStatus.NEED_WRAP) {
                status = step(status);
            }
        }
        int n = Math.min(len, appIn.remaining());
        appIn.get(b, off, n);
        return n;
    }

    public void write(byte[] b, int off, int len) throws IOException {
        ByteBuffer src = ByteBuffer.wrap(b, off, len);
        while (src.hasRemaining()) {
            wrap(src);
        }
    }
}
