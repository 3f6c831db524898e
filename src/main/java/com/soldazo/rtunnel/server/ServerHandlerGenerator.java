/*
 * Builds the ordered Netty handler list for each tunnel server channel, gated by flags inherited
 * from HandlerGenerator. Handlers are added in a fixed order: optional logging, server-mode TLS,
 * gzip, then either a WebSocket framing stack or the plain PacketCodec, then optional idle-based
 * heartbeat.
 */
package com.soldazo.rtunnel.server;

import com.soldazo.rtunnel.common.HandlerGenerator;
import com.soldazo.rtunnel.common.TunnelType;
import com.soldazo.rtunnel.handler.GzipCodec;
import com.soldazo.rtunnel.handler.HeartBeatHandler;
import com.soldazo.rtunnel.handler.PacketCodec;
import com.soldazo.rtunnel.handler.SslContextUtil;
import com.soldazo.rtunnel.handler.WsPacketCodec;

import io.netty.channel.ChannelHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLEngine;

/**
 * Handler pipeline generator of tunnelServer
 */
public class ServerHandlerGenerator extends HandlerGenerator {
    /**
     * Defaults to the WebSocket stack unless useWebsocket(false) is called before
     * buildHandlerList.
     */
    private boolean websocket = true;
    public ServerHandlerGenerator() {
        super(TunnelType.SERVER);
    }

    /**
     * Returns this so configuration calls can be chained.
     */
    public ServerHandlerGenerator useWebsocket(boolean websocket) {
        this.websocket = websocket;
        return this;
    }

    @Override
    public ArrayList<ChannelHandler> buildHandlerList(SocketChannel ch) {
        ArrayList<ChannelHandler> cp = new ArrayList<>();
        //logging
        if (logging) cp.add(LOGGING_HANDLER);

        //ssl
        if (ssl) {
            // Each channel gets its own SSLEngine from the shared server context.
            SSLEngine engine = SslContextUtil.serverContext().createSSLEngine();
            engine.setUseClientMode(false);
            cp.add(new SslHandler(engine));
        }
        //compress
        if (compress) cp.add(new GzipCodec());

        if (websocket) {
            //ws support
            cp.add(new HttpServerCodec());
            // Merges HTTP parts into full messages of at most 65536 bytes, which the WebSocket
            // handshake handler needs.
            cp.add(new HttpObjectAggregator(65536));
            // Null subprotocols, extensions disabled, and frame payloads capped at 1048576 bytes.
            cp.add(new WebSocketServerProtocolHandler("/rtunnel_srv_ws", null, false, 1048576));
            cp.add(new WsPacketCodec());
        } else {
            cp.add(new PacketCodec());
        }

        //heartbeat
        if (heartbeat) {
            // Reader and writer timeouts of 0 are disabled; only all-idle events fire, after
            // heartbeatInterval milliseconds.
            cp.add(new IdleStateHandler(0L, 0L, heartbeatInterval, TimeUnit.MILLISECONDS));
            cp.add(new HeartBeatHandler());
        }

        return cp;
    }
}
