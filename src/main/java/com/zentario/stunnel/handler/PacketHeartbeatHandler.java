/*
 * Keeps a WebSocket tunnel alive with heartbeat packets and closes it when the peer stops sending.
 * Channel activation, every read and every read-complete refresh lastReadTime. Incoming Heartbeat
 * packets are answered with a HeartbeatResponse and reported to an optional listener. Both
 * heartbeat types stop here instead of travelling further. On each ALL_IDLE IdleStateEvent for a
 * channel whose tunnel type is Websocket, the handler sends a Heartbeat and checks how long reads
 * have been missing, using the suspicious flag as a two-stage timeout.
 */
package com.zentario.stunnel.handler;

import com.zentario.stunnel.EndpointAddress;
import com.zentario.stunnel.TunnelType;
import com.zentario.stunnel.packet.Packet;
import com.zentario.stunnel.packet.PacketType;
import com.zentario.stunnel.server.HeartbeatListener;
import com.zentario.stunnel.util.Constants;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.timeout.IdleStateEvent;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//实现通过WebSocket连接进行连接保活机制
public class PacketHeartbeatHandler extends ChannelDuplexHandler {
	/**
	 * Floor applied to the configured timeout.
	 */
	private static final long MIN_TIMEOUT_NANOS = TimeUnit.MILLISECONDS.toNanos(1);
	
	private static Logger logger = LoggerFactory.getLogger(PacketHeartbeatHandler.class);
	/**
	 * Single shared instances, reused for every heartbeat and response this class sends.
	 */
	private static final Packet HEARTBEAT = new Packet(PacketType.Heartbeat);
	private static final Packet HEARTBEAT_RESPONSE = new Packet(PacketType.HeartbeatResponse);
    private final long heartbeatTimeout;
    private volatile long lastReadTime = ticksInNanos();
    private HeartbeatListener heartbeatListener;
    /**
     * Set after one timeout without reads and cleared by the next read. While it is set, a longer
     * timeout closes the channel.
     */
    private volatile boolean suspicious = false;
    
    public PacketHeartbeatHandler(int heartbeatTimeout, TimeUnit unit) {
    	this(null, heartbeatTimeout, unit);
    }
    
	public PacketHeartbeatHandler(HeartbeatListener heartbeatListener, int heartbeatTimeout, TimeUnit unit) {
		this.heartbeatListener = heartbeatListener;
		if (unit == null) {
            throw new NullPointerException("unit");
        }
		if (heartbeatTimeout <= 0) {
            throw new IllegalArgumentException(
                    "invalid heartbeatTimeout " + heartbeatTimeout);
        }
		// Example: 30 SECONDS gives 30000000000 ns, while 500 MICROSECONDS (500000 ns) is raised
		// to the 1000000 ns floor.
		this.heartbeatTimeout = Math.max(unit.toNanos(heartbeatTimeout), MIN_TIMEOUT_NANOS);
	}
	
	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		// Resets the clock so that time before activation does not count as silence.
		lastReadTime = ticksInNanos();
        super.channelActive(ctx);
	}
	
	//覆写channelRead方法
	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		// Any inbound message counts as a sign of life, not only heartbeats.
		lastReadTime = ticksInNanos();
		if( suspicious ) {
			suspicious = false;
			EndpointAddress address = ctx.channel().attr(Constants.ChannelSourceKey).get();
			logger.info("reader recovered from suspicious state of {} from {}", ctx.channel(), address );
		}
		if( msg instanceof Packet) {
			Packet packet = (Packet)msg;
			if( PacketType.Heartbeat.equals(packet.getPacketType()) ) {
				if( logger.isTraceEnabled() ){
					logger.trace("heartbeat from {}",ctx.channel().remoteAddress() );
				}
				// Written through the channel, so the response starts at the pipeline tail and
				// every outbound handler sees it.
				ctx.channel().writeAndFlush( HEARTBEAT_RESPONSE );
				if( heartbeatListener != null ) {
					heartbeatListener.onHeartbeat(ctx, packet);
				}
				return ;
			}
			if( PacketType.HeartbeatResponse.equals(packet.getPacketType()) ) {
				if( logger.isTraceEnabled() ){
					logger.trace("heartbeat response from {}",ctx.channel().remoteAddress() );
				}
				// Responses only refresh lastReadTime above and are then dropped.
				return;
			}
		}
		ctx.fireChannelRead(msg);
	}
	
	@Override
	public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
		lastReadTime = ticksInNanos();
		super.channelReadComplete(ctx);
	}
	
	@Override
	public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise)
			throws Exception {
		super.write(ctx, msg, promise);
	}
	
	private long ticksInNanos() {
        return System.nanoTime();
    }

	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt)
			throws Exception {
		// Channels whose KEY_TUNNEL_TYPE attribute is not Websocket, including an unset one, pass
		// every user event on untouched.
		if( !TunnelType.Websocket.equals(ctx.channel().attr(Constants.KEY_TUNNEL_TYPE).get()) ) {
			super.userEventTriggered(ctx, evt);
			return ;
		}
		if (evt instanceof IdleStateEvent) {
			IdleStateEvent e = (IdleStateEvent) evt;
			switch (e.state()) {
            case ALL_IDLE:
            	//a first timeout marks the channel suspicious, a second one closes it
            	long now = ticksInNanos();
            	// Example with a 30 s timeout: an event at 35 s without reads marks the channel
            	// suspicious, and a later event past 60 s while still suspicious closes it. A
            	// channel is never closed on the same event that first marks it suspicious.
            	if( (now - lastReadTime > 2* heartbeatTimeout) && suspicious ) {
            		EndpointAddress address = ctx.channel().attr(Constants.ChannelSourceKey).get();
            		logger.error("reader timeout of channel {}{},close it", ctx.channel(), 
            				address!=null?" from "+address:"");
            		ctx.channel().close();
            		break;
            	}
            	if( (now - lastReadTime > heartbeatTimeout) && !suspicious ) {
            		EndpointAddress address = ctx.channel().attr(Constants.ChannelSourceKey).get();
            		logger.warn("reader timeout suspiciously of channel {}{}", ctx.channel(), 
            				address!=null?" from "+address:"");
            		suspicious = true;
            	}
            	
            	if( suspicious ) {
            		logger.warn("sending heartbeat to {}", ctx.channel().remoteAddress());
            	}else if( logger.isTraceEnabled() ){
            		logger.trace("sending heartbeat to {}", ctx.channel().remoteAddress());
            	}
        		// A heartbeat is sent on every ALL_IDLE event that does not close the channel, and
        		// control then falls through to the break below.
        		ctx.channel().writeAndFlush( HEARTBEAT );
        		
            // Reader-idle and writer-idle events are consumed here without action and not
            // forwarded.
            default:
                break;
			}
		}else {
			super.userEventTriggered(ctx, evt);
		}
	}

}
