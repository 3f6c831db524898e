/*
 * Gates HTTP traffic on one connection. Each request may first be checked by an optional
 * remote-address filter. It is then matched against path prefixes that skip authentication. Any
 * other request must carry hmac, timestamp and identifier headers that verify. After one request
 * verifies, the connection counts as authenticated for every later message. Messages that are
 * neither authenticated nor on a skipped path are released and answered with 403, and the rest are
 * forwarded unchanged. generateAuthHeaders builds the matching headers on the sending side.
 */
package com.zentario.stunnel.server;

import com.zentario.common.util.HMACUtil;
import com.zentario.common.util.Maps;
import com.zentario.stunnel.auth.ClientAuthFilter;
import com.zentario.stunnel.auth.HMACService;
import com.zentario.stunnel.http.HttpHelper;
import com.zentario.stunnel.util.NettyUtil;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpAuthenticationHandler extends SimpleChannelInboundHandler<HttpObject> {

	private static final Logger logger = LoggerFactory.getLogger(HttpAuthenticationHandler.class);
	private HMACService hmacService;
	/**
	 * These flags persist across messages on the connection; ignoredRequest is reset on each
	 * request and also decides the fate of that request's following body chunks.
	 */
	private boolean authenticated = false;
	private boolean ignoredRequest = false;
	private List<String> ignorePaths = new ArrayList<>();
	private ClientAuthFilter clientAuthFilter;

	public HttpAuthenticationHandler(HMACService hmacService, List<String> ignorePaths, ClientAuthFilter clientAuthFilter) {
		// Auto-release is off so forwarded messages keep their reference count; rejected ones are
		// released explicitly before the 403 is sent.
		super(false);
		this.hmacService = hmacService;
		this.ignorePaths = new ArrayList<>(ignorePaths);
		this.clientAuthFilter = clientAuthFilter;
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, HttpObject msg) throws Exception {
		boolean accepted = true;
		if(msg instanceof HttpRequest) {
			HttpRequest request = (HttpRequest)msg;
			
			SocketAddress remoteAddress = ctx.channel().remoteAddress();
			ignoredRequest = false;

			if(clientAuthFilter != null && !clientAuthFilter.accept(remoteAddress)) {
				accepted = false;
				logger.warn("not accepted remote request - {} from {}", request.uri(), remoteAddress);
			}
			
			if(accepted) {
				for(String ignorePath : ignorePaths) {
					if(matchesIgnorePath(request.uri(), ignorePath)) {
						ignoredRequest = true;
						break;
					}
				}
			}
			
			if(accepted) {
				if(!authenticated && !ignoredRequest) {
					String hmac = request.headers().get("hmac");
					if(hmac != null) {
						String timestamp = request.headers().get("timestamp");
						Map<String, Object> param = new HashMap<>();
						param.put("timestamp", timestamp);
						String identifier = request.headers().get("identifier");
						String expectedHmac = this.hmacService.generateHmac(identifier, param);
						// A request verifies only if the service returns an HMAC, the timestamp is
						// fresh, and the header's UTF-8 bytes equal the recomputed value in a
						// constant-time comparison.
						if(expectedHmac != null && HMACUtil.isFreshTimestamp(timestamp) && MessageDigest.isEqual(
								hmac.getBytes(StandardCharsets.UTF_8), expectedHmac.getBytes(StandardCharsets.UTF_8))) {
							authenticated = true;
						}
					}
				} else {
					if(logger.isTraceEnabled()) {
						logger.trace("Authenticated http request from {},{} - {}", remoteAddress, request.method(), request.uri());
					}
				}
			}
		}
		
		// Non-request messages such as body chunks reuse the flags left by the latest request, so
		// the content of an unauthenticated request is rejected too.
		if(!authenticated && !ignoredRequest) {
			NettyUtil.release(msg);
			HttpHelper.sendError(ctx, HttpResponseStatus.FORBIDDEN);
			return;
		}
		ctx.fireChannelRead(msg);
	}

	private static boolean matchesIgnorePath(String uri, String ignorePath) {
		// A prefix match alone is not enough: the decoded path is split on / and \ and any ..
		// segment disqualifies it, so /public/../admin does not skip authentication even when
		// /public is an ignored prefix.
		if(uri == null || !uri.startsWith(ignorePath)) {
			return false;
		}
		String path = new QueryStringDecoder(uri).path();
		for(String segment : path.split("[/\\\\]")) {
			if("..".equals(segment)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Signs the current millisecond timestamp for the identifier with the same single timestamp
	 * parameter that channelRead0 recomputes, so the produced headers pass its check while the
	 * timestamp is still fresh.
	 */
	public static Map<String, String> generateAuthHeaders(String identifier, HMACService hmacService) {
		Map<String, String> headers = new HashMap<>();
		String timestamp = String.valueOf(System.currentTimeMillis());
		headers.put("timestamp", timestamp);
		headers.put("identifier", identifier);
		String hmac = hmacService.generateHmac(identifier, Maps.build().of("timestamp", timestamp));
		headers.put("hmac", hmac);
		return headers;
	}
}
