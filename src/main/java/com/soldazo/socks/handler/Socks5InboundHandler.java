package com.soldazo.socks.handler;

import com.zentario.common.util.NIOUtil;
import com.soldazo.socks.Socks5Config;
import com.soldazo.socks.util.AddressType;
import com.soldazo.socks.util.GatewayTrafficCounter;
import com.soldazo.socks.util.Socks5ChannelAttrs;
import com.soldazo.socks.util.Socks5Phase;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.ReferenceCountUtil;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * socks5 服务端握手与转发
 * <p>
 * Gets one message per phase from Socks5PacketDecoder: the auth methods, the user/password login
 * (asked only when the config has a username), then the command. CONNECT links the client to an
 * outbound channel (Socks5OutboundHandler) and relays raw bytes. UDP ASSOCIATE keeps the TCP
 * connection: from then on it carries LEN-prefixed datagrams (UDPForwardPacketDecoder), which
 * UdpForwardServer sends from one datagram socket and whose answers it writes back.
 */
public class Socks5InboundHandler extends ChannelInboundHandlerAdapter {
	private static final Logger logger = LoggerFactory.getLogger(Socks5InboundHandler.class);
	private static final byte VERSION = 5;
	private final ExecutorService executor;
	private final EventLoopGroup workerEventLoop;
	private final Socks5Config config;
	private final UdpForwardServer udpForwardServer = new UdpForwardServer(this);
	private volatile DatagramSocket udpSocket;
	private volatile boolean udpMode = false;
	private Channel outboundChannel;
	private ChannelHandlerContext ctx;

	public Socks5InboundHandler(ExecutorService executor, EventLoopGroup workerEventLoop, Socks5Config config) {
		this.executor = executor;
		this.workerEventLoop = workerEventLoop;
		this.config = config;
	}

	@Override
	public void handlerAdded(ChannelHandlerContext ctx) {
		this.ctx = ctx;
	}

	public Channel getChannel() {
		return ctx == null ? null : ctx.channel();
	}

	/** Reading of the client side stops while the target side cannot take more. */
	public void setReadable(boolean readable) {
		if (ctx != null)
			ctx.channel().config().setAutoRead(readable);
	}

	public void updateSocks5UDPSocket(ChannelHandlerContext ctx, DatagramSocket socket) {
		this.udpSocket = socket;
	}

	private Socks5ChannelAttrs attrs(ChannelHandlerContext ctx) {
		ctx.channel().attr(Socks5PacketDecoder.getAttr()).setIfAbsent(new Socks5ChannelAttrs());
		return ctx.channel().attr(Socks5PacketDecoder.getAttr()).get();
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		ByteBuf in = (ByteBuf) msg;
		Socks5ChannelAttrs attrs = attrs(ctx);
		if (attrs.getPhase() == Socks5Phase.CONNECTION_ESTABLISHED && !udpMode) {
			if (outboundChannel != null && outboundChannel.isActive()) {
				GatewayTrafficCounter.increaseOutboundDownloadCount(in.readableBytes());
				outboundChannel.writeAndFlush(in);
				if (!outboundChannel.isWritable())
					setReadable(false);
			} else {
				ReferenceCountUtil.release(in);
			}
			return;
		}
		try {
			if (udpMode) {
				DatagramSocket socket = udpSocket;
				if (socket != null)
					udpForwardServer.forwardUdp(ctx, in, socket);
			} else if (attrs.getPhase() == Socks5Phase.AUTH_METHOD) {
				handleAuthMethod(ctx, in, attrs);
			} else if (attrs.getPhase() == Socks5Phase.AUTH_USERPASSWORD) {
				handleLogin(ctx, in, attrs);
			} else if (attrs.getPhase() == Socks5Phase.PROCESS_COMMAND) {
				handleCommand(ctx, in, attrs);
			}
		} finally {
			ReferenceCountUtil.release(in);
		}
	}

	private void handleAuthMethod(ChannelHandlerContext ctx, ByteBuf in, Socks5ChannelAttrs attrs) {
		if (in.readByte() != VERSION) {
			NIOUtil.closeChannel(ctx.channel(), true);
			return;
		}
		int count = in.readUnsignedByte();
		byte wanted = (byte) (config.getUsername() != null ? 2 : 0);
		for (int i = 0; i < count; i++) {
			if (in.readByte() == wanted) {
				attrs.setPhase(wanted == 2 ? Socks5Phase.AUTH_USERPASSWORD : Socks5Phase.PROCESS_COMMAND);
				ctx.writeAndFlush(Unpooled.wrappedBuffer(new byte[] { VERSION, wanted }));
				return;
			}
		}
		ctx.writeAndFlush(Unpooled.wrappedBuffer(new byte[] { VERSION, (byte) 0xFF })).addListener(ChannelFutureListener.CLOSE);
	}

	private void handleLogin(ChannelHandlerContext ctx, ByteBuf in, Socks5ChannelAttrs attrs) {
		in.skipBytes(1);
		String username = in.readCharSequence(in.readUnsignedByte(), StandardCharsets.UTF_8).toString();
		String password = in.readCharSequence(in.readUnsignedByte(), StandardCharsets.UTF_8).toString();
		if (username.equals(config.getUsername()) && password.equals(config.getPassword())) {
			attrs.setPhase(Socks5Phase.PROCESS_COMMAND);
			ctx.writeAndFlush(Unpooled.wrappedBuffer(new byte[] { 1, 0 }));
		} else {
			logger.warn("socks5 login of {} from {} refused", username, ctx.channel().remoteAddress());
			ctx.writeAndFlush(Unpooled.wrappedBuffer(new byte[] { 1, 1 })).addListener(ChannelFutureListener.CLOSE);
		}
	}

	private void handleCommand(ChannelHandlerContext ctx, ByteBuf in, Socks5ChannelAttrs attrs) throws Exception {
		in.skipBytes(1);
		byte command = in.readByte();
		in.skipBytes(1);
		AddressType type = AddressType.valueOf(in.readByte());
		String host;
		if (type == AddressType.DOMAIN) {
			host = in.readCharSequence(in.readUnsignedByte(), StandardCharsets.US_ASCII).toString();
		} else {
			byte[] address = new byte[type == AddressType.IP_V4 ? 4 : 16];
			in.readBytes(address);
			host = InetAddress.getByAddress(address).getHostAddress();
		}
		int port = in.readUnsignedShort();
		if (command == 1) {
			connect(ctx, host, port, attrs);
		} else if (command == 3) {
			DatagramSocket socket = new DatagramSocket();
			udpSocket = socket;
			udpMode = true;
			attrs.setPhase(Socks5Phase.CONNECTION_ESTABLISHED);
			ctx.pipeline().replace("Socks5PacketDecoder", "UDPForwardPacketDecoder", new UDPForwardPacketDecoder());
			executor.execute(() -> udpForwardServer.backwardUdp(socket, ctx));
			reply(ctx, 0, new InetSocketAddress(InetAddress.getByAddress(new byte[4]), socket.getLocalPort()));
		} else {
			// command not supported
			reply(ctx, 7, null).addListener(ChannelFutureListener.CLOSE);
		}
	}

	private void connect(ChannelHandlerContext ctx, String host, int port, Socks5ChannelAttrs attrs) {
		setReadable(false);
		new Bootstrap().group(workerEventLoop).channel(NioSocketChannel.class)
				.option(ChannelOption.TCP_NODELAY, true)
				.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, config.getConnectTimeout())
				.handler(new ChannelInitializer<SocketChannel>() {
					@Override
					protected void initChannel(SocketChannel ch) {
						ch.pipeline().addLast(new Socks5OutboundHandler());
					}
				}).connect(host, port).addListener((ChannelFutureListener) future -> {
					if (!future.isSuccess()) {
						logger.info("socks5 connect to {}:{} failed: {}", host, port, future.cause().toString());
						// connection refused
						reply(ctx, 5, null).addListener(ChannelFutureListener.CLOSE);
						return;
					}
					outboundChannel = future.channel();
					attrs.setPhase(Socks5Phase.CONNECTION_ESTABLISHED);
					reply(ctx, 0, (InetSocketAddress) outboundChannel.localAddress());
					outboundChannel.pipeline().get(Socks5OutboundHandler.class).setInboundHandler(this);
					setReadable(true);
				});
	}

	/** VER REP RSV ATYP BND.ADDR BND.PORT, IPv4 zeros when no address is given. */
	private ChannelFuture reply(ChannelHandlerContext ctx, int status, InetSocketAddress bound) {
		byte[] address = bound == null ? new byte[4] : bound.getAddress().getAddress();
		int port = bound == null ? 0 : bound.getPort();
		ByteBuf out = Unpooled.buffer(6 + address.length);
		out.writeByte(VERSION).writeByte(status).writeByte(0).writeByte(address.length == 4 ? 1 : 4)
				.writeBytes(address).writeShort(port);
		return ctx.writeAndFlush(out);
	}

	/** 客户端通道恢复可写时，恢复目标主机的读取 */
	@Override
	public void channelWritabilityChanged(ChannelHandlerContext ctx) throws Exception {
		Socks5OutboundHandler outbound = outboundChannel == null ? null : outboundChannel.pipeline().get(Socks5OutboundHandler.class);
		if (ctx.channel().isWritable() && outbound != null)
			outbound.setReadable(true);
		super.channelWritabilityChanged(ctx);
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		DatagramSocket socket = udpSocket;
		if (socket != null)
			socket.close();
		super.channelInactive(ctx);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		logger.debug("socks5 error on {}", ctx.channel(), cause);
		NIOUtil.closeChannel(ctx.channel(), true);
	}
}
