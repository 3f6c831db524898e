package com.zentario.stunnel.http;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.nio.charset.StandardCharsets;

/** Plain-text replies; each one closes the connection once written. */
public class HttpHelper {

	public static void sendOk(ChannelHandlerContext ctx, String content) {
		send(ctx, HttpResponseStatus.OK, content == null ? "" : content);
	}

	public static void sendError(ChannelHandlerContext ctx, HttpResponseStatus status) {
		send(ctx, status, status.toString());
	}

	public static HttpResponseStatus newStatus(int code, String reason) {
		return new HttpResponseStatus(code, reason == null ? "" : reason);
	}

	private static void send(ChannelHandlerContext ctx, HttpResponseStatus status, String content) {
		FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status,
				Unpooled.copiedBuffer(content, StandardCharsets.UTF_8));
		response.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/plain; charset=UTF-8");
		response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
		response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.CLOSE);
		ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
	}
}
