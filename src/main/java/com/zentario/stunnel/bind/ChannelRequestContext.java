/*
 * Request context for a packet received on a Netty channel: replies are written and flushed to
 * that channel, and the remote IP and connected address are read from it.
 */
package com.zentario.stunnel.bind;

import com.zentario.common.util.IpUtil;
import com.zentario.stunnel.EndpointAddress;
import com.zentario.stunnel.packet.Packet;
import com.zentario.stunnel.util.Constants;

import io.netty.channel.ChannelHandlerContext;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

public class ChannelRequestContext extends AbstractRequestContext implements RequestContext {
    private ChannelHandlerContext ctx = null;

    public ChannelRequestContext(Packet requestPacket, ChannelHandlerContext ctx) {
        super(requestPacket);
        this.ctx = ctx;
    }

    @Override
    public String remoteIp() {
        SocketAddress socketAddress = ctx.channel().remoteAddress();
        // An InetSocketAddress yields its host IP; any other address type falls back to its
        // toString form.
        if (socketAddress instanceof InetSocketAddress) {
            return IpUtil.getHostIp((InetSocketAddress) socketAddress);
        }
        return socketAddress.toString();
    }

    @Override
    public EndpointAddress connectedAddress() {
        // Null when the SOURCE_ADDRESS attribute was never set on this channel.
        return ctx.channel().attr(Constants.SOURCE_ADDRESS).get();
    }

    @Override
    protected void doSend(Packet packet) {
        ctx.writeAndFlush(packet);
    }
}
