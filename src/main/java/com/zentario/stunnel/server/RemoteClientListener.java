/*
 * Callbacks for a remote client connecting to or disconnecting from a client endpoint; the connect
 * callback returns a boolean to its caller.
 */
package com.zentario.stunnel.server;

import com.zentario.stunnel.EndpointAddress;

import io.netty.channel.Channel;

public abstract interface RemoteClientListener
{
  public abstract boolean onRemoteClientConnected(EndpointAddress clientAddress, EndpointAddress remoteAddress, Channel channel);

  public abstract void onRemoteClientDisconnected(EndpointAddress clientAddress, EndpointAddress remoteAddress, Channel channel);
}
