/*
 * Keeps a bounded, thread-safe list of channels with the newest first and evicts the oldest once
 * the bound is exceeded.
 */
package com.zentario.stunnel.server;

import io.netty.channel.Channel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FaultTolerantChannel {
	private CopyOnWriteArrayList<Channel> channels = new CopyOnWriteArrayList<>();
	private int maxChannels = 10;
	
	public FaultTolerantChannel() {
	
	}

	public FaultTolerantChannel(int maxChannels) {
		this.maxChannels = maxChannels;
	}

	public Channel addChannel(Channel channel) {
		if(!channels.contains(channel)) {
			// New channels go to index 0; with the default limit of 10, adding an eleventh
			// distinct channel returns the one now at index 10, the oldest, so the caller can
			// handle it, while a duplicate is ignored and yields null.
			this.channels.add(0, channel);
			if(channels.size() > this.maxChannels) {
				return channels.remove(channels.size() - 1);
			}
		}
		return null;
	}
	
	public boolean removeChannel(Channel channel) {
		return channels.remove(channel);
	}
	
	public List<Channel> getChannels() {
		// The live list is returned, so callers see later additions and removals.
		return channels;
	}

	public int getMaxChannels() {
		return maxChannels;
	}
	
}
