package com.soldazo.socks.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Byte counts of the SOCKS5 server since start. Outbound is the side of the targets, inbound the
 * side of the clients; upload flows to the clients, download to the targets.
 */
public class GatewayTrafficCounter {
	private static final AtomicLong outboundUpload = new AtomicLong();
	private static final AtomicLong inboundUpload = new AtomicLong();
	private static final AtomicLong outboundDownload = new AtomicLong();

	public static void increaseOutboundUploadCount(long count) {
		outboundUpload.addAndGet(count);
	}

	public static void increaseInboundUploadCount(long count) {
		inboundUpload.addAndGet(count);
	}

	public static void increaseOutboundDownloadCount(long count) {
		outboundDownload.addAndGet(count);
	}
}
