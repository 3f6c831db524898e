package com.zentario.stunnel.client;

import com.zentario.stunnel.STunnelException;
import com.zentario.stunnel.auth.SimpleHMACServiceService;
import com.zentario.stunnel.file.FileUploader;
import com.zentario.stunnel.server.HttpAuthenticationHandler;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpChunkedInput;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringEncoder;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.stream.ChunkedFile;
import io.netty.handler.stream.ChunkedWriteHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Streams a file as the body of "POST path?name=FILE" to the client's current server, signed with
 * the HMAC headers when sign is set.
 */
public class DefaultFileUploader implements FileUploader {
	private final EventLoopGroup group;
	private final ClientTunnelConfig config;
	private final String path;
	private final boolean sign;

	public DefaultFileUploader(EventLoopGroup group, ClientTunnelConfig config, String path, boolean sign) {
		this.group = group;
		this.config = config;
		this.path = path;
		this.sign = sign;
	}

	@Override
	public String upload(File file) throws Exception {
		CompletableFuture<FullHttpResponse> result = new CompletableFuture<>();
		boolean ssl = config.isSsl();
		String host = config.getHost();
		int port = config.getPort();
		Bootstrap b = new Bootstrap().group(group).channel(NioSocketChannel.class)
				.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, config.getConnectTimeout())
				.handler(new ChannelInitializer<SocketChannel>() {
					@Override
					protected void initChannel(SocketChannel ch) throws Exception {
						if (ssl)
							ch.pipeline().addLast(SslContextBuilder.forClient().build().newHandler(ch.alloc(), host, port));
						ch.pipeline().addLast(new HttpClientCodec(), new HttpObjectAggregator(64 * 1024),
								new ChunkedWriteHandler(), new SimpleChannelInboundHandler<FullHttpResponse>() {
									@Override
									protected void channelRead0(ChannelHandlerContext ctx, FullHttpResponse msg) {
										result.complete(msg.retain());
									}

									@Override
									public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
										result.completeExceptionally(cause);
										ctx.close();
									}
								});
					}
				});
		Channel channel = b.connect(host, port).sync().channel();
		try {
			channel.closeFuture().addListener(f -> result.completeExceptionally(new STunnelException("connection closed")));
			QueryStringEncoder uri = new QueryStringEncoder(path);
			uri.addParam("name", file.getName());
			HttpRequest request = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, uri.toString());
			request.headers().set(HttpHeaderNames.HOST, host);
			HttpUtil.setContentLength(request, file.length());
			if (sign) {
				Map<String, String> headers = HttpAuthenticationHandler.generateAuthHeaders(
						config.getEndpointAddress().getIdentity(), new SimpleHMACServiceService());
				headers.forEach(request.headers()::set);
			}
			channel.write(request);
			channel.writeAndFlush(new HttpChunkedInput(new ChunkedFile(file)));
			FullHttpResponse response = result.get(config.getConnectTimeout() + 60000L, TimeUnit.MILLISECONDS);
			try {
				String text = response.content().toString(StandardCharsets.UTF_8);
				if (response.status().code() != 200)
					throw new STunnelException("upload of " + file + " failed: " + response.status());
				return text;
			} finally {
				response.release();
			}
		} finally {
			channel.close();
		}
	}
}
