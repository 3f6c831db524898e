/*
 * Callback pair that reports a client endpoint and its Netty channel when that client connects or
 * disconnects.
 */
package com.zentario.stunnel.server;

import com.zentario.stunnel.EndpointAddress;

import io.netty.channel.Channel;

public abstract interface ClientListener
{
  public abstract void onClientDisconnected(EndpointAddress address, Channel channel);

  public abstract void onClientConnected(EndpointAddress address, Channel channel);
}
