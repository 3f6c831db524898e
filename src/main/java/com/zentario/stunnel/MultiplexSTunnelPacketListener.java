package com.zentario.stunnel;

import com.zentario.common.util.RequestResult;
import com.zentario.stunnel.bind.ChannelRequestContext;
import com.zentario.stunnel.bind.MutualServerRequestContext;
import com.zentario.stunnel.bind.RequestContext;
import com.zentario.stunnel.bind.RequestManager;
import com.zentario.stunnel.packet.Packet;
import com.zentario.stunnel.packet.PacketListener;
import com.zentario.stunnel.packet.PacketType;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Routes the packets of one side of the tunnel. Replies go to the callback waiting under their
 * request id; requests addressed here go to the RequestManager; packets for other endpoints are
 * passed on to the channel that leads to them.
 */
public class MultiplexSTunnelPacketListener implements PacketListener, Endpoint {
	private static final Logger log = LoggerFactory.getLogger(MultiplexSTunnelPacketListener.class);
	private final RequestManager requestManager;
	private final EndpointRouter router;
	private final Map<String, EndpointCallback> callbacks = new ConcurrentHashMap<>();

	public MultiplexSTunnelPacketListener(RequestManager requestManager, EndpointRouter router) {
		this.requestManager = requestManager;
		this.router = router;
	}

	@Override
	public void onSendingPacket(ChannelHandlerContext ctx, Packet packet, ChannelPromise promise) {
		ctx.write(packet, promise);
	}

	@Override
	public void onReciviedPacket(ChannelHandlerContext ctx, Packet packet) {
		EndpointAddress target = packet.getTarget();
		boolean local = target == null || router.accept(target);
		if (PacketType.RequestData.equals(packet.getPacketType())) {
			if (local) {
				handleRequest(ctx, packet);
				return;
			}
		} else if (packet.getRequestId() != null) {
			EndpointCallback callback = callbacks.remove(packet.getRequestId());
			if (callback != null) {
				callback.onReply(packet);
				return;
			}
		}
		Channel channel = local ? null : router.getChannel(target);
		if (channel != null && channel != ctx.channel() && channel.isActive()) {
			channel.writeAndFlush(packet);
		} else {
			log.warn("unhandled packet {}", packet);
		}
	}

	private void handleRequest(ChannelHandlerContext ctx, Packet packet) {
		EndpointAddress source = packet.getSource();
		// A request from a server is answered through the router, one from a client on its channel.
		RequestContext context = source != null && EndpointType.Server.equals(source.getType())
				? new MutualServerRequestContext(packet, source.getIdentity(), this)
				: new ChannelRequestContext(packet, ctx);
		if (requestManager == null || !requestManager.accept(context.path())) {
			log.warn("unsupported request {}", packet);
			context.reply(new RequestResult().fail("unsupported request :" + context.path()));
			return;
		}
		requestManager.handle(context);
	}

	@Override
	public void fire(EndpointAddress target, Packet packet, EndpointCallback callback) {
		if (!router.supportTarget(target.getType()))
			throw new STunnelException("unsupported target " + target);
		packet.setTarget(target);
		if (packet.getSource() == null)
			packet.setSource(router.getEndpointAddress());
		Channel channel = router.getChannel(target);
		if (channel == null || !channel.isActive())
			throw new STunnelException("no tunnel to " + target);
		String requestId = packet.getRequestId();
		if (callback != null)
			callbacks.put(requestId, callback);
		channel.writeAndFlush(packet).addListener(f -> {
			if (!f.isSuccess()) {
				callbacks.remove(requestId);
				log.error("send packet {} to {} failed", packet, target, f.cause());
			}
		});
	}

	@Override
	public void fire(EndpointAddress target, Packet packet) {
		fire(target, packet, (EndpointCallback) null);
	}

	/** On timeout the exception's cause is a TimeoutException. */
	@Override
	public Packet fire(EndpointAddress target, Packet packet, long timeoutMs) {
		CompletableFuture<Packet> reply = new CompletableFuture<>();
		fire(target, packet, reply::complete);
		try {
			return reply.get(timeoutMs, TimeUnit.MILLISECONDS);
		} catch (TimeoutException e) {
			callbacks.remove(packet.getRequestId());
			throw new STunnelException("no reply from " + target + " in " + timeoutMs + "ms to " + packet, e);
		} catch (Exception e) {
			callbacks.remove(packet.getRequestId());
			throw new STunnelException(e);
		}
	}
}
