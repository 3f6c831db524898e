/*
 * Carries a console byte stream over a binary WebSocket opened with AsyncHttpClient. connect
 * derives the socket URL and a token from the console URL and sends the token as a cookie. From
 * then on, each incoming binary frame is fed into frameBuffer, which getInputStream exposes as a
 * buffered stream. Outgoing bytes collect in an in-memory stream whose flush sends them as one
 * binary frame. Failures are logged and end in close rather than being thrown, so a null from the
 * stream getters shows that connect failed or the socket has closed.
 */
package com.zentario.desktop.net.stream;

import io.netty.handler.codec.http.cookie.Cookie;
import io.netty.handler.codec.http.cookie.DefaultCookie;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslProvider;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.BoundRequestBuilder;
import org.asynchttpclient.DefaultAsyncHttpClient;
import org.asynchttpclient.DefaultAsyncHttpClientConfig;
import org.asynchttpclient.ws.WebSocket;
import org.asynchttpclient.ws.WebSocketListener;
import org.asynchttpclient.ws.WebSocketUpgradeHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocketConsole implements Console {

    private static final Logger LOG = LoggerFactory.getLogger(WebSocketConsole.class);

    private String url;
    private FrameBuffer frameBuffer;
    private ByteArrayOutputStream buffer;
    /**
     * Given to the client as its WebSocket maximum frame size.
     */
    private int maxFrameSize = 65536;

    private AsyncHttpClient httpClient;
    private WebSocket socket;

    /**
     * Read only when connect creates frameBuffer, so a later change takes effect on the next
     * connect.
     */
    private int bufferLimit = 65535;

    /**
     * Lets close do its cleanup once, even when the close callback, the error callback and callers
     * all call it.
     */
    private boolean closed;

    public WebSocketConsole(String url) {
        this.url = url;
    }

    @Override
    public void connect() throws ConsoleException {
        LOG.info("try parse consoleUrl");
        if (url == null) {
            return;
        }
        try {
            StringBuilder sbUrl = new StringBuilder();
            String path = "websockify";
            URI xurl = new URI(url);
            String schema = xurl.getScheme();
            String wsSchema = "ws://";
            int port = xurl.getPort();
            boolean tls = false;
            // Only https yields wss and a JDK-provider TLS context; every other scheme gets plain
            // ws.
            if (schema.equals("https")) {
                wsSchema = "wss://";
                if (port <= 0) {
                    port = 443;
                }
                tls = true;
            } else {
                if (port <= 0) {
                    port = 80;
                }
            }
            // The socket URL is the chosen scheme, the console host and the fixed path websockify.
            sbUrl.append(wsSchema).append(xurl.getHost()).append("/").append(path);
            // A missing token throws before any client is created, so connect then ends in close.
            String token = findQueryParam(xurl.getQuery(), null);
            if (token == null) {
                throw new IllegalArgumentException("url未包含token");
            }
            frameBuffer = new FrameBuffer(bufferLimit);

            DefaultAsyncHttpClientConfig.Builder builder = new DefaultAsyncHttpClientConfig.Builder();
            builder.setWebSocketMaxFrameSize(maxFrameSize);
            if (tls) {
                builder.setSslContext(SslContextBuilder.forClient()
                        .sslProvider(SslProvider.JDK).build());
            }

            httpClient = new DefaultAsyncHttpClient(builder.build());

            WebSocketUpgradeHandler webSocketHandler =
                    new WebSocketUpgradeHandler.Builder().addWebSocketListener(
                            new WebSocketListener() {
                                public void onOpen(WebSocket ws) {
                                    onOpen2();
                                }

                                public void onClose(WebSocket ws, int code, String reason) {
                                    onClose2(0, "");
                                }

                                public void onError(Throwable t) {
                                    onError2(t);
                                }

                                // The frame's whole array is fed into frameBuffer.
                                public void onBinaryFrame(byte[] bytes, boolean b, int i) {
                                    onData(bytes, 0, bytes.length);
                                }
                            }).build();

            Map<String, List<String>> headers = new HashMap<>();
            headers.put("Sec-WebSocket-Protocol", Arrays.asList("binary"));
            headers.put("Cache-Control", Arrays.asList("no-cache"));
            headers.put("Origin", Arrays.asList(url));
            headers.put("User-Agent", Arrays.asList("Mozilla/5.0 (X11; Linux i686) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/42.0.2311.90 Safari/537.36"));
            headers.put("Accept-Encoding", Arrays.asList("gzip", "deflate"));
            // The token travels as a session cookie, since max age -1 means no expiry time, on the
            // upgrade request.
            Cookie cookie = new DefaultCookie("token", token);
            cookie.setHttpOnly(false);
            cookie.setDomain(null);
            cookie.setPath(null);
            cookie.setMaxAge(-1);
            cookie.setSecure(false);
            cookie.setWrap(false);
            // get blocks until the upgrade finishes. A failure throws here and lands in the catch,
            // leaving socket null.
            socket = httpClient.prepareGet(sbUrl.toString()).addCookie(cookie)
                    .setHeaders(headers)
                    .execute(webSocketHandler).get();
        } catch (Exception ex) {
            LOG.error("create websocket client failed", ex);
            close();
        }
    }

    /**
     * The greedy [^#]* backtracks to the last '=' before any '#', so group 1 holds the text after
     * it; for a=1&token=xyz that is xyz.
     */
    private static Pattern QUERY_PATTERN = Pattern.compile("[^#]*=([^&#]*)");

    private static String findQueryParam(String query, String defaultValue) {
        // A URL with no query passes null here, and matcher throws NullPointerException, which
        // connect's catch logs.
        Matcher m = QUERY_PATTERN.matcher(query);
        if (m.find()) {
            return m.group(1);
        }
        return defaultValue;
    }

    private void onOpen2() {
        LOG.info("ws open");
    }

    private void onMessage(String message) {
        LOG.info("ws message: " + message);
    }

    private void onBuffer(ByteBuffer byteBuffer) {
        try {
            frameBuffer.feed(byteBuffer.array(), byteBuffer.position(), byteBuffer.limit());
        } catch (IOException ex) {
            LOG.error("receive data error", ex);
        }
    }

    private void onData(byte[] data, int offset, int length) {
        try {
            // A feed error is logged and that frame's data is dropped; the socket stays open.
            frameBuffer.feed(data, offset, length);
        } catch (IOException ex) {
            LOG.error("receive data error", ex);
        }
    }

    private void onClose2(int code, String reason) {
        LOG.info("ws close: code={}, reason={}", code, reason);
        close();
    }

    private void onError2(Throwable e) {
        LOG.info("ws error", e);
        close();
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        try {
            if (socket != null && socket.isOpen()) {
                // A close frame is sent only while the socket is open. socket is then nulled, so
                // both stream getters return null.
                socket.sendCloseFrame();
            }
            socket = null;
        } catch (Exception ex) {
        }
        // Each resource is released in its own try, so one failure does not skip the others.
        try {
            if (frameBuffer != null) {
                frameBuffer.close();
            }
        } catch (IOException ex) {
        }
        try {
            if (buffer != null) {
                buffer.close();
            }
        } catch (IOException ex) {
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        if (socket == null) {
            return null;
        }
        // Each call wraps the same frameBuffer in a new 8192-byte buffer, so bytes read ahead by
        // one wrapper cannot be read through another.
        return new BufferedInputStream(frameBuffer, 8192);
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        if (socket == null) {
            return null;
        }
        // Created on first call and returned on every later call.
        if (buffer == null) {
            buffer = new ByteArrayOutputStream() {
                @Override
                public void flush() throws IOException {
                    // After close has nulled socket, flush neither sends nor clears the buffered
                    // bytes.
                    if (socket != null) {
                        // write only buffers; the bytes leave as one binary frame on flush, after
                        // which the buffer is emptied.
                        socket.sendBinaryFrame(toByteArray());
                        reset();
                    }
                }
            };
        }
        return buffer;
    }

    @Override
    public String getDescription() {
        return String.format("BaiduConsole: regionId:%s", url);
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
