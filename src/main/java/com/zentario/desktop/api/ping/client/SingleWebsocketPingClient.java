/*
 * Measures one round-trip delay to a transit endpoint over a WebSocket. ping() starts an
 * asynchronous connect through connect1(), then blocks on waitLock for at most the given timeout.
 * On the event loop, handshake completion sends the current time as text; the echoed frame is
 * parsed for the delay, the waiter is woken and the channel is closed. Connect failures and
 * pipeline exceptions also wake the waiter early. After waking or timing out, ping() cancels any
 * pending connect, closes the channel and returns the stored delay.
 */
package com.zentario.desktop.api.ping.client;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientProtocolHandler;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingleWebsocketPingClient extends WebsocketPingClient {
    private static final Logger log = LoggerFactory.getLogger(SingleWebsocketPingClient.class);


    private String endpoint;
    /**
     * Delay in milliseconds from the last parsed echo. It starts at Integer.MAX_VALUE and is
     * changed only when an echo parses.
     */
    private int pingMS = Integer.MAX_VALUE;
    /**
     * Monitor that ping() waits on and that the event-loop callbacks notify.
     */
    private Object waitLock = new Object();
    /**
     * Set only when the connect fails or connect1 throws, which lets ping() skip waiting in those
     * cases; a received echo does not set it.
     */
    private boolean finished;

    private ChannelHandlerContext channelHandlerContext;
    private ChannelFuture connectFuture;

    public SingleWebsocketPingClient(String endpoint) {
        this.endpoint = endpoint;
    }

    /**
     * Clears finished, then launches the connect without blocking. Each failure path sets finished
     * and notifies under waitLock instead of throwing.
     */
    private void connect1() {
        finished = false;
        try {
            final Bootstrap bootstrap = bootstrap();

            String wsUrl = "ws" + endpoint.substring("http".length());
            if (!wsUrl.endsWith("/")) {
                wsUrl += "/";
            }

            final URI websocketUri = new URI(wsUrl + "cloudTransit/cloud/desksocket.do?suKey=speed_test");
            int port = websocketUri.getPort();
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
                        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
                            // Only HANDSHAKE_COMPLETE is acted on; other handshake states and
                            // other user events are ignored.
                            if (evt instanceof WebSocketClientProtocolHandler.ClientHandshakeStateEvent) {
                                switch ((WebSocketClientProtocolHandler.ClientHandshakeStateEvent) evt) {
                                    case HANDSHAKE_COMPLETE:
                                        // Send the current time; the server echoes it back
                                        TextWebSocketFrame msg1 = new TextWebSocketFrame(String.valueOf(System.currentTimeMillis()));
                                        ch.writeAndFlush(msg1);
                                        break;
                                }
                            }
                        }

                        @Override
                        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
                            if (msg instanceof TextWebSocketFrame) {
                                TextWebSocketFrame msg1 = (TextWebSocketFrame) msg;
                                try {
                                    long now = System.currentTimeMillis();
                                    // The delay is the time now minus the time carried in the
                                    // echoed text: sent at 1000 and read at 1037 gives 37. A
                                    // negative difference is clamped to 0, and non-numeric text
                                    // throws, leaving pingMS unchanged.
                                    pingMS = (int) Math.max(0, now - Long.parseLong(msg1.text()));
                                } catch (Exception ex) {

                                } finally {
                                    // This runs whether or not parsing worked, so any text echo
                                    // wakes ping(), releases the frame and closes the channel.
                                    synchronized (waitLock) {
                                        waitLock.notifyAll();
                                    }
                                    msg1.release();
                                    ctx.channel().close();
                                    ctx.close();
                                }
                            }
                        }

                        @Override
                        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
                            // Wakes ping() early without touching finished or pingMS, so ping()
                            // returns whatever delay value is currently stored.
                            synchronized (waitLock) {
                                waitLock.notifyAll();
                            }

                        }
                    });


                }

            });
            connectFuture = bootstrap.connect(websocketUri.getHost(), port);
            connectFuture.addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture future) {
                    // Only a failed connect, for example one that hits the 2000 ms connect
                    // timeout, ends the wait here; a successful connect leaves ping() waiting for
                    // the echo.
                    if (!future.isSuccess()) {
                        synchronized (waitLock) {
                            finished = true;
                            waitLock.notifyAll();
                        }
                    }
                }
            });

        } catch (Throwable e) {
            synchronized (waitLock) {
                finished = true;
                waitLock.notifyAll();
            }
        }
    }

    /**
     * Blocks the calling thread for up to timeoutMS milliseconds. A timeoutMS of 0 makes
     * Object.wait block until notified, and a negative value makes it throw
     * IllegalArgumentException.
     */
    public int ping(long timeoutMS) {
        connect1();

        boolean interrupted = false;
        synchronized (waitLock) {
            try {
                if (!finished) {
                    waitLock.wait(timeoutMS);
                }
            } catch (InterruptedException e) {
                // The flag only chooses which log message is written after cleanup.
                interrupted = true;
            }
        }
        // Cleanup runs on every outcome: a still-pending connect is cancelled and an opened
        // channel is closed.
        if (connectFuture != null && !connectFuture.isDone() && connectFuture.isCancellable()) {
            connectFuture.cancel(true);
        }
        if (channelHandlerContext != null) {
            try {
                channelHandlerContext.channel().close();
                channelHandlerContext.close();

            } catch (Throwable ex) {

            }
        }
        if (interrupted) {
            log.info("ping transit url {} was interrupted", this.endpoint);
        } else {
            log.info("ping transit url {}, delay={}ms", this.endpoint, pingMS);
        }
        return pingMS;
    }

    public String getEndpoint() {
        return endpoint;
    }
}
