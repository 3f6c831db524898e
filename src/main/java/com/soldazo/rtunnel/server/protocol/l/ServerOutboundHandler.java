/*
 * Relays packets read from an outbound channel to a paired inbound channel, with reads driven by
 * hand rather than by Netty auto-read. Reading stays off from registration until setInboundHandler
 * supplies the inbound ServerTunnelHandler. After each read batch, reading continues only while
 * the inbound side can accept writes. When this channel becomes writable again, the inbound
 * handler is told it may read, which gives backpressure in both directions.
 */
package com.soldazo.rtunnel.server.protocol.l;

import com.soldazo.rtunnel.buffer.Packet;
import com.soldazo.rtunnel.handler.CommonHandler;
import com.soldazo.rtunnel.server.ServerTunnelHandler;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.ReferenceCountUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerOutboundHandler extends CommonHandler {
    private static Logger logger = LoggerFactory.getLogger(ServerOutboundHandler.class);
    private ServerPipeConfig config;

    private ServerTunnelHandler inboundHandler;
    private Channel inboundChannel;

    public ServerOutboundHandler(ServerPipeConfig config) {
        this.config = config;
    }

    @Override
    public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
        super.channelRegistered(ctx);
        // Nothing is pulled from the socket until a destination exists, so data waits in the
        // kernel instead of being dropped.
        getChannel().config().setAutoRead(false);
        setReadable(false);
    }

    @Override
    public void channelRead0(ChannelHandlerContext ctx, Packet msg) throws Exception {
        if (inboundChannel != null && inboundChannel.isActive()) {
            inboundChannel.writeAndFlush(msg);
        } else {
            // The packet is neither forwarded nor passed on, so it is released here to keep its
            // reference count from leaking.
            ReferenceCountUtil.release(msg);
        }
    }

    public void channelReadComplete(ChannelHandlerContext ctx) {
        if (inboundChannel != null) {
            // The inbound side is full, so reading pauses until something calls setReadable(true)
            // on this handler again.
            if(!inboundChannel.isWritable()){
                setReadable(false);
            }
        }
        if ( readable && ctx.channel().isActive()) {
            ctx.channel().read();
        }
    }

    public void setInboundHandler(ServerTunnelHandler inboundHandler) {
        this.inboundHandler = inboundHandler;
        this.inboundChannel = inboundHandler.getChannel();
        setupMutualCloseListener(inboundChannel);
        // Reading is enabled only after the inbound channel is known, so channelRead0 has
        // somewhere to send data.
        setReadable(true);
    }

    public void channelWritabilityChanged(ChannelHandlerContext ctx) throws Exception {
        if (ctx.channel().isWritable()) {
            if(inboundHandler != null && inboundChannel != null){
                inboundHandler.setReadable(true);
            }
        }
    }

    @Override
    protected Logger log() {
        return logger;
    }
}
