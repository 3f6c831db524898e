/*
 * Shared Netty setup for the ping clients. bootstrap() builds a fresh client Bootstrap on the
 * injected event loop group. doInitChannel() assembles the channel pipeline: optional TLS, HTTP
 * codec, aggregation and the WebSocket handshake, ending with the caller's handler. setWorkGroup
 * must be called before bootstrap(), which throws otherwise. Loading the class also registers a
 * security provider and builds a static TLS context.
 */
package com.zentario.desktop.api.ping.client;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.AdaptiveRecvByteBufAllocator;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.WriteBufferWaterMark;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketClientProtocolHandler;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslHandler;

import java.net.URI;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.LinkedList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public abstract class WebsocketPingClient {
    /**
     * Static TLS context and socket factory, built once when the class loads; the pipeline that
     * doInitChannel builds uses its own Netty SslContext instead.
     */
    protected static SSLContext PING_SSLContext = null;
    protected static SSLSocketFactory PING_socketFactory = null;

    static {
        // Inserting at position 1 gives this provider the highest preference for every later JCA
        // lookup in the JVM, not only for these clients.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
        try {
            // Create a context that validates certificate chains with the platform's default trust managers
            PING_SSLContext = SSLContext.getInstance("TLS");
            // Null arguments select the default key managers, trust managers and random source.
            PING_SSLContext.init(null, null, null);
            PING_socketFactory = PING_SSLContext.getSocketFactory();
        } catch (Exception e) {
            // A failure here aborts class initialisation, so neither subclass can be loaded.
            throw new RuntimeException(e);
        }
    }


    protected EventLoopGroup workGroup = null;

    public void setWorkGroup(EventLoopGroup workGroup) {
        this.workGroup = workGroup;
    }

    /**
     * Each call returns a new Bootstrap with 1024-byte socket buffers, a receive allocator ranging
     * from 64 to 2048 bytes and starting at 1024, write water marks of 32 KiB and 64 KiB, and a
     * 2000 ms connect timeout. TCP_NODELAY sends the small timestamp frames without Nagle delay.
     */
    protected Bootstrap bootstrap() {
        if (workGroup == null) {
            throw new NullPointerException("bossGroup or workGroup is null");
        }
        final Bootstrap bootstrap = new Bootstrap()
                .channel(NioSocketChannel.class)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.SO_KEEPALIVE, true)
                .option(ChannelOption.WRITE_BUFFER_WATER_MARK, new WriteBufferWaterMark(32 * 1024, 64 * 1024))
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 2000);
        bootstrap.group(workGroup);
        bootstrap.option(ChannelOption.SO_SNDBUF, 1024);
        bootstrap.option(ChannelOption.SO_RCVBUF, 1024);
        bootstrap.option(ChannelOption.RCVBUF_ALLOCATOR, new AdaptiveRecvByteBufAllocator(64, 1024, 2048));
        return bootstrap;
    }

    protected void doInitChannel(SocketChannel ch, final URI websocketUri, final ChannelInboundHandlerAdapter adapter) throws Exception {
        // Only a wss URI gets a TLS handler; a ws URI connects in plain text.
        if ("wss".equals(websocketUri.getScheme())) {
            try {
                SslContext sslCtx = SslContextBuilder.forClient().build();
                int sslPort = websocketUri.getPort() == -1 ? 443 : websocketUri.getPort();
                // Passing the host and port lets the engine send the server name and match the
                // certificate against this host.
                SslHandler sslHandler = sslCtx.newHandler(ch.alloc(), websocketUri.getHost(), sslPort);
                SSLParameters sslParameters = sslHandler.engine().getSSLParameters();
                // The HTTPS identification algorithm makes the engine reject a certificate whose
                // names do not match the host.
                sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
                sslHandler.engine().setSSLParameters(sslParameters);
                ch.pipeline().addLast(sslHandler);
            } catch (SSLException e) {
                throw new RuntimeException("Create SslContext error", e);
            }
        }
        DefaultHttpHeaders customHeaders = new DefaultHttpHeaders();
        // Handshake with version 13, no subprotocol, no extensions and a maximum frame payload of
        // 1048576 bytes; this handler fires the handshake state events that the subclasses react
        // to.
        final WebSocketClientProtocolHandler pingHander = new WebSocketClientProtocolHandler(
                WebSocketClientHandshakerFactory.newHandshaker(websocketUri, WebSocketVersion.V13, null, false, customHeaders, 1048576));

        // Order matters here. The HTTP codec comes first, then the aggregator that joins the
        // handshake response up to 65536 bytes, then the protocol handler. The caller's adapter
        // goes last, so it receives decoded WebSocket frames.
        ch.pipeline().addLast(new HttpClientCodec());
        ch.pipeline().addLast(new HttpObjectAggregator(65536));
        ch.pipeline().addLast(pingHander);
        ch.pipeline().addLast(adapter);
    }
}
