/*
 * Builds the server-side Netty pipeline for each accepted channel, optionally starting with TLS.
 * When SOCKS is configured, MuxServerHandler peeks at the first byte of the first inbound buffer,
 * installs either the SOCKS handlers or the HTTP/WebSocket tunnel stack, and then removes itself.
 * Without SOCKS, the tunnel stack is installed directly. The tunnel stack splits on the request's
 * context path. A matching path gets WebSocket framing, packet decoding, authentication, an
 * optional heartbeat and registration handlers. Other paths get HTTP authentication, chunked file
 * writing and dispatch to the configured HTTP handlers.
 */
package com.zentario.stunnel.server;

import com.zentario.socksproxy.SocksConfig;
import com.zentario.socksproxy.SocksServerHandler;
import com.zentario.stunnel.auth.HMACService;
import com.zentario.stunnel.file.ChunkedFileWriteHandler;
import com.zentario.stunnel.handler.PacketCodec;
import com.zentario.stunnel.handler.PacketHeartbeatHandler;
import com.zentario.stunnel.handler.PacketListenerHandler;
import com.zentario.stunnel.handler.STunnelLastHandler;
import com.zentario.stunnel.http.HttpDispatchHandler;
import com.zentario.stunnel.util.NettyUtil;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.codec.socksx.SocksPortUnificationServerHandler;
import io.netty.handler.codec.socksx.SocksVersion;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class STunnelServerInitializer extends ChannelInitializer {
	private Logger log = LoggerFactory.getLogger(STunnelServerInitializer.class);

	private final SslContext sslCtx;
	private final ServerTunnelConfig config;
	private final HMACService hmacService;
	private final ClientListener clientListener;

	private final SocksConfig socksConfig;

	/**
	 * Upper bound in bytes for both the aggregated HTTP request and a single WebSocket frame: 97 *
	 * 1024 = 99328.
	 */
	public static final int maxFrameSize = 97 * 1024;

	public STunnelServerInitializer(ServerTunnelConfig config, SocksConfig socksConfig, SslContext sslCtx,
			HMACService hmacService, ClientListener clientListener) {
		this.sslCtx = sslCtx;
		this.config = config;
		this.socksConfig = socksConfig;
		this.hmacService = hmacService;
		this.clientListener = clientListener;
	}

	/**
	 * One-shot protocol sniffer, added only on channels where SOCKS is enabled; on the first
	 * buffer it replaces itself with the chosen stack.
	 */
	private class MuxServerHandler extends ChannelInboundHandlerAdapter {
		@Override
		public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
			ChannelPipeline pipeline = ctx.pipeline();

			if (msg instanceof ByteBuf) {
				ByteBuf in = (ByteBuf) msg;

				// The first byte is peeked with mark/reset, so the reader index is unchanged and
				// the next handler still sees the whole buffer.
				in.markReaderIndex();
				byte firstByte = in.readByte();
				in.resetReaderIndex();

				// A first byte that is not a SOCKS 4a or 5 version falls through to the
				// HTTP/tunnel branch.
				SocksVersion version = SocksVersion.valueOf(firstByte);
				if (SocksVersion.SOCKS4a == version || SocksVersion.SOCKS5 == version) {

					if (socksConfig == null) {
						log.error("socks server not enabled on channel {},reject client {} connection",
								ctx.channel().localAddress(), ctx.channel().remoteAddress());
						NettyUtil.closeChannel(ctx.channel(), true);
						return;
					}

					if (log.isDebugEnabled()) {
						log.debug("socks request from {}", ctx.channel().remoteAddress());
					}
					initSocksServer(pipeline);

				} else {

					log.info("http request from {}", ctx.channel().remoteAddress());
					initSTunnelServer(pipeline);
				}

				// Removing the sniffer before forwarding sends later buffers straight to the
				// handlers just added; this first buffer is passed on unchanged.
				pipeline.remove(this);
				ctx.fireChannelRead(msg);

			} else {
				// Non-buffer messages pass through untouched and leave the sniffer in place for
				// the next read.
				ctx.fireChannelRead(msg);
			}
		}
	}

	private void initSocksServer(ChannelPipeline pipeline) {
		pipeline.addLast(new SocksPortUnificationServerHandler(), new SocksServerHandler(socksConfig, config.getClientAuthFilter()));
	}

	private void initSTunnelServer(ChannelPipeline pipeline) {

		pipeline.addLast(new HttpServerCodec());

		pipeline.addLast(new ContextChannelInitializer(config.getContextPath()) {

			@Override
			protected void initChannelMatched(String contextPath, ChannelPipeline pipeline) {

				// Aggregation is placed before the WebSocket handler so the upgrade request
				// reaches it as one full message, capped at maxFrameSize.
				pipeline.addLast(new HttpObjectAggregator(maxFrameSize));
				
				// No subprotocols and no extensions; frames whose masking does not match what the
				// protocol expects are still accepted.
				pipeline.addLast(new WebSocketServerProtocolHandler(config.getContextPath(), null, false, maxFrameSize, true));
				
				// 通讯协议认证handler
				pipeline.addLast(new PacketCodec());
				// Placed after PacketCodec so it receives decoded Packet objects, and ahead of the
				// heartbeat, registration and listener handlers, which therefore only receive the
				// packets it forwards.
				pipeline.addLast(new ServerInternalHandler(hmacService, clientListener, config));
				
				// The heartbeat handler gets the client listener only when it also implements
				// HeartbeatListener; otherwise it gets null.
				HeartbeatListener listener=null;
				if (clientListener instanceof HeartbeatListener)
					listener=(HeartbeatListener) clientListener;

				if (config.isHeartbeat()) {
					// These limits are checked each time a matching channel is set up, not at
					// construction, so a bad config fails per connection; for example, a timeout
					// of 121 or an interval of 21 is rejected.
					if (config.getHeartbeatTimeout() > 120)
						throw new IllegalArgumentException(
								"too large heartbeat timeout : " + config.getHeartbeatTimeout() + " seconds");

					if (config.getHeartbeatInterval() > 20)
						throw new IllegalArgumentException(
								"too large heartbeat interval : " + config.getHeartbeatInterval() + " seconds");

					// Fires an all-idle event once heartbeatInterval seconds pass with neither
					// reads nor writes; the heartbeat handler after it reacts to that event.
					pipeline.addLast("stateIdle", new IdleStateHandler(0, 0, config.getHeartbeatInterval(), TimeUnit.SECONDS));
					pipeline.addLast("heartbeat", new PacketHeartbeatHandler(listener,config.getHeartbeatTimeout(), TimeUnit.SECONDS));
				}

				pipeline.addLast("registerHandler", new RegisterServerHandler(config));
				// 数据转发handler
				pipeline.addLast("PacketListenerHandler", new PacketListenerHandler());

			}

			@Override
			protected void initChannelUnMatched(String contextPath, ChannelPipeline pipeline) {
				// Non-tunnel paths are authenticated before file writing and dispatch, except
				// paths listed in ignoreAuthPaths.
				pipeline.addLast(
						"httpAuthenticator",
						new HttpAuthenticationHandler(hmacService, config.getIgnoreAuthPaths(), config.getClientAuthFilter())
						);

				pipeline.addLast("fileChunkWriter", new ChunkedFileWriteHandler());
				// http处理handler
				pipeline.addLast("httpHandler", new HttpDispatchHandler(config));
			}

			@Override
			protected void initChannelLast(ChannelPipeline pipeline) {
				pipeline.addLast("last", new STunnelLastHandler());
			}
		});
	}

	@Override
	protected void initChannel(Channel ch) throws Exception {
		ChannelPipeline pipeline = ch.pipeline();

		// TLS goes first so that every later handler, including the sniffer, works on decrypted
		// bytes.
		if (sslCtx != null)
			pipeline.addLast(sslCtx.newHandler(ch.alloc()));

		if (socksConfig != null) {
			pipeline.addLast(new MuxServerHandler());
		} else {
			initSTunnelServer(pipeline);
		}
	}
}
