package com.zentario.stunnel.client;

import com.zentario.stunnel.Endpoint;
import com.zentario.stunnel.EndpointAddress;
import com.zentario.stunnel.EndpointCallback;
import com.zentario.stunnel.MultiplexSTunnelPacketListener;
import com.zentario.stunnel.STunnelException;
import com.zentario.stunnel.packet.Packet;

import java.util.concurrent.TimeoutException;

/**
 * The endpoint of a client: sends through the packet listener and tells the failure listener
 * when a reply does not come in time.
 */
public class TimeoutAwareEndpoint implements Endpoint {
	private final MultiplexSTunnelPacketListener packetListener;
	private final STunnelFailureEventListener failureListener;

	public TimeoutAwareEndpoint(MultiplexSTunnelPacketListener packetListener, STunnelFailureEventListener failureListener) {
		this.packetListener = packetListener;
		this.failureListener = failureListener;
	}

	private MultiplexSTunnelPacketListener listener() {
		if (packetListener == null)
			throw new STunnelException("no RequestManager, the tunnel cannot send");
		return packetListener;
	}

	@Override
	public void fire(EndpointAddress target, Packet packet, EndpointCallback callback) {
		listener().fire(target, packet, callback);
	}

	@Override
	public Packet fire(EndpointAddress target, Packet packet, long timeoutMs) {
		try {
			return listener().fire(target, packet, timeoutMs);
		} catch (STunnelException e) {
			if (e.getCause() instanceof TimeoutException && failureListener != null)
				failureListener.onSTunnelFailed(new STunnelTimeoutEvent(target, packet));
			throw e;
		}
	}

	@Override
	public void fire(EndpointAddress target, Packet packet) {
		listener().fire(target, packet);
	}
}
