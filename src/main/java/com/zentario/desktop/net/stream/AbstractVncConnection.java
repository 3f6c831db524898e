package com.zentario.desktop.net.stream;

import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.DefaultAsyncHttpClient;
import org.asynchttpclient.DefaultAsyncHttpClientConfig;
import org.asynchttpclient.ws.WebSocket;
import org.asynchttpclient.ws.WebSocketListener;
import org.asynchttpclient.ws.WebSocketUpgradeHandler;

/**
 * A console (e.g. a VNC server behind websockify) reached through the web socket at url, with
 * binary frames both ways. Subclasses work the url out.
 */
public abstract class AbstractVncConnection implements Console {

    protected String url;
    private int bufferLimit = 65535;
    private FrameBuffer frames;
    private AsyncHttpClient httpClient;
    private WebSocket socket;
    private OutputStream output;
    private boolean closed;

    protected AbstractVncConnection(String url) {
        this.url = url;
    }

    @Override
    public void connect() throws ConsoleException {
        try {
            frames = new FrameBuffer(bufferLimit);
            DefaultAsyncHttpClientConfig.Builder config = new DefaultAsyncHttpClientConfig.Builder();
            if (url.startsWith("wss:")) {
                config.setSslContext(SslContextBuilder.forClient().sslProvider(SslProvider.JDK).build());
            }
            httpClient = new DefaultAsyncHttpClient(config.build());
            WebSocketListener listener = new WebSocketListener() {
                @Override
                public void onOpen(WebSocket ws) {
                }

                @Override
                public void onClose(WebSocket ws, int code, String reason) {
                    close();
                }

                @Override
                public void onError(Throwable t) {
                    close();
                }

                @Override
                public void onBinaryFrame(byte[] payload, boolean finalFragment, int rsv) {
                    try {
                        frames.feed(payload, 0, payload.length);
                    } catch (IOException e) {
                        close();
                    }
                }
            };
            socket = httpClient.prepareGet(url).setHeader("Sec-WebSocket-Protocol", "binary")
                    .execute(new WebSocketUpgradeHandler.Builder().addWebSocketListener(listener).build()).get();
        } catch (Exception e) {
            close();
            throw new ConsoleException("connect failed", e);
        }
    }

    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        try {
            if (socket != null && socket.isOpen()) {
                socket.sendCloseFrame();
            }
            if (frames != null) {
                frames.close();
            }
            if (httpClient != null) {
                httpClient.close();
            }
        } catch (IOException e) {
            // already gone
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return frames;
    }

    /**
     * What is written goes out as one binary frame on each flush.
     */
    @Override
    public synchronized OutputStream getOutputStream() throws IOException {
        if (output == null) {
            output = new ByteArrayOutputStream() {
                @Override
                public synchronized void flush() {
                    if (size() > 0 && socket != null) {
                        socket.sendBinaryFrame(toByteArray());
                        reset();
                    }
                }
            };
        }
        return output;
    }

    @Override
    public String getDescription() {
        return "WebSocket: " + url;
    }

    @Override
    public int getBufferLimit() {
        return bufferLimit;
    }

    @Override
    public void setBufferLimit(int bufferLimit) {
        this.bufferLimit = bufferLimit;
    }
}
