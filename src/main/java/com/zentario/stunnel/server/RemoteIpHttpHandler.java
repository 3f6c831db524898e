/*
 * Answers an HTTP request with the caller's IP address. The address comes from request headers
 * through IpUtil, or else from the socket's remote address. When the request carries an identifier
 * header, that IP is also reported to the RemoteIpHandler.
 */
package com.zentario.stunnel.server;

import com.zentario.common.util.IpUtil;
import com.zentario.stunnel.http.HttpHandler;
import com.zentario.stunnel.http.HttpHelper;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;

import java.net.InetSocketAddress;

import org.apache.commons.lang.StringUtils;

public class RemoteIpHttpHandler implements HttpHandler {
	private RemoteIpHandler remoteIpHandler;
	
	public RemoteIpHttpHandler(RemoteIpHandler remoteIpHandler) {
		this.remoteIpHandler = remoteIpHandler;
	}

	@Override
	public void onHttp(ChannelHandlerContext ctx, HttpObject req) throws Exception {
		if(req instanceof HttpRequest) {
			HttpRequest request = (HttpRequest) req;
			String remoteIp = getRemoteIP(ctx, request);

			String identifier = request.headers().get("identifier");
			if(identifier != null && remoteIp != null) {
				this.remoteIpHandler.onRemoteIp(identifier, remoteIp);
			}
			
			// The reply is sent even without an identifier header, while non-request objects get
			// no reply at all.
			HttpHelper.sendOk(ctx, remoteIp);
		}
	}

	public static String getRemoteIP(ChannelHandlerContext ctx, HttpRequest request) {
		String ipAddress = IpUtil.getRemoteIP(name->request.headers().get(name), null);
		// An empty header result or the literal unknown, in any letter case, falls back to the
		// socket address, which the cast requires to be an InetSocketAddress.
		if(StringUtils.isEmpty(ipAddress) || "unknown".equalsIgnoreCase(ipAddress)) {
			InetSocketAddress socketAddress = (InetSocketAddress) ctx.channel().remoteAddress();
			ipAddress = IpUtil.getHostIp(socketAddress);
		}
		return ipAddress;
	}


}
