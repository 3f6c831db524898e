package com.zentario.stunnel.util;

import com.zentario.common.util.NIOUtil;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.multipart.Attribute;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;
import io.netty.util.ReferenceCountUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NettyUtil {

	/** Closes once what is pending has been written. */
	public static void closeChannel(Channel channel) {
		closeChannel(channel, false);
	}

	/** force (or an inactive channel) closes at once; otherwise once pending writes are written (NIOUtil). */
	public static void closeChannel(Channel channel, boolean force) {
		NIOUtil.closeChannel(channel, force);
	}

	public static void release(Object msg) {
		ReferenceCountUtil.release(msg);
	}

	/**
	 * Query parameters, plus the form fields of a POST body when the request is a full one. The
	 * first value of a repeated name wins.
	 */
	public static Map<String, String> parse(HttpRequest request) throws IOException {
		Map<String, String> map = new HashMap<>();
		for (Map.Entry<String, List<String>> e : new QueryStringDecoder(request.uri()).parameters().entrySet()) {
			if (!e.getValue().isEmpty())
				map.put(e.getKey(), e.getValue().get(0));
		}
		if (request instanceof FullHttpRequest && ((FullHttpRequest) request).content().isReadable()) {
			HttpPostRequestDecoder decoder = new HttpPostRequestDecoder(request);
			try {
				for (InterfaceHttpData data : decoder.getBodyHttpDatas()) {
					if (data instanceof Attribute)
						map.putIfAbsent(data.getName(), ((Attribute) data).getValue());
				}
			} catch (HttpPostRequestDecoder.ErrorDataDecoderException e) {
				throw new IOException(e);
			} finally {
				decoder.destroy();
			}
		}
		return map;
	}
}
