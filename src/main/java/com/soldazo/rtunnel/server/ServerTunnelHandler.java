package com.soldazo.rtunnel.server;

import com.zentario.common.util.NIOUtil;
import com.soldazo.cloudsoft.agent.AgentProperties;
import com.soldazo.rtunnel.buffer.Packet;
import com.soldazo.rtunnel.common.BootstrapFactory;
import com.soldazo.rtunnel.common.TunnelMode;
import com.soldazo.rtunnel.handler.CommonHandler;
import com.soldazo.rtunnel.handler.DataPacketCodec;
import com.soldazo.rtunnel.server.protocol.l.ServerOutboundHandler;
import com.soldazo.rtunnel.server.protocol.l.ServerPipeConfig;
import com.soldazo.rtunnel.server.protocol.l.TargetServerInfo;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.util.ReferenceCountUtil;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server end of one tunnel connection. The first packet says what the connection is:
 * 10 (mode hello) makes it a control tunnel, answered by 11; its request 2 is answered by 3 with
 * a forward port the server listens on (R mode), or with the id of the target the client named
 * (L mode). 5 (forward info) joins a data tunnel to the forward port connection announced by 4
 * (R mode); 4 (target id and client id) makes the server connect the target and answer 5 (L mode).
 * A joined data tunnel relays packets both ways.
 */
public class ServerTunnelHandler extends CommonHandler {

    private static Logger logger = LoggerFactory.getLogger(ServerTunnelHandler.class);

    private static final long connectTimeout = AgentProperties.getInstance().getAsInteger("connectTimeout", 2000);

    private final RTunnelServer server;

    /** set once the mode hello is accepted */
    private TunnelMode mode;

    private CommonHandler outboundHandler;
    private Channel outboundChannel;

    /** R mode: connections accepted on this control tunnel's forward port */
    private ChannelGroup forwardSockets;
    private final AtomicInteger clientIds = new AtomicInteger(0);

    public ServerTunnelHandler(RTunnelServer server) {
        this.server = server;
    }

    @Override
    public void channelRead0(ChannelHandlerContext ctx, Packet msg) throws Exception {
        if (outboundHandler != null) {
            if (outboundChannel.isActive()) {
                outboundChannel.writeAndFlush(msg);
            } else {
                ReferenceCountUtil.release(msg);
            }
        } else if (msg.isProtocol(10) && mode == null) {
            onModeHello(ctx, msg);
        } else if (msg.isProtocol(2) && mode == TunnelMode.R_MODE && forwardSockets == null) {
            onRTunnelRequest(ctx, msg);
        } else if (msg.isProtocol(2) && mode == TunnelMode.L_MODE) {
            onLTunnelRequest(ctx, msg);
        } else if (msg.isProtocol(5) && mode == null) {
            int forwardInfo = msg.extractInt();
            ServerOutboundHandler h = server.removePendingSocket(forwardInfo);
            if (h == null) {
                logger.warn("no connection waits for forward info {}", forwardInfo);
                NIOUtil.closeChannel(ctx.channel(), true);
            } else {
                join(h);
            }
        } else if (msg.isProtocol(4) && mode == null) {
            onLDataTunnel(ctx, msg.extractInt());
        } else {
            logger.error("wrong protocol packet {} on {}", msg, ctx.channel());
            NIOUtil.closeChannel(ctx.channel(), true);
        }
    }

    private void onModeHello(ChannelHandlerContext ctx, Packet msg) {
        byte[] b = new byte[1];
        msg.extractBytes(b);
        int version = msg.extractInt();
        msg.extractBytes(b);
        Packet reply = new Packet(1);
        reply.clear();
        reply.setProtocol(11);
        if (b[0] >= 0 && b[0] < TunnelMode.values().length) {
            mode = TunnelMode.values()[b[0]];
            reply.feedBytes(new byte[] { 0 });
            logger.info("control tunnel {} in {}, client version {}", ctx.channel(), mode, version);
        } else {
            reply.feedBytes(new byte[] { 1 });
        }
        ctx.writeAndFlush(reply);
    }

    /**
     * Listens on the requested port (an int in the request of old clients, any free port when 0 or
     * absent) and announces each connection on it with 4 [port << 16 | client id].
     */
    private void onRTunnelRequest(ChannelHandlerContext ctx, Packet msg) {
        int requestedPort = msg.getDataLen() >= 4 ? msg.extractInt() : 0;
        Channel control = ctx.channel();
        forwardSockets = new DefaultChannelGroup(control.eventLoop());
        server.serverBootstrap().childHandler(new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel ch) throws Exception {
                int clientId = clientIds.incrementAndGet() & 0xFFFF;
                int forwardInfo = ch.localAddress().getPort() << 16 | clientId;
                ServerPipeConfig pConfig = new ServerPipeConfig(server.getConfig());
                pConfig.setForwardClientId(clientId);
                ServerOutboundHandler h = new ServerOutboundHandler(pConfig);
                ch.pipeline().addLast(new DataPacketCodec(), h);
                forwardSockets.add(ch);
                server.addPendingSocket(forwardInfo, h);
                ch.closeFuture().addListener((ChannelFutureListener) f -> server.removePendingSocket(forwardInfo));
                // the client has twice the connect timeout to join a data tunnel
                ch.eventLoop().schedule(() -> {
                    if (server.removePendingSocket(forwardInfo) != null) {
                        NIOUtil.closeChannel(ch, true);
                    }
                }, connectTimeout * 2, TimeUnit.MILLISECONDS);
                Packet p = new Packet(4);
                Packet.setControlPacket(p, 4, forwardInfo);
                control.writeAndFlush(p);
            }
        }).bind(server.forwardAddress(requestedPort)).addListener((ChannelFutureListener) f -> {
            Packet reply = new Packet(5);
            reply.clear();
            reply.setProtocol(3);
            if (f.isSuccess()) {
                forwardSockets.add(f.channel());
                int port = ((InetSocketAddress) f.channel().localAddress()).getPort();
                reply.feedBytes(new byte[] { 0 });
                reply.feedInt(port);
                logger.info("forward port {} opened for {}", port, control);
                control.closeFuture().addListener((ChannelFutureListener) cf -> forwardSockets.close());
            } else {
                logger.error("can't listen on forward port {}", requestedPort, f.cause());
                reply.feedBytes(new byte[] { 1 });
            }
            control.writeAndFlush(reply);
        });
    }

    /**
     * Records the target the client named (address bytes, then the port) and answers 3 [its id].
     */
    private void onLTunnelRequest(ChannelHandlerContext ctx, Packet msg) throws Exception {
        byte[] addr = new byte[msg.getDataLen() - 4];
        msg.extractBytes(addr);
        TargetServerInfo target = new TargetServerInfo(InetAddress.getByAddress(addr), msg.extractInt());
        int id = server.addTargetServer(target);
        ctx.channel().closeFuture().addListener((ChannelFutureListener) f -> {
            server.removeTargetServer(id);
            target.cleanup();
        });
        logger.info("target server {} is {}:{}", id, target.getlAddr(), target.getlPort());
        Packet reply = new Packet(4);
        Packet.setControlPacket(reply, 3, id);
        ctx.writeAndFlush(reply);
    }

    /**
     * Connects the target for an L mode data tunnel; once connected, joins the two and answers 5.
     */
    private void onLDataTunnel(ChannelHandlerContext ctx, int bindInfo) {
        Channel tunnel = ctx.channel();
        int targetServerId = bindInfo >>> 16;
        int forwardClientId = bindInfo & 0xFFFF;
        TargetServerInfo target = server.getTargetServer(targetServerId);
        if (target == null) {
            logger.warn("unknown target server {}", targetServerId);
            NIOUtil.closeChannel(tunnel, true);
            return;
        }
        tunnel.config().setAutoRead(false);
        ServerPipeConfig pConfig = new ServerPipeConfig(server.getConfig());
        pConfig.setTargetServerId(targetServerId);
        pConfig.setForwardClientId(forwardClientId);
        pConfig.setTcpHost(target.getlAddr());
        pConfig.setTcpPort(target.getlPort());
        ServerOutboundHandler h = new ServerOutboundHandler(pConfig);
        BootstrapFactory.client().group(tunnel.eventLoop()).handler(new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel ch) throws Exception {
                ch.pipeline().addLast(new DataPacketCodec(), h);
            }
        }).connect(pConfig.getTcpHost(), pConfig.getTcpPort()).addListener((ChannelFutureListener) f -> {
            if (!f.isSuccess() || !tunnel.isActive()) {
                logger.error("can't connect target {}:{}", pConfig.getTcpHost(), pConfig.getTcpPort(), f.cause());
                NIOUtil.closeChannel(tunnel, true);
                NIOUtil.closeChannel(f.channel(), true);
                return;
            }
            target.getSChannels().put(forwardClientId, tunnel);
            tunnel.closeFuture().addListener((ChannelFutureListener) cf -> target.getSChannels().remove(forwardClientId, tunnel));
            join(h);
            Packet p = new Packet(4);
            Packet.setControlPacket(p, 5, bindInfo);
            tunnel.writeAndFlush(p);
        });
    }

    /**
     * Joins this data tunnel with the connection of h; both read from then on.
     */
    private void join(ServerOutboundHandler h) {
        getChannel().config().setAutoRead(false);
        outboundHandler = h;
        outboundChannel = h.getChannel();
        h.setInboundHandler(this);
        setReadable(true);
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        if (outboundChannel == null) {
            return;
        }
        if (!outboundChannel.isWritable()) {
            setReadable(false);
        }
        if (readable && ctx.channel().isActive()) {
            ctx.channel().read();
        }
    }

    @Override
    public void channelWritabilityChanged(ChannelHandlerContext ctx) throws Exception {
        if (ctx.channel().isWritable() && outboundHandler != null) {
            outboundHandler.setReadable(true);
        }
    }

    @Override
    protected Logger log() {
        return logger;
    }
}
