package com.soldazo.rtunnel.client.protocol.l;

import com.zentario.common.util.NIOUtil;
import com.soldazo.rtunnel.buffer.Packet;
import com.soldazo.rtunnel.handler.CommonHandler;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data tunnel to the server for one forwarded client connection.
 * Sends the bind info on activation and relays data to and from the forward handler.
 */
public class DataLTunnelHandler extends CommonHandler {

    private Logger logger = LoggerFactory.getLogger(DataLTunnelHandler.class);

    private LClientPipeConfig config;
    private Channel outboundChannel;
    private ForwardHandler inboundHandler;
    private CommonHandler outboundHandler ;

    public DataLTunnelHandler(LClientPipeConfig config, ForwardHandler inboundHandler) {
        this.config = config;
        this.inboundHandler = inboundHandler;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // Points this tunnel's relay at the forward handler's channel and enables reading before
        // the bind packet is sent.
        setOutboundHandler(this.inboundHandler);
        // send forward bind info to server
        Packet p = new Packet(8);
        int forwardPort = config.getForwardPort();
        int forwardClientId = config.getForwardClientId();
        int targetServerId = config.getTargetServerId();
        // Target server id goes in the high 16 bits and forward client id in the low 16 bits.
        // Higher bits of either are dropped. forwardPort is logged but not packed. Example: server
        // 3 and client 7 give 0x00030007.
        int bindInfo = ((targetServerId & 0xFFFF)<<16) | ((forwardClientId & 0xFFFF)<< 0);
        Packet.setControlPacket(p, 4, bindInfo);
        if(logger.isDebugEnabled()) {
            logger.debug("sending a "+ p.getTypeDesc() +" packet,"+p+",forwardPort="+forwardPort+", forwardClientId=" + forwardClientId);
        }
        // send protocol first, read and write after the channel is ready
        ctx.channel().writeAndFlush(p);
    }

    @Override
    public void channelRead0(ChannelHandlerContext ctx, Packet msg) throws Exception {

        // A protocol 5 packet is not relayed. It makes the forward handler start writing into this
        // tunnel. Other packets go to the forward channel only while it is active.
        if(msg!=null && msg.isProtocol(5)){
            if(logger.isDebugEnabled()){
                logger.debug("received "+ msg.getTypeDesc()+" packet "+msg);
            }
            inboundHandler.setOutboundHandler(this);
        }else{
            if(outboundChannel!=null && outboundChannel.isActive()) {
                outboundChannel.writeAndFlush(msg);
            }

        }

    }
    /**
     * Reads are requested one batch at a time. When the outbound buffer is full, reading stops
     * until the other handler's writability callback sets readable again.
     */
    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        // outboundChannel not writable,disabled read data from inbound channel
        if (outboundChannel!=null && !outboundChannel.isWritable()) {
            setReadable(false);
        }
        if (readable) {
            if(ctx.channel().isActive()) {
                //读取数据
                ctx.channel().read();
            }
        }

    }

    public void setOutboundHandler(CommonHandler outboundHandler){
        this.outboundHandler = outboundHandler;
        outboundChannel = outboundHandler.getChannel();
        setupMutualCloseListener(outboundChannel);
        setReadable(true);
    }

    /**
     * This channel has drained, so the handler that feeds it may resume reading.
     */
    @Override
    public void channelWritabilityChanged(ChannelHandlerContext ctx) throws Exception {
        // outboundChannel Restoration of writable state
        if (ctx.channel().isWritable() && outboundHandler != null && outboundChannel != null) {
            outboundHandler.setReadable(true);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        logger.error("error of data tunnel " + config, cause);
        // Any error closes the tunnel channel.
        NIOUtil.closeChannel(ctx.channel(), true);
    }

    @Override
    protected Logger log() {
        return logger;
    }

}
