package com.zentario.stunnel.client;

import com.zentario.stunnel.EndpointAddress;
import com.zentario.stunnel.TunnelType;
import com.zentario.stunnel.auth.HMACService;
import com.zentario.stunnel.handler.PacketCodec;
import com.zentario.stunnel.handler.PacketHeartbeatHandler;
import com.zentario.stunnel.handler.PacketListenerHandler;
import com.zentario.stunnel.packet.Packet;
import com.zentario.stunnel.packet.PacketType;
import com.zentario.stunnel.server.STunnelServerInitializer;
import com.zentario.stunnel.util.Constants;
import com.zentario.stunnel.util.NettyUtil;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketClientProtocolHandler;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.timeout.IdleStateHandler;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client pipeline: WebSocket to contextPath, JSON packets, then Auth signed with the HMAC service
 * as soon as the handshake is done. A passed Auth reports the tunnel as established to the
 * config's connection listener; a refused one closes the channel.
 */
public class STunnelClientInitializer extends ChannelInitializer<SocketChannel> {
	private static final Logger log = LoggerFactory.getLogger(STunnelClientInitializer.class);
	private final ClientTunnelConfig config;
	private final SslContext sslCtx;
	private final HMACService hmacService;

	public STunnelClientInitializer(ClientTunnelConfig config, SslContext sslCtx, HMACService hmacService) {
		this.config = config;
		this.sslCtx = sslCtx;
		this.hmacService = hmacService;
	}

	@Override
	protected void initChannel(SocketChannel ch) throws Exception {
		ch.attr(Constants.KEY_TUNNEL_TYPE).set(TunnelType.Websocket);
		ChannelPipeline pipeline = ch.pipeline();
		if (sslCtx != null)
			pipeline.addLast(sslCtx.newHandler(ch.alloc(), config.getHost(), config.getPort()));
		String path = config.getContextPath() == null ? "/" : config.getContextPath();
		URI uri = new URI((sslCtx != null ? "wss" : "ws") + "://" + config.getHost() + ":" + config.getPort() + path);
		pipeline.addLast(new HttpClientCodec());
		pipeline.addLast(new HttpObjectAggregator(STunnelServerInitializer.maxFrameSize));
		pipeline.addLast(new WebSocketClientProtocolHandler(WebSocketClientHandshakerFactory.newHandshaker(uri,
				WebSocketVersion.V13, null, false, new DefaultHttpHeaders(), STunnelServerInitializer.maxFrameSize)));
		pipeline.addLast(new PacketCodec());
		pipeline.addLast(new ClientAuthHandler());
		if (config.isHeartbeat()) {
			pipeline.addLast("stateIdle", new IdleStateHandler(0, 0, config.getHeartbeatInterval(), TimeUnit.SECONDS));
			pipeline.addLast("heartbeat", new PacketHeartbeatHandler(config.getHeartbeatTimeout(), TimeUnit.SECONDS));
		}
		pipeline.addLast(PacketListenerHandler.name, new PacketListenerHandler());
	}

	private class ClientAuthHandler extends ChannelInboundHandlerAdapter {
		@Override
		public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
			if (evt == WebSocketClientProtocolHandler.ClientHandshakeStateEvent.HANDSHAKE_COMPLETE) {
				EndpointAddress source = config.getEndpointAddress();
				Map<String, Object> params = new HashMap<>();
				params.put("timestamp", String.valueOf(System.currentTimeMillis()));
				String hmac = hmacService.generateHmac(source == null ? null : source.getIdentity(), params);
				params.put("hmac", hmac);
				ctx.writeAndFlush(new Packet(PacketType.Auth, source, EndpointAddress.SERVER, params));
			}
			super.userEventTriggered(ctx, evt);
		}

		@Override
		public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
			if (!(msg instanceof Packet) || !PacketType.AuthResponse.equals(((Packet) msg).getPacketType())) {
				ctx.fireChannelRead(msg);
				return;
			}
			Packet reply = (Packet) msg;
			ClientConnectionListener listener = config.getClientConnectionListener();
			boolean exit = "true".equals(String.valueOf(reply.getPacket().get("exit")));
			if (listener != null)
				listener.dispatchAuthEvent(new ClientAuthResultEvent(reply.isSuccess(), reply.getMsg(), exit));
			if (reply.isSuccess()) {
				ctx.channel().attr(Constants.AuthenticatedKey).set(true);
				if (listener != null)
					listener.dispatchConnectionEvent(new ClientConnectionEvent(ctx.channel(), true, reply.getSource()));
			} else {
				log.error("authentication to {} refused: {}", ctx.channel().remoteAddress(), reply.getMsg());
				NettyUtil.closeChannel(ctx.channel(), true);
			}
		}
	}
}
