package com.zentario.common.util;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;

public class NIOUtil {

	private NIOUtil() {
	}

	/**
	 * Closes the channel after what is queued on it has been written.
	 */
	public static void closeChannel(Channel ch) {
		closeChannel(ch, false);
	}

	/**
	 * Closes the channel: at once when force is set or the channel is no longer active, else after
	 * what is queued on it has been written.
	 */
	public static void closeChannel(Channel ch, boolean force) {
		if (ch == null) {
			return;
		}
		if (force || !ch.isActive()) {
			ch.close();
		} else {
			ch.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
		}
	}
}
