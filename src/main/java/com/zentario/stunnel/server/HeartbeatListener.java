/*
 * Callback that receives the channel context and the packet when a heartbeat arrives.
 */
package com.zentario.stunnel.server;

import com.zentario.stunnel.packet.Packet;

import io.netty.channel.ChannelHandlerContext;

public abstract interface HeartbeatListener
{
  public abstract void onHeartbeat(ChannelHandlerContext ctx, Packet packet);
}
