package com.soldazo.rtunnel.client.protocol.l;

import com.zentario.common.util.NIOUtil;
import com.soldazo.cloudsoft.agent.AgentProperties;
import com.soldazo.rtunnel.buffer.Packet;
import com.soldazo.rtunnel.client.RTunnelClientBootstrap;
import com.soldazo.rtunnel.handler.CommonHandler;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.Timeout;
import io.netty.util.TimerTask;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Forward Server Port
 * Users communicate with external services through the client port
 */
public class ForwardHandler extends CommonHandler {

    private static Logger logger = LoggerFactory.getLogger(ForwardHandler.class);

    private Channel serverControlChannel;
    private Channel outboundChannel;
    private ForwardServer forwardServer;
    private RTunnelClientBootstrap clientBootstrap;
    private CommonHandler outboundHandler;

    /**
     * Read once, when the class loads. The value is in milliseconds; the tunnel-ready timeout
     * waits twice this, so 5000 gives 10000.
     */
    private static final long connectTimeout = AgentProperties.getInstance().getAsInteger("connectTimeout", 2000);//milliseconds

    private Timeout outboundChannelReadyTimeout = null;

    public ForwardHandler(RTunnelClientBootstrap clientBootstrap, ForwardServer forwardServer) {
        this.clientBootstrap = clientBootstrap;
        this.forwardServer = forwardServer;
        this.serverControlChannel = forwardServer.getConfig().getServerChannel();
        // Registered in the constructor, so closing the control channel tears down this connection
        // and its tunnel at any stage.
        this.serverControlChannel.closeFuture().addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) throws Exception {
                NIOUtil.closeChannel(getChannel(), true);
                if(outboundChannel!=null){
                    NIOUtil.closeChannel(outboundChannel,true);
                }

            }
        });
    }


    @Override
    public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
        super.channelRegistered(ctx);
        // Manual reads with readable false keep the user's data unread until a tunnel is attached.
        ctx.channel().config().setAutoRead(false);//不开启自动读取，意味着需要手动调用read()方法，才能读取到数据
        setReadable(false);
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // If setOutboundHandler does not cancel this first, the timer task closes both sides.
        outboundChannelReadyTimeout = clientBootstrap.getTimer().newTimeout(new OutboundChannelReadyTimeoutTask(), connectTimeout*2, TimeUnit.MILLISECONDS);
        // Each connection gets a fresh id and is registered under its port and id. The entry is
        // removed when the channel closes.
        int forwardClientId = forwardServer.nextId();
        int forwardPort = forwardServer.getConfig().getForwardPort();
        int targetServerId = forwardServer.getConfig().getTargetServerId();
        clientBootstrap.addForwardClient( forwardPort, forwardClientId, ForwardHandler.this);

        this.getChannel().closeFuture().addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) throws Exception {
                clientBootstrap.removeForwardClient(forwardPort,forwardClientId);
            }
        });

        // The ids carried here travel with newLPipe along with this handler, which later receives
        // the tunnel.
        LClientPipeConfig pConfig = new LClientPipeConfig(clientBootstrap.getConfig());
        pConfig.setForwardClientId(forwardClientId);
        pConfig.setForwardPort(forwardPort);
        pConfig.setTargetServerId(targetServerId);
        clientBootstrap.newLPipe(pConfig, ForwardHandler.this);
    }


    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
        super.channelUnregistered(ctx);
        //断开所有数据传送通道
        cleanupLPipe();
    }


    @Override
    public void channelRead0(ChannelHandlerContext ctx, Packet msg) throws Exception {
        if(outboundChannel!=null && outboundChannel.isActive()) {
            outboundChannel.writeAndFlush(msg);
        }else{
            // 当出口通道未建立的时候，此时丢弃的数据需要手动释放
            ReferenceCountUtil.release(msg);

        }

    }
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

    @Override
    public void channelWritabilityChanged(ChannelHandlerContext ctx) throws Exception {
        // outboundChannel Restoration of writable state
        if (ctx.channel().isWritable() && outboundHandler != null && outboundChannel != null) {

            outboundHandler.setReadable(true);
        }
    }


    /**
     * Called once the tunnel has its server reply. If this connection closed meanwhile, both
     * channels are closed. Otherwise the timeout is cancelled and reading starts.
     */
    public void setOutboundHandler(CommonHandler outboundHandler) {
        this.outboundHandler = outboundHandler;
        this.outboundChannel = outboundHandler.getChannel();
        if(ctx.channel() == null || ctx.channel().isOpen()==false) {//当前通道已经关闭了,清理所有通道
            cleanupLPipe();
        }else{
            setupMutualCloseListener(outboundChannel);
            if(outboundChannelReadyTimeout!=null && outboundChannelReadyTimeout.isCancelled() == false) {
                outboundChannelReadyTimeout.cancel();
            }
            setReadable(true);
        }

    }

    /**
     * Closes the tunnel channel, if one is set, then this connection.
     */
    public void cleanupLPipe(){
        if(outboundChannel!=null){
            NIOUtil.closeChannel(outboundChannel,true);
        }
        if(ctx.channel() != null) {
            NIOUtil.closeChannel(ctx.channel(), true);
        }

    }
    @Override
    protected Logger log() {
        return logger;
    }

    private class OutboundChannelReadyTimeoutTask implements TimerTask{
        @Override
        public void run(Timeout timeout) throws Exception {
            // A timeout cancelled just as it fires must not close a pipe that has already been set
            // up.
            if(timeout.isCancelled() == false){
                cleanupLPipe();
            }
        }
    }
}
