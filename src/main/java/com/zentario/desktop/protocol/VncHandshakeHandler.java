/*
 * Runs the server side of an RFB 3.3 handshake on one connection. It sends the version on connect
 * and reads the client's 12-byte version. It then replies with the VNC-authentication security
 * type plus a random 16-byte challenge and reads the client's 16-byte response. Reads that are too
 * short are kept in pending and joined with the next buffer until enough bytes arrive. Once the
 * response is read, it installs MessageDecoder and VncSessionHandler, removes itself and passes a
 * HandshakeData on without checking the response here. A connection that closes before that point
 * adds one to its host's counter in the attempt cache shared with VncServer.
 */
package com.zentario.desktop.protocol;

import com.zentario.desktop.api.vncd.VncServiceConfig;
import com.google.common.cache.LoadingCache;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * vnc握手过程的处理类
 */
public class VncHandshakeHandler extends ChannelInboundHandlerAdapter {
    private static final Logger LOGGER = LoggerFactory.getLogger(VncHandshakeHandler.class);

    /**
     * state advances from 0 to 1 to 2 only through state++ in channelRead, so these values must
     * stay consecutive.
     */
    private static int STATE_VERSION = 0, STATE_SECURITY = 1, STATE_DONE = 2;

    private VncServiceConfig config;
    private final int VERSION_LENGTH = 12;
    /**
     * Exactly 12 bytes, "RFB", a space, "003.003" and the newline, which matches VERSION_LENGTH.
     */
    private final byte[] VERSION_BYTES = "RFB 003.003\n".getBytes();
    /**
     * In RFB 3.3 the server chooses the security type and sends it as a 32-bit integer; 2 is VNC
     * authentication.
     */
    private final int SECURITY_VNC_AUTH = 2;
    private int state = STATE_VERSION;
    private byte[] challenge;
    private String clientVersion;
    private LoadingCache<String, int[]> ipAttemptCache;
    private boolean handshakeDone = false;
    /**
     * Bytes received so far that are too few to parse; they are merged into the next read or
     * released when the channel closes.
     */
    private ByteBuf pending;

    public VncHandshakeHandler(VncServiceConfig config, LoadingCache<String, int[]> ipAttemptCache) {
        this.config = config;
        this.ipAttemptCache = ipAttemptCache;
    }

    @Override
    public void channelActive(final ChannelHandlerContext context) throws Exception {
        sendVersion(context);
        // A fresh challenge for each connection; it is sent in sendSecurityType and later handed
        // on unchanged in HandshakeData.
        challenge = new byte[16];
        Random random = new SecureRandom();
        random.nextBytes(challenge);

        context.channel().closeFuture().addListener(new ChannelFutureListener() {

            @Override
            public void operationComplete(ChannelFuture future) throws Exception {
                onChannelClosed(future);
            }

            private void onChannelClosed(ChannelFuture future) throws Exception {
                LOGGER.info("vnc connection {} closed", future.channel().remoteAddress());
                if (pending != null) {
                    pending.release();
                    pending = null;
                }
                // handshakeDone becomes true only after completeHandshake has passed the data on,
                // so only connections closed before the 16-byte response arrives are counted; get
                // loads a new {0} counter for a host not yet in the cache.
                if (!handshakeDone) {
                    String hostAddress = ((InetSocketAddress) context.channel().remoteAddress()).getAddress().getHostAddress();
                    ipAttemptCache.get(hostAddress)[0] += 1;
                }
            }
        });
    }

    @Override
    public void channelRead(ChannelHandlerContext context, Object message) throws Exception {
        ByteBuf buffer;
        boolean done = false;
        if (message instanceof ByteBuf) {
            // wrappedBuffer joins the leftover bytes and the new bytes without copying, and
            // releasing the joined buffer releases both parts.
            buffer = pending == null ? (ByteBuf) message : Unpooled.wrappedBuffer(pending, (ByteBuf) message);
            pending = null;
            if (state == STATE_VERSION) {
                if (buffer.readableBytes() < VERSION_LENGTH) {
                    pending = buffer;
                    return;
                }
                byte[] bytes = new byte[VERSION_LENGTH];
                buffer.readBytes(bytes);
                String version = new String(bytes);
                // Only the RFB prefix is checked, not the version number; anything else leaves
                // done false, so the connection is closed below.
                if (version.startsWith("RFB")) {
                    clientVersion = version;
                    sendSecurityType(context);
                    state++;
                    done = true;
                }
            } else if (state == STATE_SECURITY) {
                // A response shorter than 16 bytes is kept until more bytes arrive, and done
                // stays true, so the connection stays open.
                if (buffer.readableBytes() >= 16) {
                    state++;
                    completeHandshake(context, buffer);
                } else {
                    pending = buffer;
                }
                done = true;
            }
            // A buffer stored in pending must stay alive for the next read; any other buffer has
            // been consumed here and is released.
            if (pending != buffer) {
                buffer.release();
            }
        } else {
            ReferenceCountUtil.release(message);
        }
        if (!done) {
            LOGGER.error("vnc handshake failed");
            context.channel().close();
        }
    }

    private void sendVersion(ChannelHandlerContext context) throws IOException {
        ByteBuf buf = null;
        Channel channel = context.channel();
        try {
            buf = channel.alloc().buffer();
            // retain adds a count that the finally block drops again, leaving the one count that
            // writeAndFlush releases after the write.
            ReferenceCountUtil.retain(buf);
            buf.writeBytes(VERSION_BYTES);
            channel.writeAndFlush(buf);
        } finally {
            if (buf != null) {
                ReferenceCountUtil.release(buf);
            }
        }
    }

    private void sendSecurityType(ChannelHandlerContext context) {
        ByteBuf buf = null;
        Channel channel = context.channel();
        try {
            buf = channel.alloc().buffer();
            ReferenceCountUtil.retain(buf);
            buf.writeInt(SECURITY_VNC_AUTH);
            buf.writeBytes(challenge);
            channel.writeAndFlush(buf);
        } finally {
            if (buf != null) {
                ReferenceCountUtil.release(buf);
            }
        }
    }

    private void completeHandshake(ChannelHandlerContext context, ByteBuf buffer) {
        byte[] response = new byte[16];
        buffer.readBytes(response);

        // MessageDecoder goes to the front so later raw bytes are decoded before they reach
        // VncSessionHandler, which goes at the end.
        context.pipeline().addFirst(new MessageDecoder());
        context.pipeline().addLast(new VncSessionHandler(context, config.isAllowIgnoreWatermark()));

        HandshakeData data = new HandshakeData();
        data.setChallenge(challenge);
        data.setResponse(response);
        // The name must match the one VncServer registers this handler under; fireChannelRead then
        // delivers the HandshakeData to the handlers after this one.
        context.channel().pipeline().remove("HandshakeHandler");
        context.fireChannelRead(data);
        handshakeDone = true;
    }
}
