package com.soldazo.rtunnel.handler;

import com.zentario.common.util.NIOUtil;
import com.soldazo.cloudsoft.agent.AgentProperties;
import com.soldazo.rtunnel.buffer.Packet;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.internal.TypeParameterMatcher;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeartBeatHandler extends ChannelDuplexHandler{

    public final static String name = "HEART_BEAT_HANDLER";

    private static Logger logger = LoggerFactory.getLogger(HeartBeatHandler.class);
    private AtomicLong recentStatisticsWriteAmount = new AtomicLong(0);
    private static long RECENT_WRITE_AMOUNT_LOW_WATER_MARK = 10240;//10k
    protected int heartbeatInterval = AgentProperties.getInstance().getAsInteger("heartbeatInterval",2000);
    protected int heartbeatTimeout = AgentProperties.getInstance().getAsInteger("heartbeatTimeout",1000*12);

    private volatile long recentStatisticsWriteTime = -1;
    private volatile long lastReadTime = -1;

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        lastReadTime = System.currentTimeMillis();
        recentStatisticsWriteTime = System.currentTimeMillis();
        super.channelActive(ctx);
    }

    public boolean acceptInboundMessage(Object msg) throws Exception {
        return TypeParameterMatcher.get(Packet.class).match(msg);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        boolean release = true;
        try {
            if (acceptInboundMessage(msg)) {
                @SuppressWarnings("unchecked")
                Packet imsg = (Packet) msg;
                channelRead0(ctx, imsg);
            } else {
                release = false;
                ctx.fireChannelRead(msg);
            }
        } finally {
            if (release) {
                ReferenceCountUtil.release(msg);
            }
        }
    }

    protected void channelRead0(ChannelHandlerContext ctx, Packet msg) throws Exception {
        lastReadTime = System.currentTimeMillis();
        if(msg.isHeartBeat()) {
            if(logger.isTraceEnabled())logger.trace("received a HEARTBEAT packet");
            ctx.channel().writeAndFlush(Packet.ACK_HEARTBEAT);
        }else if(msg.isAckHeartBeat()){
            if(logger.isTraceEnabled())logger.trace("received a ACK_HEARTBEAT packet");
        }else{
            ctx.fireChannelRead(msg);
        }
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        super.write(ctx,msg,promise);
        if(acceptInboundMessage(msg)){
            @SuppressWarnings("unchecked")
            Packet imsg = (Packet) msg;
            recentStatisticsWriteAmount.addAndGet(imsg.getIndex());
        }
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent e = (IdleStateEvent) evt;
            switch (e.state()) {
                case ALL_IDLE:
                    long now = System.currentTimeMillis();
                    if((now - lastReadTime) > heartbeatTimeout){
                        if(recentStatisticsWriteAmount.get() < RECENT_WRITE_AMOUNT_LOW_WATER_MARK){
                            if(logger.isWarnEnabled())logger.warn("not reading for a {} ms, close the channel",heartbeatTimeout);
                            NIOUtil.closeChannel(ctx.channel(),true);
                        }
                    }

                    if((now - recentStatisticsWriteTime) > heartbeatTimeout){
                        recentStatisticsWriteAmount.set(0);
                        recentStatisticsWriteTime = now;
                    }
                    break;
            }
            ctx.channel().writeAndFlush(Packet.HEARTBEAT);
        }
    }
}
