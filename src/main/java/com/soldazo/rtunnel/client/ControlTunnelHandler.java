/*
 * Runs the client side of the control-channel handshake, then handles requests for new
 * connections. On activation it announces version and mode; a protocol 11 reply says whether the
 * mode is accepted, after which a protocol 2 request is sent whose body depends on R_MODE or
 * L_MODE. A protocol 3 reply finishes setup: R_MODE stores the server's forward port and turns
 * ready, L_MODE starts a local forward server. Once ready, protocol 4 packets open new pipes; a
 * failure in setup stops the whole bootstrap.
 */
package com.soldazo.rtunnel.client;

import com.soldazo.rtunnel.buffer.Packet;
import com.soldazo.rtunnel.client.protocol.l.ForwardConfig;
import com.soldazo.rtunnel.client.protocol.r.RClientPipeConfig;
import com.soldazo.rtunnel.common.TunnelMode;
import com.soldazo.rtunnel.handler.CommonHandler;

import io.netty.channel.ChannelHandlerContext;

import java.io.IOException;
import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ControlTunnelHandler extends CommonHandler {

    private static Logger logger = LoggerFactory.getLogger(ControlTunnelHandler.class);

    private ClientConfig config;

    /**
     * Inside this class only the R_MODE setup path sets this; setReady lets other code switch it.
     * While false, packets go through the handshake checks.
     */
    private boolean ready = false;

    /**
     * Rejects a protocol 3 packet that arrives before the mode was accepted.
     */
    private boolean modeAccepted = false;

    private RTunnelClientBootstrap clientBootstrap;

    /**
     * One-byte scratch buffer for skipping the status byte of the R_MODE reply before its port.
     */
    private byte[] oneByte = new byte[1];

    public ControlTunnelHandler(RTunnelClientBootstrap clientBootstrap, ClientConfig config) {
        this.clientBootstrap = clientBootstrap;
        this.config = config;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        Packet p = new Packet(1);
        p.clear();
        p.setProtocol(10);
        TunnelMode mode = this.config.getMode();

        // Body is a leading -1 byte, the int version, then one byte holding the mode's enum
        // ordinal, so reordering TunnelMode constants changes what the server receives.
        p.feedBytes(new byte[] {-1});
        p.feedInt(clientBootstrap.version);
        p.feedBytes(new byte[] {(byte) mode.ordinal()});

        if (logger.isDebugEnabled()) {
            logger.debug("writing " + p.getTypeDesc() + " control packet " + p);
        }
        ctx.writeAndFlush(p);
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    @Override
    public void channelRead0(ChannelHandlerContext ctx, Packet msg) throws Exception {
        if (this.ready) {
            messageReceivedAfterReady(ctx, msg);
        } else if (msg.isProtocol(11)) {
            if (logger.isDebugEnabled()) {
                logger.debug("received " + msg.getTypeDesc() + " packet " + msg);
            }
            // An empty body counts as denial; only a first byte of 0 means acceptance.
            if (msg.getDataLen() > 0 && msg.byteAt(0) == 0) {
                if (logger.isDebugEnabled()) {
                    logger.debug("server accept this mode : " + this.config.getMode().name());
                }
            } else {
                logger.error("server deny this mode : " + this.config.getMode().name());
                clientBootstrap.stop();
                return;
            }
            modeAccepted = true;
            if (this.config.getMode().equals(TunnelMode.R_MODE)) {
                // The received packet is cleared and reused as the outgoing request.
                msg.clear();
                msg.setProtocol(2);
                // Below version 2 an int 0 is written as the body; from version 2 the R_MODE
                // request has no body.
                if (clientBootstrap.version < 2) {
                    msg.feedInt(0);	//兼容原有版本
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("writing " + msg.getTypeDesc() + " control packet " + msg);
                }
                ctx.channel().writeAndFlush(msg);
            } else if (this.config.getMode().equals(TunnelMode.L_MODE)) {
                msg.clear();
                msg.setProtocol(2);
                // Resolving the configured host may block on DNS; the raw address is 4 bytes for
                // IPv4 or 16 for IPv6, followed by the port int. An unknown host throws out of
                // this method.
                msg.feedBytes(InetAddress.getByName(this.config.getTcpHost()).getAddress());
                msg.feedInt(this.config.getTcpPort());
                if (logger.isDebugEnabled()) {
                    logger.debug("writing " + msg.getTypeDesc() + " control packet " + msg);
                }
                ctx.channel().writeAndFlush(msg);
            }
        } else if (!modeAccepted || !msg.isProtocol(3)) {
            logger.error("wrong protocol packet.");
            clientBootstrap.stop();
            return;
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("received " + msg.getTypeDesc() + " packet " + msg);
            }
            if (this.config.getMode().equals(TunnelMode.R_MODE)) {
                if (msg.getDataLen() > 0 && msg.byteAt(0) == 0) {
                    // Skips the status byte checked above; a body of 0 then int 8080 gives
                    // forwardPort 8080.
                    msg.extractBytes(oneByte);
                    int forwardPort = msg.extractInt();
                    logger.info("the tunnel to transit server is ready.");
                    ready = true;
                    clientBootstrap.getConfig().setForwardPort(forwardPort);
                    established();
                } else {
                    logger.error("the tunnel with transit server is broken,or the forwardPort on rtunnel server is already in use.");
                    clientBootstrap.stop();
                    return;
                }
            } else if (this.config.getMode().equals(TunnelMode.L_MODE)) {
                // ready is not set on this path, so later packets keep going through the checks
                // above.
                try {
                    int targetServerId = msg.extractInt();
                    ForwardConfig config = new ForwardConfig();
                    config.setTargetServerId(targetServerId);
                    config.setForwardPort(this.config.getForwardPort());
                    config.setServerChannel(ctx.channel());
                    clientBootstrap.newForwardServer(config, clientBootstrap, this);
                    established();
                } catch (Exception error) {
                    logger.error("error when establish forward server on port "
                            + this.config.getForwardPort(), error);
                    clientBootstrap.stop();
                    return;
                }

            }
        }
    }

    /**
     * Marks the tunnel established and, when a connection listener is configured, sends it a
     * connected event.
     */
    private void established() {
        clientBootstrap.setTunnelEstablished(true);
        if (clientBootstrap.getConfig().getRTunnelConnectionListener() != null) {
            clientBootstrap.getConfig().getRTunnelConnectionListener()
                    .dispatchRTunnelConnectionEvent(new RTunnelClientConnectionEvent(true));
        }
    }

    private void messageReceivedAfterReady(ChannelHandlerContext ctx, Packet p) throws IOException {
        // Other protocols are ignored once ready.
        if (p.isProtocol(4)) {
            if (logger.isDebugEnabled()) {
                logger.debug("received " + p.getTypeDesc() + " packet " + p);
            }
            final int forwardInfo = p.extractInt();
            onNewSocket(forwardInfo);
        }
    }

    private void onNewSocket(int forwardInfo) throws IOException {
        // Each protocol 4 packet's int becomes the forwardInfo of a new pipe config handed to
        // newRPipe.
        RClientPipeConfig pConfig = new RClientPipeConfig(config);
        pConfig.setForwardInfo(forwardInfo);
        clientBootstrap.newRPipe(pConfig);
    }

    @Override
    protected Logger log() {
        return logger;
    }
}
