/*
 * Relays bytes read from the target-host channel to the client channel, with reads requested by
 * hand instead of by autoRead. Each read adds its size to a pending-write counter. Past 10 KiB
 * pending it stops reading, and a completed write that brings the counter below 1 KiB while the
 * client is writable starts reading again. setInboundHandler must run before data arrives, since
 * channelRead uses the client channel, and it links the two channels so that either one closing
 * closes the other. The ctx captured in handlerAdded backs setReadable and getChannel.
 */
package com.soldazo.socks.handler;

import com.zentario.common.util.NIOUtil;
import com.soldazo.socks.util.GatewayTrafficCounter;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * socks5服务器 连接目标主机handler
 * 
 */
public class Socks5OutboundHandler extends ChannelInboundHandlerAdapter {
	private Channel inboundChannel;
	private static Logger logger = LoggerFactory.getLogger(Socks5OutboundHandler.class);

	private Socks5InboundHandler inboundHandler;
	/**
	 * Bytes handed to the client channel whose writes have not yet completed: channelRead adds to
	 * it and the write listener subtracts from it.
	 */
	private volatile AtomicLong writingBytesCount = new AtomicLong(0);

    @Override
    public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
        super.channelRegistered(ctx);
        //close autoread
        ctx.channel().config().setAutoRead(false);
        // Reading stays paused until setInboundHandler links a client channel and calls
        // setReadable(true).
        setReadable(false);
    }	
	
	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {

		// 客户端连接仍然活跃时才转发
		if (inboundChannel.isActive()) {
			// 将目标主机返回的数据转发给客户端
			long count = ((ByteBuf) msg).readableBytes();
			long pendingBytes = writingBytesCount.addAndGet(count);	
			GatewayTrafficCounter.increaseOutboundUploadCount(count);
			GatewayTrafficCounter.increaseInboundUploadCount(count);
			
            // Example: three 4 KiB reads with no completed writes leave 12288 pending, which is
            // above 10240, so reading stops after the third read.
            if(readable && pendingBytes > 10 * 1024){
            	setReadable(false);	            
            }			
			
			// The listener runs when the write finishes. Reading resumes only once pending bytes
			// fall below 1024, and the gap between 1 KiB and 10 KiB keeps reads from switching on
			// and off at a single boundary.
			inboundChannel.writeAndFlush(msg).addListener(future ->{
				if (future.isSuccess()) {
					// 待写数据减少后恢复读取
					long remainingBytes = writingBytesCount.addAndGet(-count);
					if(!readable && remainingBytes < 1024 && inboundChannel != null && inboundChannel.isWritable()){
						setReadable(true);		
					}					
				}	
			});
		} else {
			//客户端断开，直接释放全部的请求
		    ReferenceCountUtil.release(msg);  
		}

	}

    
    //处理完一批消息后，根据读状态继续读取
    public void channelReadComplete(ChannelHandlerContext ctx){
    	//注意：正常情况，上游压力大的时候，都是在imbound数据写到目标机器发生了阻塞才对，所以应该不会走到下面不可写的情况
		if (inboundChannel != null && !inboundChannel.isWritable()) {
			//客户端通道不可写时暂停读取
			setReadable(false);
		}    	
    	
    	// With autoRead off nothing more is read unless this call requests it. While paused,
    	// reading resumes only through setReadable(true).
    	if(this.readable && ctx.channel().isActive()){
    		ctx.channel().read();
    	}    	
    }
    
    
    
    
    /**
	   * 上游通道read
	   * @see io.netty.channel.ChannelInboundHandlerAdapter#channelWritabilityChanged(io.netty.channel.ChannelHandlerContext)
	   */
	  @Override
	  public void channelWritabilityChanged(ChannelHandlerContext ctx) throws Exception {
			// 当上游发送兴趣改变的时候，
			// 如果outboundChannel可写，则通知inboundChannel可读
			if (ctx.channel().isWritable() && inboundHandler != null && inboundChannel != null) {
				//刷新上游通道，让通道感觉到数据可读
				inboundHandler.setReadable(true);
			}	    
		
	  }    
	  
	  @Override
	  public void channelInactive(ChannelHandlerContext ctx) throws Exception {
			// The close runs in a listener on this channel's closeFuture, so the client channel is
			// shut once this one has fully closed. The null check covers a handler that never
			// received setInboundHandler.
			ctx.channel().closeFuture().addListener(new ChannelFutureListener() {
				public void operationComplete(ChannelFuture future) throws Exception {
					if (inboundChannel == null) {
						return;
					}
					NIOUtil.closeChannel(inboundChannel);

				}
			});	 
	  }	  
	
	// 设置inbound channel
	public void setInboundHandler(Socks5InboundHandler inboundHandler) {
	       this.inboundHandler = inboundHandler;
	       this.inboundChannel = inboundHandler.getChannel();		
		
			// 当两个通道中的一个关掉的时候，另一个也自动关掉
			setupMutualCloseListener(inboundChannel);
			// Starts the first read now that forwarded data has a channel to go to.
			setReadable(true);
	}

	/**
	 * Read by channelReadComplete and the write listener. It is volatile because the write
	 * listener may run on the client channel's event loop rather than this one.
	 */
	protected volatile boolean readable = true; //读状态
	protected ChannelHandlerContext ctx;
	
    /**
     * Only a change to true triggers an immediate read. Setting false just stops
     * channelReadComplete from requesting the next read. Needs ctx set, since it calls
     * ctx.channel().
     */
    public void setReadable(boolean readable) {
        this.readable = readable;
        if (this.readable && ctx.channel().isActive()) {
        	getChannel().read();
        }
    }
    
    
   public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
       this.ctx = null;
   }    
    
   /**
    * ctx is kept so that setReadable, getChannel and setupMutualCloseListener can reach this
    * channel outside callbacks. handlerRemoved clears it.
    */
   public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
       this.ctx = ctx;
   }
   
   /**
    * Ordinary exceptions are logged only at debug level and only while the channel is active,
    * while Errors are always logged. The channel is force-closed in every case.
    */
   @Override
   public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
       Channel ch = ctx.channel();

       if (logger.isDebugEnabled()) {
           // only log it here since don't want to have too much noise in the logs for exception that are of not much interest.
           if (ch.isActive()) {
           	logger.debug("exception Caught : " + cause.getMessage(), cause);
           }

       }

       // add logging for developers when fiddling errors.
       if (cause instanceof Error) {
           logger.error("channel error: " + cause.getMessage(), cause);
       }

       NIOUtil.closeChannel(ch, true);
   }    
	
	/**
	 * Adds one listener to each channel's closeFuture, so whichever channel closes first causes
	 * the other to be closed. It needs getChannel to be non-null, that is, ctx already set.
	 */
	protected void setupMutualCloseListener(Channel peerChannel) {
		peerChannel.closeFuture().addListener(new ClosePeerListener(getChannel()));
		getChannel().closeFuture().addListener(new ClosePeerListener(peerChannel));
	}	
	
    public Channel getChannel() {
        if (ctx != null) {
            return ctx.channel();
        }

        // TODO 这里是否应该抛出个异常。理论上不应该到了这个步骤还没初始化
        return null;
    }

	private static class ClosePeerListener implements ChannelFutureListener {

		private Channel peerChannel;

		ClosePeerListener(Channel ch) {
			peerChannel = ch;
		}

		/**
		 * An active peer gets a normal close, and a peer that is no longer active is force-closed
		 * (second argument true).
		 */
		public void operationComplete(ChannelFuture future) throws Exception {
			if (peerChannel == null) {
				return;
			}
			// 如果通道已经死掉，则设置isForce参数为true
			if (peerChannel.isActive()) {
				NIOUtil.closeChannel(peerChannel);
			} else {
				NIOUtil.closeChannel(peerChannel, true);
			}
		}

	}	

	

}
