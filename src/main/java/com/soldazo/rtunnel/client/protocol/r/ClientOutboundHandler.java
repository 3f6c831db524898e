package com.soldazo.rtunnel.client.protocol.r;

import com.zentario.common.util.NIOUtil;
import com.soldazo.rtunnel.buffer.Packet;
import com.soldazo.rtunnel.handler.CommonHandler;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.SocketChannel;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.concurrent.Future;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Relays packets from this channel to the inbound channel. Reading stays off until both the
 * inbound handler and the data tunnel are ready, and is then paced by how many bytes are still
 * waiting to be written.
 */
public class ClientOutboundHandler extends CommonHandler {
	private static Logger logger = LoggerFactory.getLogger(ClientOutboundHandler.class);
	private Channel inboundChannel;
	private volatile boolean isDataTunnelReady = false;
	private volatile boolean inboundChannelReady = false;

	private CommonHandler inboundHandler;

	private volatile AtomicLong writingBytesCount = new AtomicLong(0);

	@Override
	public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
		super.channelRegistered(ctx);
		// With auto-read off, reads happen only through the explicit read() in
		// channelReadComplete. setReadable(false) keeps them off until changeReadableState sees
		// both sides ready.
		getChannel().config().setAutoRead(false);
		setReadable(false);
	}

	@Override
	public void channelRead0(ChannelHandlerContext ctx, Packet msg) throws Exception {
		// Packets that arrive before setInboundHandler, or after the peer closed, are released
		// here because nothing else would free them.
		if (inboundChannel == null || !inboundChannel.isActive()) {
			ReferenceCountUtil.release(msg);
			return;
		}
		// Only bytes beyond Packet.HEAD_SIZE are counted. The listener subtracts the same count,
		// so the total drops back to zero once every write succeeds.
		final int count = msg.getIndex() - Packet.HEAD_SIZE;
		long pendingBytes = writingBytesCount.addAndGet(count);
		// stop reading while too many bytes are still waiting to be written
		if (readable && pendingBytes > 8192L) {
			setReadable(false);
		}
		inboundChannel.writeAndFlush(msg).addListener((Future<? super Void> future) -> {
			if (future.isSuccess()) {
				// Reading pauses above 8192 pending bytes and resumes only below 1024 with a
				// writable peer, so it does not toggle on every packet. A failed write never
				// subtracts, so its bytes stay in the total.
				long pendingBytesAfter = writingBytesCount.addAndGet(-count);
				if (!readable && pendingBytesAfter < 1024L) {
					if (inboundChannel != null && inboundChannel.isWritable()) {
						setReadable(true);
					}

				}
			}
		});
	}

	@Override
	public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
		// Pausing before the next read() keeps a backlog from piling up behind a peer that cannot
		// take more.
		if (inboundChannel != null && !inboundChannel.isWritable()) {
			setReadable(false);
		}
		if (readable) {
			if (ctx.channel().isActive()) {
				ctx.channel().read();
			}
		}

	}

	@Override
	public void channelWritabilityChanged(ChannelHandlerContext ctx) throws Exception {
		// Once this channel drains, the handler that feeds it may read again.
		if (ctx.channel().isWritable() && inboundHandler != null && inboundChannel != null) {
			inboundHandler.setReadable(true);
		}
	}

	/**
	 * The close listeners are attached before the ready flag is set, so reading never starts on a
	 * pair that could not close together. The data tunnel's close closes this channel; this
	 * channel's close shuts the tunnel's output once its pending writes are written, and the tunnel
	 * closes when the server, having read them, closes its end. Closed at once, the tunnel would be
	 * reset by a heartbeat the server sends while it holds back its reading, and the data still
	 * queued in it lost.
	 */
	public void setInboundHandler(CommonHandler inboundHandler) {
		this.inboundHandler = inboundHandler;
		inboundChannel = inboundHandler.getChannel();
		Channel self = getChannel();
		inboundChannel.closeFuture().addListener((ChannelFutureListener) f -> NIOUtil.closeChannel(self));
		self.closeFuture().addListener((ChannelFutureListener) f -> inboundChannel.writeAndFlush(Unpooled.EMPTY_BUFFER)
				.addListener((ChannelFutureListener) w -> ((SocketChannel) inboundChannel).shutdownOutput()));
		inboundChannelReady = true;
		changeReadableState();
	}

	@Override
	protected Logger log() {
		return logger;
	}

	private void changeReadableState() {
		// Both flags must be true. Whichever setter runs last starts reading.
		if (inboundChannelReady && isDataTunnelReady) {
			setReadable(true);
		}
	}

	public void setDataTunnelReady(boolean isDataTunnelReady) {
		this.isDataTunnelReady = isDataTunnelReady;
		changeReadableState();
	}
}
