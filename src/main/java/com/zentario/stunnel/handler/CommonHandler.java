/*
 * Base inbound handler for messages of type T. It keeps its pipeline context, hands each message
 * to the subclass through messageReceived, and can tie its channel's lifetime to a peer channel.
 * handlerAdded stores the context and handlerRemoved clears it, so getChannel returns null outside
 * that window. setupMutualCloseListener and setReadable both need the context to be set. Any
 * exception is logged and the channel is closed.
 */
package com.zentario.stunnel.handler;

import com.zentario.stunnel.util.NettyUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CommonHandler<T> extends SimpleChannelInboundHandler<T>  {
	private static Logger logger =LoggerFactory.getLogger(CommonHandler.class); 
	/**
	 * Null whenever the handler is not in a pipeline.
	 */
	protected ChannelHandlerContext ctx;
	/**
	 * Whether or not the channel is read; setting it to true triggers a read
	 */
	protected volatile boolean readable = true;

	protected Logger log(){
		return logger;
	}
	
	public Channel getChannel(){
		if( ctx !=null ){
			return ctx.channel();
		}
		return null;
	}
	
	/**
	 * Links closing both ways: the peer's close future closes this channel, and this channel's
	 * close future closes the peer. When either side is already closed, the other is closed at
	 * once instead.
	 */
	protected void setupMutualCloseListener(Channel peerChannel){
		//将与之关联的远端Channel关闭时关闭本Channel
		if( peerChannel.isOpen() ){
			peerChannel.closeFuture().addListener( new ClosePeerListener(this.getChannel()) );
		}else if( this.ctx.channel().isActive() ){
			NettyUtil.closeChannel( ctx.channel(), false );
		}else{
			//channel已经被关闭
			NettyUtil.closeChannel( ctx.channel(), false);
		}
		//将本Channel关闭时通知设为关闭远端Channel
		if( this.getChannel().isOpen() ){
			this.getChannel().closeFuture().addListener( new ClosePeerListener( peerChannel ) );
		}else if( peerChannel.isActive() ){
			NettyUtil.closeChannel( peerChannel, false );
		}else{
			//peerChannel Closed
			NettyUtil.closeChannel( peerChannel, false );
		}
	}
	
	public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
		this.ctx = null;
	}

	public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
		this.ctx = ctx;
	}

	/**
	 * The full stack trace is logged only at debug level or for an Error. The exception is not
	 * passed on along the pipeline.
	 */
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception{
		Channel ch = ctx.channel();
		logger.error("exception Caught on channel {} : {}" , ch, cause.toString());
		if( logger.isDebugEnabled() ){
			logger.debug("exception Caught on channel {} " , ch,cause);
		}
		if (cause instanceof Error) {
        	logger.error("channel error: "+cause.getMessage(), cause);
        }
		NettyUtil.closeChannel(ch,true);
		
	}
	
	/**
	 * Member copy of the top-level ClosePeerListener with the same behaviour. Inside this class
	 * the simple name resolves to this copy, so setupMutualCloseListener uses it.
	 */
	public static class ClosePeerListener implements ChannelFutureListener {
		
		private Channel peerChannel;
		
		ClosePeerListener(Channel ch) {
			peerChannel = ch;
		}
		
		@Override
		public void operationComplete(ChannelFuture future) throws Exception {
			if( peerChannel == null ) return;
			if( peerChannel.isActive() ){
				NettyUtil.closeChannel(peerChannel);
			}else{
				NettyUtil.closeChannel(peerChannel, true);
			}
		}

	}
	
    /**
     * Final so that subclasses implement messageReceived instead. SimpleChannelInboundHandler
     * releases msg afterwards by default, so a subclass must retain msg to keep it.
     */
    protected final void channelRead0(ChannelHandlerContext ctx, T msg) throws Exception{
    	messageReceived(ctx, msg);
    }
    
    /**
     * Setting true on an active channel also requests one read; setting false only records the
     * flag.
     */
    public void setReadable(boolean readable) {
        this.readable = readable;
        if (this.readable && ctx.channel().isActive()) {
        	//注：当this.autoread为false时，getChannel().config().setAutoRead(true)
        	//并不会触发读，所以需要手动调用getChannel().read()
        	getChannel().read();
        }
    }
    
    protected abstract void messageReceived(ChannelHandlerContext ctx, T msg);
    
}
