/*
 * Builds the ordered Netty handler list for a tunnel client channel and wraps it in a
 * ChannelInitializer. The chained setters only store state, and buildHandlerList reads it each
 * time a channel is initialized, so later changes affect only channels created afterwards. build()
 * appends the list in order and then the business handler, which must be set first.
 */
package com.soldazo.rtunnel.client;

import com.soldazo.rtunnel.common.HandlerGenerator;
import com.soldazo.rtunnel.common.SocksHandler;
import com.soldazo.rtunnel.common.TunnelType;
import com.soldazo.rtunnel.handler.GzipCodec;
import com.soldazo.rtunnel.handler.HeartBeatHandler;
import com.soldazo.rtunnel.handler.PacketCodec;
import com.soldazo.rtunnel.handler.WsPacketCodec;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketClientProtocolHandler;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import io.netty.handler.timeout.IdleStateHandler;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

/**
 * 
 * 用来创建rtunnel客户端handler
 *
 */
public class ClientHandlerGenerator extends HandlerGenerator {

    /**
     * When true, a SocksHandler for proxyAddr is placed near the socket end of the pipeline.
     */
    private boolean proxy = false;

    private InetSocketAddress proxyAddr;

    /**
     * On by default; the handshaker in buildHandlerList takes its target from websocketUri, so the
     * URI should be given through useWebsocket unless this is turned off.
     */
    private boolean websocket = true;

    private URI websocketUri;

    private ChannelHandler logicHandler = null;

    private Map<String, String> headers;

    public ClientHandlerGenerator() {
        super(TunnelType.CLIENT);
    }

    public ClientHandlerGenerator useWebsocket(boolean flag, URI wsuri) {
        this.websocket = flag;
        this.websocketUri = wsuri;
        return this;
    }

    public ClientHandlerGenerator useProxy(boolean flag, InetSocketAddress address) {
        this.proxy = flag;
        this.proxyAddr = address;
        return this;
    }

    /**
     * 添加业务handler
     * 
     * @param handler
     * @return
     */
    public ClientHandlerGenerator logicHandler(ChannelHandler handler) {
        this.logicHandler = handler;
        return this;
    }

    public ClientHandlerGenerator headers(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    /**
     * build() appends these in list order and outbound writes run from the last handler back to
     * the first. A packet is encoded by WsPacketCodec (then the WebSocket and HTTP handlers) or by
     * PacketCodec, then passes GzipCodec and SSL when enabled and finally the SOCKS handler, so
     * compression and encryption apply to the bytes sent through the proxy.
     */
    @Override
    public ArrayList<ChannelHandler> buildHandlerList(SocketChannel ch) {
        ArrayList<ChannelHandler> cp = new ArrayList<ChannelHandler>();

        if (this.logging) {
            cp.add(LOGGING_HANDLER);
        }

        if (proxy) {
            cp.add(new SocksHandler(proxyAddr));
        }

        // 业务handler之前的handler
        if (ssl) {
            SslContext sslCtx;
            try {
                // A new client SslContext is built for every channel; a build failure is rethrown
                // unchecked, so initChannel fails for that channel.
                sslCtx = SslContextBuilder.forClient().build();
                cp.add(sslCtx.newHandler(ch.alloc()));
            } catch (SSLException e) {
                throw new RuntimeException("Create SslContext error", e);
            }
        }
        if (compress) {
            cp.add(new GzipCodec());
        }
        if (websocket) {
            // Header entries are copied into a fresh header set for each channel; a null map adds
            // none.
            DefaultHttpHeaders conHeaders = new DefaultHttpHeaders();
            if (this.headers != null) {
                for (Map.Entry<String, String> header : this.headers.entrySet()) {
                    conHeaders.add(header.getKey(), header.getValue());
                }
            }
            // Handshake uses WebSocket version 13, no subprotocol, no extensions, and frame
            // payloads up to 1048576 bytes.
            WebSocketClientProtocolHandler handler =
                    new WebSocketClientProtocolHandler(WebSocketClientHandshakerFactory
                            .newHandshaker(websocketUri, WebSocketVersion.V13, null, false,
                                    conHeaders, 1048576));
            cp.add(new HttpClientCodec());
            // Collects the HTTP handshake response, up to 65536 bytes, into one message for the
            // protocol handler.
            cp.add(new HttpObjectAggregator(65536));
            cp.add(handler);
            cp.add(new HandShakeIntercepter());
            cp.add(new WsPacketCodec());
        } else {
            cp.add(new PacketCodec());
        }
        if (heartbeat) {
            // With read and write idle times at 0, only the all-idle event fires, after
            // heartbeatInterval milliseconds without reads or writes; HeartBeatHandler follows to
            // receive it.
            cp.add(new IdleStateHandler(0, 0, heartbeatInterval, TimeUnit.MILLISECONDS));
            cp.add(new HeartBeatHandler());
        }

        return cp;
    }

    /**
     * 创建
     * {@link io.netty.channel.ChannelInitializer}，用来为{@link io.netty.channel.socket.SocketChannel}
     * 指定一个{@link io.netty.channel.ChannelPipeline}
     * 
     * @return
     */
    public ChannelInitializer<SocketChannel> build() {
        return new ChannelInitializer<SocketChannel>() {

            @Override
            protected void initChannel(SocketChannel ch) throws Exception {
                ChannelPipeline cp = ch.pipeline();

                for (ChannelHandler h : buildHandlerList(ch)) {
                    cp.addLast(h);
                }

                // The check runs after the other handlers are already in the pipeline; the
                // exception leaves initChannel.
                if (logicHandler == null)
                    throw new NullPointerException(
                            "channel cannot work without business logic handler");

                // The same logicHandler instance goes into every channel, so Netty accepts it on a
                // second channel only if it is marked sharable.
                cp.addLast(logicHandler);
            }
        };
    }

}
