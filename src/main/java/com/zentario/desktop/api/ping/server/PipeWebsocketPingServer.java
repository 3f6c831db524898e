package com.zentario.desktop.api.ping.server;

import com.zentario.desktop.api.ping.WebsocketPingServerFactory;
import com.zentario.desktop.api.websocket.Connection;
import com.zentario.desktop.api.websocket.WebSocket;
import com.zentario.desktop.task.NamedThreadFactory;
import com.zentario.desktop.task.pool.TaskScheduler;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transit side of the speed test. It serves the ping websocket endpoint on its port; every request
 * there is handed to WebsocketPingServerFactory.createWebsocket with the request's query
 * parameters. The proxy side opens a pipe (type=pipe&identify=this server's identify) that echoes
 * every frame: this server sends its clock through the pipe once a second and reports each
 * measured round trip to the listener. A pipe is closed after 60 s, as the proxy side does.
 */
public class PipeWebsocketPingServer extends WebsocketPingServer {
    private static final Logger log = LoggerFactory.getLogger(PipeWebsocketPingServer.class);
    public static final String PATH = "/cloudTransit/cloud/desksocket.do";
    private static final long PIPE_TIMEOUT_MS = 60000;

    private final EventLoopGroup group = new NioEventLoopGroup(2, new NamedThreadFactory("NioPingServer"));
    private final Channel serverChannel;
    private volatile Connection pipe;
    private volatile long pipeOpenTime;

    public PipeWebsocketPingServer(int port) {
        ServerBootstrap bootstrap = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(65536),
                                new WebSocketServerProtocolHandler(PATH, null, false, 1048576, false, true),
                                new Endpoint());
                    }
                });
        try {
            serverChannel = bootstrap.bind(port).syncUninterruptibly().channel();
        } catch (RuntimeException e) {
            group.shutdownGracefully();
            throw e;
        }
        log.info("ping server {} listens on port {}", identify, port);
    }

    @Override
    public WebSocket createWebsocket(Map<String, String> params) {
        return new WebSocket() {
            private Connection connection;

            @Override
            public void onOpen(Connection c) {
                connection = c;
                Connection old = pipe;
                pipe = c;
                pipeOpenTime = System.currentTimeMillis();
                if (old != null && old.isOpen()) {
                    old.disconnect();
                }
                sendPing(c);
            }

            @Override
            public void onMessage(String data) {
                int delay;
                try {
                    delay = (int) Math.max(0, System.currentTimeMillis() - Long.parseLong(data));
                } catch (NumberFormatException e) {
                    return;
                }
                if (listener != null) {
                    listener.onPingResult(identify, Collections.singletonMap("delay", delay));
                }
                TaskScheduler.getScheduler().schedule(() -> sendPing(connection), 1, TimeUnit.SECONDS);
            }

            @Override
            public void onClose(int closeCode, String message) {
                if (pipe == connection) {
                    pipe = null;
                }
            }
        };
    }

    private void sendPing(Connection c) {
        if (c.isOpen()) {
            try {
                c.sendMessage(String.valueOf(System.currentTimeMillis()));
            } catch (Exception e) {
                log.warn("send ping failed: {}", e.toString());
            }
        }
    }

    @Override
    public void checkTimeout() {
        Connection c = pipe;
        if (c != null && System.currentTimeMillis() - pipeOpenTime > PIPE_TIMEOUT_MS) {
            pipe = null;
            c.disconnect();
        }
    }

    /** Stops serving and unregisters this server. */
    public void close() {
        WebsocketPingServerFactory.remove(this);
        serverChannel.close().syncUninterruptibly();
        group.shutdownGracefully(0, 1, TimeUnit.SECONDS);
    }

    /**
     * Joins one netty websocket to the WebSocket the factory hands out.
     */
    private static class Endpoint extends SimpleChannelInboundHandler<TextWebSocketFrame> implements Connection {
        private Channel channel;
        private WebSocket socket;

        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
            if (evt instanceof WebSocketServerProtocolHandler.HandshakeComplete) {
                channel = ctx.channel();
                Map<String, String> params = new HashMap<>();
                String uri = ((WebSocketServerProtocolHandler.HandshakeComplete) evt).requestUri();
                for (Map.Entry<String, List<String>> e : new QueryStringDecoder(uri).parameters().entrySet()) {
                    params.put(e.getKey(), e.getValue().get(0));
                }
                try {
                    socket = WebsocketPingServerFactory.createWebsocket(params);
                } catch (RuntimeException e) {
                    log.warn("ping websocket refused: {}", e.toString());
                }
                if (socket == null) {
                    disconnect();
                } else {
                    socket.onOpen(this);
                }
            } else {
                super.userEventTriggered(ctx, evt);
            }
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, TextWebSocketFrame frame) {
            if (socket != null) {
                socket.onMessage(frame.text());
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            if (socket != null) {
                socket.onClose(1000, null);
            }
            super.channelInactive(ctx);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            log.warn("ping websocket error: {}", cause.toString());
            ctx.close();
        }

        @Override
        public boolean isOpen() {
            return channel != null && channel.isActive();
        }

        @Override
        public void sendMessage(String data) {
            channel.writeAndFlush(new TextWebSocketFrame(data));
        }

        @Override
        public void sendMessage(byte[] data, int offset, int length) {
            channel.writeAndFlush(new BinaryWebSocketFrame(Unpooled.copiedBuffer(data, offset, length)));
        }

        @Override
        public void disconnect() {
            channel.writeAndFlush(new CloseWebSocketFrame()).addListener(ChannelFutureListener.CLOSE);
        }
    }
}
