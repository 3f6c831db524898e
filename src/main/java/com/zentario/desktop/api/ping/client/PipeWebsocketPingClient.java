/*
 * Opens a WebSocket to the speed-test path as the pipe side and echoes every text frame it
 * receives straight back to the server. The constructor arms a 60-second timer that cancels a
 * pending connect and closes the channel. connect() then builds the URL, wires a handler through
 * the inherited doInitChannel, and starts the connect without waiting for it. The Netty event loop
 * and the timer thread share three pieces of state: the stored context, the connect future, and
 * the closed flag that stops echoing once a write fails.
 */
package com.zentario.desktop.api.ping.client;

import com.zentario.desktop.task.pool.TaskScheduler;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PipeWebsocketPingClient extends WebsocketPingClient {
    private static final Logger log = LoggerFactory.getLogger(PipeWebsocketPingClient.class);


    private String endpoint;
    private String identify;
    private int msgCount = 0;

    /**
     * Set in channelActive once the TCP connection is up; if the connect never completes it stays
     * null, and the timer then only cancels the future.
     */
    private ChannelHandlerContext channelHandlerContext;
    private ChannelFuture connectFuture;
    /**
     * Becomes true on the first failed or throwing echo and is never reset, so every later frame
     * is released and dropped.
     */
    private boolean closed=false;

    public PipeWebsocketPingClient(String endpoint, String identify) {
        this.endpoint = endpoint;
        this.identify = identify;

        // Close the pipe channel after 60 seconds
        TaskScheduler.getScheduler().schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    // Cancelling is tried only while the connect is still pending; a finished
                    // connect is left alone, and its channel, if one became active, is closed
                    // below.
                    if (connectFuture != null && !connectFuture.isDone() && connectFuture.isCancellable()) {
                        connectFuture.cancel(true);
                    }
                    if (channelHandlerContext != null) {
                        try {
                            channelHandlerContext.channel().close();
                            channelHandlerContext.close();
                        } catch (Throwable e) {
                        }

                    }
                } catch (Throwable e) {

                }
            }
        }, 60, TimeUnit.SECONDS);


    }

    /**
     * Returns as soon as the connect has been started. Success or failure shows only through
     * connectFuture and the channel. Any setup error, including a malformed endpoint, is rethrown
     * as a RuntimeException.
     */
    public void connect() {
        try {
            final Bootstrap bootstrap = bootstrap();
            String wsUrl = "ws" + endpoint.substring("http".length());
            if (!wsUrl.endsWith("/")) {
                wsUrl += "/";
            }

            final URI websocketUri = new URI(wsUrl + "cloudTransit/cloud/desksocket.do?suKey=speed_test&side=proxy&type=pipe&identify=" + identify);
            int port = websocketUri.getPort();
            // URI reports -1 when no port is written, so the scheme default is used: 443 for wss
            // and 80 otherwise.
            if (port == -1) {
                if ("wss".equals(websocketUri.getScheme())) {
                    port = 443;
                } else {
                    port = 80;
                }
            }


            bootstrap.handler(new ChannelInitializer<SocketChannel>() {
                @Override
                protected void initChannel(SocketChannel ch) throws Exception {
                    doInitChannel(ch, websocketUri, new ChannelInboundHandlerAdapter() {


                        @Override
                        public void channelActive(ChannelHandlerContext ctx) throws Exception {
                            super.channelActive(ctx);
                            channelHandlerContext = ctx;
                        }

                        @Override
                        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
                            if (msg instanceof TextWebSocketFrame) {
                                TextWebSocketFrame msg1 = (TextWebSocketFrame) msg;

                                try {

                                    // The frame is neither written nor passed on along this path,
                                    // so it must be released here.
                                    if (closed) {
                                        msg1.release();
                                        return;
                                    }
                                    // Echo the frame back to the server
                                    try {
                                        msgCount++;
                                        // Writing the received frame itself hands its buffer to
                                        // the outbound pipeline, which releases it after sending,
                                        // so no separate release is needed.
                                        ch.writeAndFlush(msg1).addListener(new ChannelFutureListener() {
                                            @Override
                                            public void operationComplete(ChannelFuture future) throws Exception {
                                                if (!future.isSuccess()) {
                                                    closed = true;
                                                }
                                            }
                                        });
                                    } catch (Throwable ex) {
                                        closed=true;
                                    }
                                } catch (Exception ex) {
                                    closed=true;
                                }
                            }
                        }

                        // Exceptions stop here without being forwarded along the pipeline, and
                        // they leave the closed flag unchanged.
                        @Override
                        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {


                        }
                    });


                }

            });
            connectFuture = bootstrap.connect(websocketUri.getHost(), port);

        } catch (Throwable e) {
            throw new RuntimeException("建立ping通道失败", e);
        }
    }

}
