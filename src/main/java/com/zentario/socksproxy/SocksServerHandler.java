package com.zentario.socksproxy;

import com.zentario.stunnel.auth.ClientAuthFilter;
import com.zentario.stunnel.handler.ClosePeerListener;
import com.zentario.stunnel.util.NettyUtil;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOption;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.socksx.SocksMessage;
import io.netty.handler.codec.socksx.v4.DefaultSocks4CommandResponse;
import io.netty.handler.codec.socksx.v4.Socks4CommandRequest;
import io.netty.handler.codec.socksx.v4.Socks4CommandStatus;
import io.netty.handler.codec.socksx.v4.Socks4CommandType;
import io.netty.handler.codec.socksx.v5.DefaultSocks5CommandResponse;
import io.netty.handler.codec.socksx.v5.DefaultSocks5InitialResponse;
import io.netty.handler.codec.socksx.v5.DefaultSocks5PasswordAuthResponse;
import io.netty.handler.codec.socksx.v5.Socks5AddressType;
import io.netty.handler.codec.socksx.v5.Socks5AuthMethod;
import io.netty.handler.codec.socksx.v5.Socks5CommandRequest;
import io.netty.handler.codec.socksx.v5.Socks5CommandRequestDecoder;
import io.netty.handler.codec.socksx.v5.Socks5CommandStatus;
import io.netty.handler.codec.socksx.v5.Socks5CommandType;
import io.netty.handler.codec.socksx.v5.Socks5InitialRequest;
import io.netty.handler.codec.socksx.v5.Socks5PasswordAuthRequest;
import io.netty.handler.codec.socksx.v5.Socks5PasswordAuthRequestDecoder;
import io.netty.handler.codec.socksx.v5.Socks5PasswordAuthStatus;

import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves SOCKS4a and SOCKS5 CONNECT after netty's SocksPortUnificationServerHandler has picked the
 * version: checks the client filter and the login, connects to the target and then relays bytes
 * both ways until either side closes.
 */
public class SocksServerHandler extends SimpleChannelInboundHandler<SocksMessage> {
	private static final Logger log = LoggerFactory.getLogger(SocksServerHandler.class);
	private final SocksConfig config;
	private final ClientAuthFilter clientAuthFilter;

	public SocksServerHandler(SocksConfig config, ClientAuthFilter clientAuthFilter) {
		this.config = config;
		this.clientAuthFilter = clientAuthFilter;
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, SocksMessage msg) {
		if (clientAuthFilter != null && !clientAuthFilter.accept(ctx.channel().remoteAddress())) {
			log.warn("socks client {} not accepted", ctx.channel().remoteAddress());
			NettyUtil.closeChannel(ctx.channel(), true);
			return;
		}
		SocksConfig.Authentication auth = config.getAuthentication();
		if (msg instanceof Socks4CommandRequest) {
			Socks4CommandRequest request = (Socks4CommandRequest) msg;
			if (auth != null || !Socks4CommandType.CONNECT.equals(request.type())) {
				ctx.writeAndFlush(new DefaultSocks4CommandResponse(Socks4CommandStatus.REJECTED_OR_FAILED))
						.addListener(ChannelFutureListener.CLOSE);
				return;
			}
			connect(ctx, request.dstAddr(), request.dstPort(),
					ok -> new DefaultSocks4CommandResponse(ok != null ? Socks4CommandStatus.SUCCESS : Socks4CommandStatus.REJECTED_OR_FAILED));
		} else if (msg instanceof Socks5InitialRequest) {
			Socks5AuthMethod method = auth == null ? Socks5AuthMethod.NO_AUTH : Socks5AuthMethod.PASSWORD;
			if (!((Socks5InitialRequest) msg).authMethods().contains(method)) {
				ctx.writeAndFlush(new DefaultSocks5InitialResponse(Socks5AuthMethod.UNACCEPTED))
						.addListener(ChannelFutureListener.CLOSE);
				return;
			}
			ctx.pipeline().addBefore(ctx.name(), null,
					auth == null ? new Socks5CommandRequestDecoder() : new Socks5PasswordAuthRequestDecoder());
			ctx.writeAndFlush(new DefaultSocks5InitialResponse(method));
		} else if (msg instanceof Socks5PasswordAuthRequest) {
			Socks5PasswordAuthRequest request = (Socks5PasswordAuthRequest) msg;
			if (auth == null || !auth.authenticate(request.username(), request.password())) {
				log.warn("socks login of {} from {} refused", request.username(), ctx.channel().remoteAddress());
				ctx.writeAndFlush(new DefaultSocks5PasswordAuthResponse(Socks5PasswordAuthStatus.FAILURE))
						.addListener(ChannelFutureListener.CLOSE);
				return;
			}
			ctx.pipeline().addBefore(ctx.name(), null, new Socks5CommandRequestDecoder());
			ctx.writeAndFlush(new DefaultSocks5PasswordAuthResponse(Socks5PasswordAuthStatus.SUCCESS));
		} else if (msg instanceof Socks5CommandRequest) {
			Socks5CommandRequest request = (Socks5CommandRequest) msg;
			if (!Socks5CommandType.CONNECT.equals(request.type())) {
				ctx.writeAndFlush(new DefaultSocks5CommandResponse(Socks5CommandStatus.COMMAND_UNSUPPORTED, Socks5AddressType.IPv4))
						.addListener(ChannelFutureListener.CLOSE);
				return;
			}
			connect(ctx, request.dstAddr(), request.dstPort(), bound -> bound == null
					? new DefaultSocks5CommandResponse(Socks5CommandStatus.FAILURE, Socks5AddressType.IPv4)
					: new DefaultSocks5CommandResponse(Socks5CommandStatus.SUCCESS,
							bound.getAddress() instanceof Inet4Address ? Socks5AddressType.IPv4 : Socks5AddressType.IPv6,
							bound.getAddress().getHostAddress(), bound.getPort()));
		} else {
			NettyUtil.closeChannel(ctx.channel(), true);
		}
	}

	/** reply gets the outbound local address, or null when the target cannot be reached. */
	private void connect(ChannelHandlerContext ctx, String host, int port, Function<InetSocketAddress, Object> reply) {
		Channel inbound = ctx.channel();
		inbound.config().setAutoRead(false);
		new Bootstrap().group(inbound.eventLoop()).channel(NioSocketChannel.class)
				.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10000).handler(new ChannelInboundHandlerAdapter())
				.connect(host, port).addListener((ChannelFutureListener) future -> {
					if (!future.isSuccess()) {
						log.warn("socks connect to {}:{} failed: {}", host, port, future.cause().toString());
						inbound.writeAndFlush(reply.apply(null)).addListener(ChannelFutureListener.CLOSE);
						return;
					}
					Channel outbound = future.channel();
					inbound.writeAndFlush(reply.apply((InetSocketAddress) outbound.localAddress())).addListener(f -> {
						if (!f.isSuccess()) {
							outbound.close();
							return;
						}
						ctx.pipeline().remove(SocksServerHandler.this);
						inbound.pipeline().addLast(new Relay(outbound));
						outbound.pipeline().addLast(new Relay(inbound));
						inbound.closeFuture().addListener(new ClosePeerListener(outbound));
						outbound.closeFuture().addListener(new ClosePeerListener(inbound));
						inbound.config().setAutoRead(true);
					});
				});
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		log.warn("socks error on {}: {}", ctx.channel(), cause.toString());
		NettyUtil.closeChannel(ctx.channel(), true);
	}

	/** Copies what one side reads to the other. */
	private static class Relay extends ChannelInboundHandlerAdapter {
		private final Channel peer;

		Relay(Channel peer) {
			this.peer = peer;
		}

		@Override
		public void channelRead(ChannelHandlerContext ctx, Object msg) {
			if (peer.isActive())
				peer.writeAndFlush(msg);
			else
				NettyUtil.release(msg);
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
			NettyUtil.closeChannel(ctx.channel(), true);
		}
	}
}
