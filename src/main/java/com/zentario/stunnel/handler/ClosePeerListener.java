/*
 * Closes a stored peer channel when the future this listener is attached to completes, whatever
 * that future's outcome; a null peer makes the listener do nothing.
 */
package com.zentario.stunnel.handler;

import com.zentario.stunnel.util.NettyUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

public class ClosePeerListener implements ChannelFutureListener {

	private Channel peerChannel;
	
	public ClosePeerListener(Channel ch) {
		peerChannel = ch;
	}
	
	@Override
	public void operationComplete(ChannelFuture future) throws Exception {
		if( peerChannel == null ) return;
		if( peerChannel.isActive() ){
			NettyUtil.closeChannel(peerChannel);
		}else{
			NettyUtil.closeChannel(peerChannel, true);
		}
	}

}
