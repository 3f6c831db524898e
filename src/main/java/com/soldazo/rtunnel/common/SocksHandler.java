package com.soldazo.rtunnel.common;

import com.zentario.common.util.NIOUtil;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.socks.SocksAddressType;
import io.netty.handler.codec.socks.SocksAuthScheme;
import io.netty.handler.codec.socks.SocksCmdType;
import io.netty.handler.codec.socks.SocksProtocolVersion;
import io.netty.handler.logging.LoggingHandler;
import io.netty.util.Attribute;
import io.netty.util.AttributeKey;

import java.net.InetSocketAddress;

/**
 * SOCKS5 client handshake: a no-auth greeting, then CONNECT to an IPv4 target. On success it
 * removes itself and fires channelActive, so later handlers start only once the proxy link is up.
 */
public class SocksHandler extends SimpleChannelInboundHandler<ByteBuf> {

	/**
	 * Version, one method offered, no-auth.
	 */
	static final byte[] VERSION_AUTH = { SocksProtocolVersion.SOCKS5.byteValue(), 0x01,
			SocksAuthScheme.NO_AUTH.byteValue() };

	/**
	 * Version, CONNECT, reserved zero, IPv4 type. Four address bytes and a two-byte port follow.
	 */
	static final byte[] CON = { SocksProtocolVersion.SOCKS5.byteValue(), SocksCmdType.CONNECT.byteValue(), 0x00,
			SocksAddressType.IPv4.byteValue() };

	/**
	 * The method reply is version plus method, 2 bytes. The CONNECT reply is 4 header, 4 IPv4 and
	 * 2 port bytes, 10 in all.
	 */
	static  final int AUTH_REPLY_LENGTH = 2;

	static final int CON_REPLY_LENGTH = 10;

	private static final AttributeKey<SocksState> attr = AttributeKey.valueOf("ATTRS");

	private InetSocketAddress target;

	private volatile boolean ready = false;

	public SocksHandler(InetSocketAddress target) {
		this.target = target;
	}

	public static AttributeKey<SocksState> getAttr() {
		return attr;
	}

	/**
	 * {@code SocksHandler [proxyPort [targetHost [targetPort]]]}: connects to the target through the
	 * SOCKS5 proxy on this machine and logs the traffic until the connection closes.
	 */
	public static void main(String[] args) {
		int proxyPort = args.length > 0 ? Integer.parseInt(args[0]) : 1080;
		String targetHost = args.length > 1 ? args[1] : "www.baidu.com";
		int targetPort = args.length > 2 ? Integer.parseInt(args[2]) : 80;
		NioEventLoopGroup worker = new NioEventLoopGroup();
		try {
			Bootstrap test;
			test = new Bootstrap().group(worker);
			test.channel(NioSocketChannel.class);

			test.handler(new ChannelInitializer<Channel>() {
				@Override
				protected void initChannel(Channel ch) throws Exception {
					ch.pipeline().addLast(new LoggingHandler()).addLast(
							new SocksHandler(new InetSocketAddress(targetHost, targetPort)));

				}
			});
			ChannelFuture f = test.connect(new InetSocketAddress(proxyPort)).sync();
			f.channel().closeFuture().sync();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			worker.shutdownGracefully();
		}

	}

	@Override
	public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
		// State is set before passing the event on, so it exists before any read.
		ctx.channel().attr(attr).set(SocksState.INIT);
		super.channelRegistered(ctx);
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		// channelActive is not passed on here. It is fired after a successful CONNECT reply.
		ready = false;
		if (!ready) {
			ByteBuf initRequest = ctx.alloc().buffer();
			initRequest.writeBytes(VERSION_AUTH);
			ctx.writeAndFlush(initRequest);
		} else
			super.channelActive(ctx);
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, ByteBuf msg) throws Exception {
		Channel ch = ctx.channel();
		switch (getSocksState(ctx)) {
		case INIT:
			// A short reply returns without keeping its bytes. The message is released when
			// channelRead0 returns.
			if (msg.readableBytes() < AUTH_REPLY_LENGTH)
				return;
			// 发送connect请求
			ByteBuf connectRequest = ctx.alloc().buffer();
			connectRequest.writeBytes(CON);

			// CON declares IPv4, so the target address is expected to be 4 bytes.
			connectRequest.writeBytes(target.getAddress().getAddress());
			connectRequest.writeShort(target.getPort());
			ctx.writeAndFlush(connectRequest);
			setSocksState(ctx, SocksState.CON_SENT);
			break;
		case CON_SENT:
			if (msg.readableBytes() < CON_REPLY_LENGTH)
				return;
			// Byte 1 is the reply status. Any nonzero value means the proxy refused.
			byte status = msg.getByte(1);
			if (status != 0) {
				NIOUtil.closeChannel(ch, true);
				break;
			}
			// Removing the handler before firing channelActive lets later data reach the next
			// handlers directly.
			ctx.pipeline().remove(this);
			setSocksState(ctx, SocksState.CON_COMPLETED);
			ready = true;
			ctx.fireChannelActive();
			break;
		case CON_COMPLETED:
			ctx.fireChannelRead(msg);
			break;
		default:
			NIOUtil.closeChannel(ch, true);
			break;
		}

	}

	private void setSocksState(ChannelHandlerContext ctx, SocksState socksState) {
		Attribute<SocksState> attachment = ctx.channel().attr(attr);
		attachment.set(socksState);
	}

	private SocksState getSocksState(ChannelHandlerContext ctx) {
		Attribute<SocksState> attachment = ctx.channel().attr(attr);
		return attachment.get();
	}

	enum SocksState {
		INIT, CON_SENT, CON_COMPLETED
	}

}
